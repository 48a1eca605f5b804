package ru.belrorex.vpn;

final class ConnectionStatus {

    /**
     * True for 180,000 ms (3 minutes) after a valid handshake. A zero or future handshake gives
     * false.
     */
    static boolean verified(boolean connected, long handshake, long now) {
        return connected && handshake > 0 && handshake <= now && now - handshake < 180_000;
    }
}
