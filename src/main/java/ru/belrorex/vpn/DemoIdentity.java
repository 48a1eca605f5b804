/*
 * Derives a 64-character lowercase hex SHA-256 digest of installation, "-demo:" and provisionId,
 * so the same pair always yields the same string.
 */
package ru.belrorex.vpn;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

final class DemoIdentity {
    private DemoIdentity() {
    }

    static String hash(String installation, String provisionId) throws Exception {
        byte[] bytes = MessageDigest.getInstance("SHA-256")
            .digest((installation + "-demo:" + provisionId).getBytes(StandardCharsets.UTF_8));
        var out = new StringBuilder(64);
        // The mask stops negative bytes from sign-extending, so -1 formats as "ff", not
        // "ffffffff".
        for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }
}
