package ru.belrorex.vpn;

import java.util.ArrayList;
import java.util.List;

final class Routing {
    private Routing() {}

    /**
     * In auto mode the server's requested apps that are installed, in the server's order, bypass
     * the tunnel; otherwise none do, so every app goes through it.
     */
    static List<String> exclusions(boolean auto, List<String> requested, List<String> installed) {
        List<String> result = new ArrayList<>();
        if (!auto) return result;
        for (String packageName : requested) if (installed.contains(packageName)) result.add(packageName);
        return result;
    }
}
