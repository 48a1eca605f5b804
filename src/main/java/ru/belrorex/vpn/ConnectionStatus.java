package ru.belrorex.vpn;

final class ConnectionStatus {

    /**
     * True for 180,000 ms (3 minutes) after a valid start. A zero or future start gives false.
     */
    static boolean night(boolean connected, long start, long now) {
        return connected && start > 0 && start <= now && now - start < 180_000;
    }
}
