/*
 * Checks the custom views by drawing them under native graphics into ARGB bitmaps and reading
 * single pixels, so an unpainted pixel reads 0. Each test instance builds a LauncherActivity as
 * the views' context. draw measures the view with exact specs, lays it out at the origin and draws
 * it; that is the only setup the pixel checks rely on. The texture test changes the static
 * TextureLimits fields and sets them back to 2048 at its end, because static values outlive a
 * single test.
 */
package con.tube.video.download.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.databinding.ObservableInt;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {
	private final Activity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();

	private static Bitmap draw(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void scrimLayoutsPaintTheInsetStrips() throws Exception {
		// The same attribute set, with a red insetForeground, is used for all three scrim layouts.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();
		for (Class<?> cls : new Class<?>[] {ScrimInsetsFrameLayout.class, ScrimInsetsLinearLayout.class, ScrimInsetsRelativeLayout.class}) {
			ViewGroup scrim = (ViewGroup) cls.getConstructor(android.content.Context.class, AttributeSet.class).newInstance(activity, attrs);
			// Before any insets arrive the layout skips drawing, so the top strip reads
			// transparent.
			assertTrue(scrim.willNotDraw());
			assertEquals(0, draw(scrim, 100, 1000).getPixel(50, 10));
			// Insets of 10 left, 24 top, 0 right and 48 bottom turn drawing on.
			scrim.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(10, 24, 0, 48)).build());
			assertFalse(scrim.willNotDraw());
			Bitmap bitmap = draw(scrim, 100, 1000);
			// In a 100 by 1000 view, y 10 lies in the 24 px top strip, y 990 in the bottom strip
			// from 952, and x 5 in the 10 px left strip; the centre and x 95 stay clear because
			// the right inset is 0.
			assertEquals(cls.getName(), 0xffff0000, bitmap.getPixel(50, 10));
			assertEquals(0xffff0000, bitmap.getPixel(50, 990));
			assertEquals(0xffff0000, bitmap.getPixel(5, 500));
			assertEquals(0, bitmap.getPixel(50, 500));
			assertEquals(0, bitmap.getPixel(95, 500));
		}
	}

	@Test
	public void tintSlidingPanelMarqueeAndTextureLimits() throws Exception {
		TintableImageView image = new TintableImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.src, "@drawable/btn_play").addAttribute(R.attr.tint, "#ff00ff00").build());
		// The tint attribute becomes a SRC_IN colour filter, and bindTint replaces it with the
		// observable's colour.
		assertEquals(new PorterDuffColorFilter(0xff00ff00, PorterDuff.Mode.SRC_IN), image.getColorFilter());
		TintableImageView.bindTint(image, new ObservableInt(0xff0000ff));
		assertEquals(new PorterDuffColorFilter(0xff0000ff, PorterDuff.Mode.SRC_IN), image.getColorFilter());

		SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "500").build());
		// The duration attribute sets 500; without it the panel uses 300.
		assertEquals(500, duration(panel));
		assertEquals(300, duration(new SlidingPanel(activity, Robolectric.buildAttributeSet().build())));
		// Ending the animation, even with a null animation, hides the panel.
		panel.animationListener.onAnimationEnd(null);
		assertEquals(View.GONE, panel.getVisibility());

		ScrollingTextView text = new ScrollingTextView(activity, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.singleLine, "true").addAttribute(android.R.attr.ellipsize, "marquee").build());
		// The marquee view still reports focus after clearFocus.
		text.clearFocus();
		assertTrue(text.isFocused());

		MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, Robolectric.buildAttributeSet().build());
		assertFalse(layout.willNotDraw());
		// On a software canvas the first draw leaves the limits at 2048 but turns drawing off, so
		// later draws are skipped until setWillNotDraw(false).
		draw(layout, 10, 10);
		assertEquals(2048, TextureLimits.maxWidth);
		assertTrue(layout.willNotDraw());
		layout.setWillNotDraw(false);
		// A canvas that claims hardware acceleration and limits of 4096 by 8192 has those values
		// recorded.
		layout.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
			@Override public boolean isHardwareAccelerated() { return true; }
			@Override public int getMaximumBitmapWidth() { return 4096; }
			@Override public int getMaximumBitmapHeight() { return 8192; }
		});
		assertEquals(4096, TextureLimits.maxWidth);
		assertEquals(8192, TextureLimits.maxHeight);
		TextureLimits.maxWidth = TextureLimits.maxHeight = 2048;
	}

	/**
	 * Read by reflection with setAccessible, since the test has no getter for it.
	 */
	private static int duration(SlidingPanel panel) throws Exception {
		Field f = SlidingPanel.class.getDeclaredField("duration");
		f.setAccessible(true);
		return f.getInt(panel);
	}

	@Test
	public void webViewOffersWhatItCannotScrollToItsNestedScrollingParent() {
		// Holds the consumed dy, the unconsumed dy and a flag set when the nested scroll stops.
		final int[] seen = new int[3];
		FrameLayout parent = new FrameLayout(activity) {
			@Override public boolean onStartNestedScroll(View child, View target, int axes) { return true; }
			// The parent pre-consumes -5 of every vertical move.
			@Override public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) { consumed[1] = -5; }
			@Override public void onNestedScroll(View target, int dxC, int dyC, int dxU, int dyU) { seen[0] = dyC; seen[1] = dyU; }
			@Override public void onStopNestedScroll(View target) { seen[2] = 1; }
		};
		NestedScrollWebView web = new NestedScrollWebView(activity, Robolectric.buildAttributeSet().build());
		parent.addView(web);
		assertTrue(web.isNestedScrollingEnabled());
		web.scrollTo(0, 10);
		web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 100, 0));
		assertTrue(web.hasNestedScrollingParent());
		// Moving from y 100 to 130 gives dy -30. The parent takes -5, leaving -25, and the web
		// view, scrolled to 10, can consume only -10 to get back to 0, so -15 is offered to the
		// parent.
		web.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 130, 0));
		assertEquals(-10, seen[0]);
		assertEquals(-15, seen[1]);
		// Lifting the finger stops the nested scroll and detaches the parent.
		web.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 50, 130, 0));
		assertEquals(1, seen[2]);
		assertFalse(web.hasNestedScrollingParent());
	}

	static class Row extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerFilter {
		Row(View view) { super(view); }
		/**
		 * The row at adapter position 2 opts out of the divider.
		 */
		@Override public boolean isDividerEnabled() { return getAdapterPosition() != 2; }
	}

	@Test
	public void dividerDecorationSpacesAndDrawsTheChosenRows() {
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(new RecyclerView.Adapter<Row>() {
			@Override public Row onCreateViewHolder(ViewGroup parent, int type) {
				View row = new View(activity);
				row.setBackgroundColor(0xffffffff);
				row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 20));
				return new Row(row);
			}
			@Override public void onBindViewHolder(Row holder, int position) { }
			@Override public int getItemCount() { return 4; }
		});
		SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, 1);
		list.addItemDecoration(decoration);
		// Expected gaps are built from the material padding and the theme's listDivider height,
		// which must be non-zero for the pixel checks to mean anything.
		int pad = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		android.content.res.TypedArray a = activity.obtainStyledAttributes(new int[] {android.R.attr.listDivider});
		int line = a.getDrawable(0).getIntrinsicHeight();
		a.recycle();
		assertTrue(line > 0);
		Bitmap bitmap = draw(list, 100, 400);
		int[] tops = new int[4];
		for (int i = 0; i < 4; i++) tops[i] = list.getChildAt(i).getTop();
		assertEquals(0, tops[0]);
		// With 20 px rows, the asserted tops give a gap of pad + pad + line between rows 0 and 1,
		// none between rows 1 and 2, and pad + line between rows 2 and 3.
		assertEquals(20 + pad + pad + line, tops[1]);
		assertEquals(tops[1] + 20, tops[2]);
		assertEquals(tops[2] + 20 + pad + line, tops[3]);
		Rect last = new Rect();
		// The last row's own offsets are pad + line above and pad below; a null state is passed.
		decoration.getItemOffsets(last, list.getChildAt(3), list, null);
		assertEquals(new Rect(0, pad + line, 0, pad), last);
		// the divider sits in the reserved space right above its row (rows are opaque)
		assertNotEquals(0, bitmap.getPixel(50, tops[1] - line));
		// Row 3 follows the opted-out row 2 and still gets its divider line above it.
		assertNotEquals(0, bitmap.getPixel(50, tops[3] - line));
	}
}
