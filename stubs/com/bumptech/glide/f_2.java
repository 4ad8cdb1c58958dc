// Stand-in for Glide's GlideBuilder (shrunk to com.bumptech.glide.f_2): holds the decode format.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {

    /** The bitmap decode format; null until a module sets one. */
    public DecodeFormat g;
}
