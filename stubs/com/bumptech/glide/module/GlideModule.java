// Stand-in for Glide's com.bumptech.glide.module.GlideModule: applies options to the builder it is
// given.
package com.bumptech.glide.module;

import com.bumptech.glide.GlideBuilder;

public interface GlideModule {

    void applyOptions(GlideBuilder builder);
}
