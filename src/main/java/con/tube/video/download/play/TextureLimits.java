package con.tube.video.download.play;

/**
 * Largest bitmap a hardware canvas can draw, recorded by MaxTextureSizeLinearLayout on its first
 * draw. Until then 2048, a size every GL device supports.
 */
public class TextureLimits {
    public static int maxWidth = 2048;
    public static int maxHeight = 2048;
}
