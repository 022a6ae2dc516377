/*
 * A Glide module that sets the preferred bitmap decode format while Glide is built, and registers
 * no components.
 */
package com.mivorio.dev530702.app1075310;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Configuration class for Glide image loader.
 */
public class GlideConfiguration implements GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // ARGB_8888 stores four bytes per pixel, so decoded images keep full colour and alpha at a
        // higher memory cost.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        // The module registers nothing.
    }
}
