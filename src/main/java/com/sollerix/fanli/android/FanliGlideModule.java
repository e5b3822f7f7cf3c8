package com.sollerix.fanli.android;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Lets Glide's annotation processor generate GlideApp for this package; it keeps Glide's defaults.
 */
@GlideModule
public final class FanliGlideModule extends AppGlideModule {
}
