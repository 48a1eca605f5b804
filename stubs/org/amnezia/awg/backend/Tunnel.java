// Stand-in for the AmneziaWG tunnel library, which no registry serves: only what VpnSession calls.
package org.amnezia.awg.backend;

public interface Tunnel {
    enum State { DOWN, TOGGLE, UP }

    String getName();

    void onStateChange(State newState);
}
