/*
 * Pairs showing an interstitial with a caller's follow-up action. The action runs at the point
 * getState selects: before the show attempt, right after it, when the ad stops, or when it is
 * dismissed. AdManager is then told the interstitial is finished. Static fields are shared by all
 * helpers, among them a receiver that stores the current audio item when playback pauses while
 * awaitingItem is set.
 */
package con.tube.video.download.play;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase
{
    boolean enabled = true;
    static boolean loaded;
    static boolean awaitingItem;
    static AudioItem lastAudioItem;
    private Runnable pendingAction;

    protected abstract int getState();
    protected abstract boolean isAdEnabled();
    protected abstract boolean tryShow(Activity activity);

    /**
     * Clears the action after running it, so later calls in the same cycle do nothing.
     */
    private void runPendingAction()
    {
        if (pendingAction != null)
        {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * Runs the action for both ON_STOP and ON_DISMISS; with ON_DISMISS, whichever of this and
     * onDismissed comes first runs it.
     */
    protected final void onStopped()
    {
        if (getState() == AdState.ON_STOP || getState() == AdState.ON_DISMISS)
        {
            runPendingAction();
        }
        AdManager.interstitialFinished();
    }

    protected final void onDismissed()
    {
        if (getState() == AdState.ON_DISMISS)
        {
            runPendingAction();
        }
        AdManager.interstitialFinished();
    }

    /**
     * A failed tryShow also runs the action at once, so the follow-up happens even when no ad
     * appears; under BEFORE_SHOW the action has already run and this second call does nothing.
     */
    public final boolean showInterstitial(Activity activity, Runnable pendingAction)
    {
        this.pendingAction = pendingAction;

        if (getState() == AdState.BEFORE_SHOW)
        {
            runPendingAction();
            AdManager.interstitialFinished();
        }

        boolean success = tryShow(activity);
        if (!success || getState() == AdState.AFTER_SHOW)
        {
            runPendingAction();
            AdManager.interstitialFinished();
        }

        return success;
    }

    protected void onShown(Activity activity)
    {
    }

    protected abstract boolean canShowOn(Activity activity);

    public static class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null)
            {
                final String action = intent.getAction();
                if ("con.tube.video.download.play.broadcast.STATE_CHANGED".equals(action))
                {
                    // Only a Paused state with awaitingItem set stores the item, and clearing the
                    // flag means one request captures one item.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("con.tube.video.download.play.extra.STATE"));
                    switch (state)
                    {
                        case Paused:
                            if (awaitingItem)
                            {
                                lastAudioItem = intent.getParcelableExtra("con.tube.video.download.play.extra.CURRENT_ITEM");
                                awaitingItem = false;
                            }
                            break;
                    }
                }
            }
        }
    }

    static Context appContext;
    private static AudioServiceReceiver audioReceiver;

    static void registerAudioReceiver(Context ctx)
    {
        // The static field ensures that a single receiver is registered for all helpers.
        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("con.tube.video.download.play.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            ctx.registerReceiver(audioReceiver, intentFilter);
        }
    }

    static void unregisterAudioReceiver(Context ctx)
    {
        if (audioReceiver != null)
        {
            // The reference is cleared even when unregistering throws, so a later register call
            // registers afresh.
            try
            {
                ctx.unregisterReceiver(audioReceiver);
            }
            catch (IllegalArgumentException ex)
            {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(ex.getMessage());
                ex.printStackTrace();
            }

            audioReceiver = null;
        }
    }
}
