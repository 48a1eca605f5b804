// Stand-in for the AmneziaWG tunnel library, which no registry serves: only what VpnSession calls.
package org.amnezia.awg.backend;

import java.util.LinkedHashMap;
import java.util.Map;
import org.amnezia.awg.crypto.Key;

public final class Statistics {
    public record PeerStats(long rxBytes, long txBytes, long latestHandshakeEpochMillis) {}

    private final Map<Key, PeerStats> stats = new LinkedHashMap<>();

    void add(Key peer, PeerStats peerStats) {
        stats.put(peer, peerStats);
    }

    public Key[] peers() {
        return stats.keySet().toArray(new Key[0]);
    }

    public PeerStats peer(Key peer) {
        return stats.get(peer);
    }

    public long totalRx() {
        return stats.values().stream().mapToLong(PeerStats::rxBytes).sum();
    }

    public long totalTx() {
        return stats.values().stream().mapToLong(PeerStats::txBytes).sum();
    }
}
