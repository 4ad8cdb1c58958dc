/*
 * An ImageView that tints its drawable with a colour filter in SRC_IN mode, using the colour that
 * a ColorStateList gives for the view's current drawable state. The list comes either from the
 * first styled attribute at inflation or from an ObservableInt through bindTint. When the drawable
 * state changes and the list is stateful, drawableStateChanged applies the tint again, so the
 * colour follows states such as pressed.
 */
package con.tube.video.download.play;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.databinding.ObservableInt;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
	
	private ColorStateList tintList;
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
	
    /**
     * No attributes are read here, so the view stays untinted until bindTint is called.
     */
    public TintableImageView(Context context) {
        super(context);
    }
    
    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTint(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadTint(context, attrs, defStyle);
    }
    
    private void applyTint() {
    	if (tintList != null) {
    		// Uses 0 (transparent) as the fallback colour when no entry in the list matches the
    		// current state.
    		setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
    	}
    }
    
    private void loadTint(Context context, AttributeSet attrs, int defStyle) {
    	// A Resources.NotFoundException leaves the view untinted but lets inflation continue.
    	try {
			if (context != null) {
				final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, StyleableAttrs.Styleable.TintableImageView, defStyle, 0);
				
				// A resource id goes through AppCompatResources so that colour state list
				// resources resolve; without an id, the attribute is read as an inline colour.
				int id = a.getResourceId(0, 0);
				if (id != 0) {
					tintList = AppCompatResources.getColorStateList(context, id);
				} else {
					tintList = a.getColorStateList(0);
				}
				
				a.recycle();
				
				applyTint();
			}
    	} catch (Resources.NotFoundException e) {}
    }
    
	public static void bindTint(TintableImageView view, ObservableInt color) {
		// valueOf makes a single-colour list, so an ObservableInt holding opaque red gives red in
		// every state.
		ColorStateList colorStates = ColorStateList.valueOf(color.get());
		PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
		view.tintList = colorStates;
		view.tintMode = mode;
		if (colorStates != null) {
			view.setColorFilter(colorStates.getColorForState(view.getDrawableState(), 0), mode);
			view.invalidate();
		} else {
			view.clearColorFilter();
		}
	}
    
    @Override protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A list that is not stateful gives the same colour in every state, so it does not need to
        // be applied again.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
