package con.tube.video.download.play;

/**
 * The type of the players' connection task fields, which they only declare and clear.
 */
class ConnectionTask {
}
