package con.tube.video.download.play;

/**
 * The styleable attribute arrays the custom views read, declared in res/values/attrs_views.xml.
 */
public class StyleableAttrs {
    public static final class Styleable {
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
        public static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
