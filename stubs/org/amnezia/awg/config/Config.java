// Stand-in for the AmneziaWG tunnel library, which no registry serves: only what VpnSession calls.
// Reads a wg-quick file with AmneziaWG's keys; an unknown section or key is refused.
package org.amnezia.awg.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.amnezia.awg.crypto.Key;

public final class Config {
    private static final Set<String> INTERFACE_KEYS = Set.of("PrivateKey", "Address", "DNS", "ListenPort", "MTU",
        "ExcludedApplications", "IncludedApplications", "Jc", "Jmin", "Jmax", "S1", "S2", "S3", "S4",
        "H1", "H2", "H3", "H4", "HeaderProtectionKey", "RandomTrailers");
    private static final Set<String> PEER_KEYS = Set.of("PublicKey", "PresharedKey", "AllowedIPs", "Endpoint",
        "PersistentKeepalive");

    public static final class Peer {
        public Key publicKey;
        public String endpointHost;
        public int endpointPort;
        public final Map<String, String> values = new HashMap<>();
    }

    public Key privateKey;
    public List<String> excludedApplications = new ArrayList<>();
    public final Map<String, String> values = new HashMap<>();
    public final List<Peer> peers = new ArrayList<>();

    public static Config parse(InputStream stream) throws IOException {
        Config config = new Config();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        Peer peer = null;
        boolean inInterface = false;
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.replaceAll("#.*", "").trim();
            if (line.isEmpty()) continue;
            if (line.equalsIgnoreCase("[Interface]")) {
                inInterface = true;
                peer = null;
                continue;
            }
            if (line.equalsIgnoreCase("[Peer]")) {
                inInterface = false;
                peer = new Peer();
                config.peers.add(peer);
                continue;
            }
            String[] parts = line.split("=", 2);
            if (parts.length != 2) throw new IOException("Not a key = value line: " + line);
            String key = parts[0].trim();
            String value = parts[1].trim();
            if (inInterface && INTERFACE_KEYS.contains(key)) {
                // Interface and peer values stay raw strings with no check on numbers such as MTU
                // or Jc, which the real parser validates.
                config.values.put(key, value);
                if (key.equals("PrivateKey")) config.privateKey = Key.fromBase64(value);
                if (key.equals("ExcludedApplications"))
                    config.excludedApplications = value.isEmpty() ? new ArrayList<>() : Arrays.asList(value.split("\\s*,\\s*"));
            } else if (peer != null && PEER_KEYS.contains(key)) {
                peer.values.put(key, value);
                if (key.equals("PublicKey")) peer.publicKey = Key.fromBase64(value);
                if (key.equals("Endpoint")) {
                    int colon = value.lastIndexOf(':');
                    peer.endpointHost = value.substring(0, colon).replaceAll("[\\[\\]]", "");
                    peer.endpointPort = Integer.parseInt(value.substring(colon + 1));
                }
            } else {
                // Rejections are a plain IOException, and a bad base64 key or Endpoint escapes
                // unchecked, where the real Config.parse reports its BadConfigException.
                throw new IOException("Unknown key " + key);
            }
        }
        if (config.privateKey == null) throw new IOException("The [Interface] has no PrivateKey");
        for (Peer each : config.peers)
            if (each.publicKey == null) throw new IOException("A [Peer] has no PublicKey");
        return config;
    }
}
