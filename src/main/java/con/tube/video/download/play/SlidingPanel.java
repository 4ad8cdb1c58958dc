/*
 * A LinearLayout panel that, when built, reads an animation length from its styled attributes (300
 * when unset) and loads a fade animation. A nested saved state carries the base view state plus
 * one int visibility through a Parcel. An animation listener sets the panel to GONE when an
 * animation ends.
 */
package con.tube.video.download.play;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	
	/**
	 * Animation length taken from index 0 of the SlidingPanel styleable; stays 300 if the
	 * attribute is absent.
	 */
	private int duration = 300;
	private boolean hidden = false;
	private Animation fadeAnimation = null;
	
    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.Styleable.SlidingPanel, 0, 0);
		duration = a.getInt(0, 300);
		// recycle returns the TypedArray to the system pool, so it must not be read after this
		// line.
		a.recycle();
		
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Parcel form of the panel's state. The constructor reads the fields in the same order
     * writeToParcel writes them (base state, then visibility), or visibility would come from the
     * wrong offset.
     */
    static class SavedState extends View.BaseSavedState {
        int visibility;

        private SavedState(Parcel source) {
            super(source);
            visibility = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(visibility);
        }

        /**
         * Android rebuilds a Parcelable by looking up this static field by name, so it must stay
         * public, static and named CREATOR.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
    
    // Hides the panel once the animation has finished.
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public void onAnimationEnd(Animation animation) {
             setVisibility(View.GONE);
        }
        public void onAnimationRepeat(Animation animation) {
        }
        public void onAnimationStart(Animation animation) {
        }
    };
}
