package con.tube.video.download.play;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * The screens' base: lays out the screen through setContentView(), makes R.id.toolbar the action
 * bar, and leads Up to the parent named by getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Whether the activity's parent screen can be reached, so that Up may lead there.
	 */
	public static class ParentChecker {
		public boolean isReachable(AndromoActivity activity, String style) {
			String[] names = activity.getParentClassNamesArray();
			if (names == null || names.length == 0) {
				return false;
			}
			Intent intent = new Intent().setClassName(activity, names[0]);
			return intent.resolveActivityInfo(activity.getPackageManager(), 0) != null;
		}
	}

	private Toolbar toolbar;

	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * Gets the toolbar's background and text colours; -1 where there is none.
	 */
	protected abstract void onToolbarSwatchReady(int bgColor, int textColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				// Home shown as Up.
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	/**
	 * The subclass has built its controls by now, so the toolbar's colours can reach them.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		int bgColor = -1;
		if (toolbar != null && toolbar.getVisibility() == View.VISIBLE) {
			Drawable background = toolbar.getBackground();
			if (background instanceof ColorDrawable) {
				bgColor = ((ColorDrawable) background).getColor();
			}
		}
		onToolbarSwatchReady(bgColor, -1);
	}

	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		} else {
			setTitle(resId);
		}
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean shareOnActionBar) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
