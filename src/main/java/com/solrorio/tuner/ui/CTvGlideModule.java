package com.solrorio.tuner.ui;

import glidemodule.BaseGlideModule;

/**
 * Glide module for this app; all of its behaviour comes from BaseGlideModule.
 */
public final class CTvGlideModule extends BaseGlideModule {
}
