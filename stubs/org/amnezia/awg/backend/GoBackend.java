// Stand-in for the AmneziaWG tunnel library's native backend, a device that can't be had here.
// It keeps the config of the tunnel that is up; getStatistics sends one UDP datagram to each peer's
// Endpoint and counts an answer within a short wait as a handshake, its bytes as rx and tx.
package org.amnezia.awg.backend;

import android.content.Context;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import org.amnezia.awg.config.Config;
import org.amnezia.awg.crypto.Key;

public final class GoBackend {
    private Config config;
    private final Map<Key, Statistics.PeerStats> totals = new HashMap<>();

    public GoBackend(Context context) {}

    public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) {
        this.config = state == Tunnel.State.UP ? config : null;
        totals.clear();
        tunnel.onStateChange(state);
        return state;
    }

    public synchronized Statistics getStatistics(Tunnel tunnel) throws Exception {
        Statistics statistics = new Statistics();
        if (config == null) return statistics;
        for (Config.Peer peer : config.peers) {
            Statistics.PeerStats last = totals.getOrDefault(peer.publicKey, new Statistics.PeerStats(0, 0, 0));
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setSoTimeout(1000);
                byte[] probe = peer.publicKey.getBytes();
                socket.send(new DatagramPacket(probe, probe.length, new InetSocketAddress(peer.endpointHost, peer.endpointPort)));
                DatagramPacket answer = new DatagramPacket(new byte[2048], 2048);
                socket.receive(answer);
                last = new Statistics.PeerStats(last.rxBytes() + answer.getLength(), last.txBytes() + probe.length, System.currentTimeMillis());
            } catch (java.io.IOException noAnswer) {
                // No answer: no handshake at this time.
            }
            totals.put(peer.publicKey, last);
            statistics.add(peer.publicKey, last);
        }
        return statistics;
    }
}
