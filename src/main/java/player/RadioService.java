package player;

/**
 * The player as the radio screen reaches it: "isStopped" (answers "yes" or "no"), "stop" and
 * "url×name×key" (answer "ok"), "dajMetaData" (the current stream title).
 */
public interface RadioService {
    /**
     * On a binder failure every command answers "".
     */
    String sendCommand(String command);
}
