/*
 * Sends JSON requests to the service's /api paths over HTTPS and returns the parsed JSON reply.
 * request sends a POST when a body is given and the default GET otherwise, and adds a bearer token
 * when one is non-empty. It reads at most 1 MiB from either the normal or the error stream. Any
 * non-200 reply becomes an ApiException that carries the HTTP status.
 */
package ru.belrorex.vpn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class Api {
    static final String BASE = "https://vpn.service.example";

    static JSONObject request(String path, String token, JSONObject body) throws Exception {
        var connection = (HttpsURLConnection) new URL(BASE + "/api" + path).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(15_000);
        // A 3xx reply is not followed to another URL; it reaches the status check below and ends
        // in an exception.
        connection.setInstanceFollowRedirects(false);
        if (token != null && !token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
        try {
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                var bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                // Sends an exact Content-Length and streams the body instead of buffering it
                // inside the connection.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (var output = connection.getOutputStream()) {
                    output.write(bytes);
                }
            }
            var code = connection.getResponseCode();
            // For codes of 400 and above the body is on the error stream; getInputStream would
            // throw for them instead.
            var input = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            var received = new ByteArrayOutputStream();
            if (input != null) {
                try (input) {
                    var buffer = new byte[4096];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        // Checked before writing: 1,046,000 bytes held plus a 4,096-byte read
                        // makes 1,050,096, which exceeds 1,048,576 and throws.
                        if (received.size() + count > 1_048_576) throw new IOException("Response too large");
                        received.write(buffer, 0, count);
                    }
                }
            }
            // An empty or absent body parses as "", which JSONObject rejects, so even a 200 reply
            // with no body throws here.
            var json = new JSONObject(received.toString(StandardCharsets.UTF_8.name()));
            // Uses the server's error field as the message, or a fixed fallback text when that
            // field is absent.
            if (code != 200) throw new ApiException(code, json.optString("error", "Сервер недоступен"));
            return json;
        } finally {
            // Runs on every exit, including the exceptions above, so the connection is always
            // released.
            connection.disconnect();
        }
    }

    /**
     * Keeps the HTTP status so callers can handle different codes, such as 401 and 500,
     * differently.
     */
    static final class ApiException extends IOException {
        final int status;
        ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
