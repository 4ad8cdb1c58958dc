// Stand-in for the support library's android.support.v7.app.ActionBar (some members under their
// shrunk names), driving the framework action bar.
package android.support.v7.app;

public class ActionBar {

    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** Shows the bar. */
    public void a() {
        actionBar.show();
    }

    /** Shows the title. */
    public void b() {
        actionBar.setDisplayShowTitleEnabled(true);
    }

    /** Shows or hides the home icon. */
    public void c(boolean showHome) {
        actionBar.setDisplayShowHomeEnabled(showHome);
    }

    /** Shows home as Up. */
    public void setDisplayHomeAsUpEnabled(boolean homeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    /** Makes home clickable (android.R.id.home reaches onOptionsItemSelected). */
    public void b(boolean enabled) {
        actionBar.setHomeButtonEnabled(enabled);
    }

    /** Sets the title from a string resource. */
    public void setTitle(int resId) {
        actionBar.setTitle(resId);
    }
}
