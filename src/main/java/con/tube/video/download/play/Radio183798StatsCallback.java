/*
 * Receives stream stats results for one item and shows them through showTrackInfo. On error it
 * still opens the dialog with empty stats, and for NO_STATS or NO_ANSWER it records the URI so the
 * next lookup for it is skipped.
 */
package con.tube.video.download.play;

final class Radio183798StatsCallback implements MetadataTask.MetadataCallback {
    final Radio183798 owner;
    final AudioItem item;

    Radio183798StatsCallback(final Radio183798 radioApp,
                             final AudioItem track) {
        owner = radioApp;
        item = track;
    }

    @Override
    public final void onStats(final StreamStats stats) {
        owner.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(final String uri, final int reason) {
        // For NO_STATS and NO_ANSWER the uri is kept, and isNewErrorHtml compares later URIs
        // against it.
        switch (reason) {
            case MetadataTask.NO_STATS:
            case MetadataTask.NO_ANSWER:
                // Remembered for isNewErrorHtml()
                owner.lastErrorHtml = uri;
                break;

            default:
                break;
        }
        owner.showTrackInfo(item, StreamStats.empty());
    }
}
