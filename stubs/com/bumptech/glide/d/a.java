// Stand-in for Glide's GlideModule (shrunk to com.bumptech.glide.d.a): applies options to the
// builder it is given.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {

    void a(f_2 builder);
}
