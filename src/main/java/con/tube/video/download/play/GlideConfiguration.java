package con.tube.video.download.play;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule
{
    @Override
    public final void applyOptions(GlideBuilder builder)
    {
        // Asks Glide to prefer full 32-bit ARGB_8888 bitmaps.
        builder.decodeFormat = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
