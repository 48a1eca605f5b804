// Stand-in for the AmneziaWG tunnel library, which no registry serves: only what VpnSession calls.
package org.amnezia.awg.crypto;

import java.util.Arrays;
import java.util.Base64;

/** A 32-byte Curve25519 key. */
public final class Key {
    private final byte[] bytes;

    Key(byte[] bytes) {
        if (bytes.length != 32) throw new IllegalArgumentException("A key has 32 bytes");
        this.bytes = bytes.clone();
    }

    public static Key fromBase64(String text) {
        return new Key(Base64.getDecoder().decode(text.trim()));
    }

    public String toBase64() {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    @Override public boolean equals(Object other) {
        return other instanceof Key && Arrays.equals(bytes, ((Key) other).bytes);
    }

    @Override public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
