package con.tube.video.download.play;

/**
 * The type of Radio63380's playback timer field, which it only declares and clears.
 */
class PlaybackTimer {
}
