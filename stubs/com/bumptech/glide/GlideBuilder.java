// Stand-in for Glide's com.bumptech.glide.GlideBuilder: holds the decode format.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {

    /** The bitmap decode format; null until a module sets one. */
    public DecodeFormat decodeFormat;
}
