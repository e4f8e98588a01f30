package player;

/**
 * Told of the player's changes: "state:N" (1 idle, 2 buffering, 3 playing), "metaData:title" and
 * "promena_mixer" (the music volume changed); returns true when it handled the message.
 */
public interface MessageListener {
    /**
     * MainActivity's pump ignores the returned value.
     */
    boolean onMessage(String message);
}
