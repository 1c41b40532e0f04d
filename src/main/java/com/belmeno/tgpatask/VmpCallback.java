package com.belmeno.tgpatask;

/**
 * Handed in by the game: the SDK passes task results, signal messages and QoS state to it as JSON text.
 */
public interface VmpCallback {
    /**
     * Receives one JSON text per notification.
     */
    void notifySystemInfo(String info);
}
