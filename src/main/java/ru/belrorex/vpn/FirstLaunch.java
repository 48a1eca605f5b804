/*
 * shouldConnect is true only when preparing and handled are set, nothing is connecting or
 * connected, and VPN confirmation is still needed.
 */
package ru.belrorex.vpn;

final class FirstLaunch {

    static boolean shouldConnect(boolean preparing, boolean handled, boolean connecting, boolean connected, boolean vpnNeedsConfirmation) {
        return preparing && handled && !connecting && !connected && vpnNeedsConfirmation;
    }
}
