package common;

/** Plays a station handed on as "url×name×key". */
public interface PlayListener {
    /**
     * The record needs at least url, name and key, in that order.
     */
    void play(String station);
}
