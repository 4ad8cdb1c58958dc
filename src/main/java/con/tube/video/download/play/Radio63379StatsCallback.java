package con.tube.video.download.play;

/**
 * Live-stream metadata callback. Success opens the info dialog, and an error opens it without
 * stats. Failures NO_STATS and NO_ANSWER store the uri in lastErrorHtml, and other codes leave
 * it unchanged.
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
    public final void onError(String uri, int options)
    {
        switch (options)
        {
            case MetadataTask.NO_STATS:
            case MetadataTask.NO_ANSWER:
            {
                radio.lastErrorHtml = uri;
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
