package con.tube.video.download.play;

/**
 * Metadata callback for a live stream's track info request; it forwards stats to showTrackInfo.
 */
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
    public final void onError(final String error, final int reason) {
        // For reasons -3 and -1 the error text is kept, and isNewErrorHtml compares later URIs
        // against it.
        switch (reason) {
            case -3:
            case -1:
                // Remembered for isNewErrorHtml()
                owner.lastErrorHtml = error;
                break;

            default:
                break;
        }
        owner.showTrackInfo(item, StreamStats.empty());
    }
}
