package con.tube.video.download.play;

/**
 * Live-stream metadata callback. Success opens the info dialog, and an error opens it without
 * stats. Error codes -3 and -1 store the error text in lastErrorHtml, and other codes leave it
 * unchanged.
 */
final class Radio63379StatsCallback implements MetadataTask.MetadataCallback
{
    final Radio63379 radio;
    final AudioItem item;

    Radio63379StatsCallback(Radio63379 radio, AudioItem audioitem)
    {
        super();

        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void onStats(StreamStats stats)
    {
        radio.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String error, int options)
    {
        switch (options)
        {
            case -3:
            case -1:
            {
                radio.lastErrorHtml = error;
                break;
            }
            default:
            {
                break;
            }
        }
        radio.showTrackInfo(item, StreamStats.empty());
    }
}
