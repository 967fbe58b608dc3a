package app.json;

import com.solrorio.tuner.model.pojo.PanelAvailableChannelsPojo;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public final class LiveChannelsCacheType
    extends
        TypeToken<ArrayList<PanelAvailableChannelsPojo>> {}
