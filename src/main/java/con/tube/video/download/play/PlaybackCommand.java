package con.tube.video.download.play;

/**
 * Commands a player may or may not support; the service asks through player.supports.
 */
public class PlaybackCommand {
	public enum Action {
		SEEK_TO
	}
}
