package con.tube.video.download.play;

/**
 * How a track is played: streamed from its source, or downloaded to the audio cache first. The
 * names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerMode {
	STREAM,
	DOWNLOAD
}
