// Stand-in for the AmneziaWG tunnel library, which no registry serves: only what VpnSession calls.
// The public key is X25519 of the private one, computed by BouncyCastle.
package org.amnezia.awg.crypto;

import java.security.SecureRandom;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;

public final class KeyPair {
    private final Key privateKey;
    private final Key publicKey;

    public KeyPair() {
        this(new Key(new X25519PrivateKeyParameters(new SecureRandom()).getEncoded()));
    }

    public KeyPair(Key privateKey) {
        this.privateKey = privateKey;
        publicKey = new Key(new X25519PrivateKeyParameters(privateKey.getBytes(), 0).generatePublicKey().getEncoded());
    }

    public Key getPrivateKey() {
        return privateKey;
    }

    public Key getPublicKey() {
        return publicKey;
    }
}
