package com.solrorio.tuner.ui;

import com.bumptech.glide.module.AppGlideModule;

/**
 * Glide module for this app; all of its behaviour comes from AppGlideModule.
 */
public final class CTvGlideModule extends AppGlideModule {
}
