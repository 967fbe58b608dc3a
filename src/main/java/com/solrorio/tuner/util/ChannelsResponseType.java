package com.solrorio.tuner.util;

import com.solrorio.tuner.model.TunerModels;
import com.google.gson.reflect.TypeToken;

/** Gson TypeToken for a SvrResponse of Channels. */
public final class ChannelsResponseType extends TypeToken<TunerModels.SvrResponse<TunerModels.Channels>> {}
