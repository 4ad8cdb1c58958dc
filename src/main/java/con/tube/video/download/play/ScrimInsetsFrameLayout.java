/*
 * Paints a drawable over the edges covered by system window insets, on top of the FrameLayout's
 * normal content. The drawable is read from styled attributes at construction. fitSystemWindows
 * stores the insets and turns drawing on, and draw then paints four strips from them. The
 * drawable's callback is set only while the view is attached to a window.
 */
package con.tube.video.download.play;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that draws a scrim drawable over the system window insets.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    private Rect insets;

    private Drawable scrimDrawable;

    private Rect bounds = new Rect();

    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        final TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.Styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (a != null) {
            // Index 0 of the styleable array is the scrim drawable; drawing stays off until insets
            // arrive.
            this.scrimDrawable = a.getDrawable(0);
            a.recycle();
            this.setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Children draw first, so the scrim lies over them. Top and bottom strips span the full
        // width, and the side strips fit between them so corners are painted once. Example: a
        // 1080x1920 view with insets top 63, bottom 126, left 0, right 0 gives strips y 0..63 and
        // y 1794..1920 and empty side strips.
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        if (this.insets != null && this.scrimDrawable != null) {
            int saveCount = canvas.save();
            // Shifting by the scroll offset keeps the strips fixed to the visible area when the
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            this.bounds.set(0, 0, width, this.insets.top);
            this.scrimDrawable.setBounds(this.bounds);
            this.scrimDrawable.draw(canvas);

            // Bottom
            this.bounds.set(0, height - this.insets.bottom, width, height);
            this.scrimDrawable.setBounds(this.bounds);
            this.scrimDrawable.draw(canvas);

            // Left
            this.bounds.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.bounds);
            this.scrimDrawable.draw(canvas);

            // Right
            this.bounds.set(width - this.insets.right, this.insets.top, width, height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.bounds);
            this.scrimDrawable.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied so later changes to the passed Rect do not alter the stored insets. Returning
        // true consumes the insets, so children are not offered them.
        this.insets = new Rect(insets);
        // Drawing turns on only when a drawable exists; the invalidate repaints with the new
        // insets on the next animation frame.
        this.setWillNotDraw(this.scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.scrimDrawable != null) {
            // With this view as callback, a changing drawable can ask for a redraw. Clearing it on
            // detach stops the drawable from referring to a detached view.
            this.scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.scrimDrawable != null) {
            this.scrimDrawable.setCallback(null);
        }
    }

    public interface InsetsCallback {
    }

    public void setOnInsetsCallback(final InsetsCallback callback) {
        this.insetsCallback = callback;
    }
}
