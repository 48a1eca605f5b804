/*
 * Checks a key=value config text for the fields the tunnel requires: a non-empty
 * HeaderProtectionKey, RandomTrailers set to "on" in any case, and S1 to S4 each at least 12.
 * Lines without '=' are ignored, and a repeated key keeps its last value.
 */
package ru.belrorex.vpn;

import java.util.HashMap;
import java.util.Map;

final class Protocol {
    static boolean isV31(String config) {
        Map<String, String> values = new HashMap<>();
        for (String line : config.split("\\r?\\n")) {
            String[] parts = line.split("=", 2);
            if (parts.length == 2) values.put(parts[0].trim(), parts[1].trim());
        }
        if (values.getOrDefault("HeaderProtectionKey", "").isEmpty()
            || !"on".equalsIgnoreCase(values.get("RandomTrailers")))
            return false;
        for (String key : new String[] {"S1", "S2", "S3", "S4"}) {
            int value;
            try {
                // A missing S key defaults to "0" and therefore fails. A non-numeric value fails
                // through the catch.
                value = Integer.parseInt(values.getOrDefault(key, "0"));
            } catch (NumberFormatException error) {
                return false;
            }
            if (value < 12) return false;
        }
        return true;
    }
}
