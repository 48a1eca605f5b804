/*
 * Runs a VPN client session: it enrolls by activation code or demo, polls account status, builds
 * and starts the tunnel config, and checks tunnel health on a timer. The public methods run on the
 * caller's thread, set busy and message, and queue their work on a single-thread executor, so that
 * work and the periodic tick run one at a time in submission order. Results go into volatile
 * fields, and emit notifies listeners on the main thread. The private key and tokens live in the
 * Vault, while SharedPreferences hold the profile, the routing mode and the exclusion list.
 */
package ru.belrorex.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.amnezia.awg.backend.GoBackend;
import org.amnezia.awg.backend.Statistics;
import org.amnezia.awg.backend.Tunnel;
import org.amnezia.awg.config.Config;
import org.amnezia.awg.crypto.Key;
import org.amnezia.awg.crypto.KeyPair;
import org.json.JSONArray;
import org.json.JSONObject;

final class VpnSession implements Tunnel {
    final ScheduledExecutorService worker;
    final Handler main;
    final Context context;
    final Vault vault;
    final SharedPreferences prefs;
    private GoBackend backend;
    /**
     * Listeners are run by emit on the main looper. The copy-on-write list lets them be added or
     * removed while a notification loop iterates.
     */
    final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    volatile boolean up = false;
    volatile boolean verified = false;
    volatile boolean busy = false;
    volatile String message = "Не подключён";
    volatile JSONObject client = null;
    /**
     * Stays at -1 until the first /me round trip has been measured.
     */
    volatile long latency = -1;
    volatile long rx = 0, tx = 0;
    /**
     * Wall-clock time of the latest tunnel start, which tick uses for its 35-second timeout.
     */
    private long started = 0;
    /**
     * Time of the last successful /me call. Because it starts at 0, the first tick after
     * activation fetches immediately.
     */
    private long lastRefresh = 0;
    /**
     * Set only inside enroll, so refresh starts a demo enrollment at most once per session object.
     */
    private boolean enrollmentAttempted = false;

    VpnSession(Context context) {
        this.context = context;
        vault = new Vault(context);
        prefs = context.getSharedPreferences(
            "preferences",
            Context.MODE_PRIVATE
        );
        worker = Executors.newSingleThreadScheduledExecutor();
        main = new Handler(Looper.getMainLooper());
        // The first tick runs after 3 s, then 3 s after each tick finishes. On this single thread
        // a tick never overlaps an enroll or connect task.
        worker.scheduleWithFixedDelay(this::tick, 3, 3, TimeUnit.SECONDS);
    }

    @Override public String getName() { return "Емынэ VPN"; }

    /**
     * Called by the backend when setState changes the tunnel. Any state other than UP drops
     * verification and resets the status text.
     */
    @Override public void onStateChange(Tunnel.State state) {
        up = state == Tunnel.State.UP;
        if (!up) {
            verified = false;
            message = "Не подключён";
        }
        emit();
    }

    /**
     * Posting to the main handler keeps every listener call on the UI thread, whichever thread
     * changed the state.
     */
    void emit() {
        main.post(() -> {
            for (Runnable listener : listeners) listener.run();
        });
    }

    /**
     * Activation means the vault holds a non-empty token. Any vault failure, including data that
     * no longer decrypts, counts as not activated.
     */
    boolean activated() {
        try {
            return !vault.load().optString("token").isEmpty();
        } catch (Exception error) {
            return false;
        }
    }

    void activate(String code) { enroll(code); }

    void demo() {
        // The demo request sends the saved phone number, so it is refused until a profile exists.
        // enrollmentAttempted stays false here, which lets a later refresh try again.
        if (!prefs.getBoolean("profile_saved", false)) {
            message = "Укажите имя и номер телефона";
            emit();
            return;
        }
        enroll(null);
    }

    private void enroll(String code) {
        // Ignored while another enrollment runs or while the tunnel is up.
        if (busy || up) return;
        enrollmentAttempted = true;
        busy = true;
        message = "Активация…";
        emit();
        worker.execute(() -> {
            String error = "Не удалось активировать: проверьте интернет и повторите";
            try {
                try {
                    JSONObject stored = vault.load();
                    KeyPair pair;
                    // A stored private key is reused, so retries and re-activations keep the same
                    // public key. A new pair is generated only when none exists.
                    String existingKey = stored.optString("private_key");
                    if (existingKey.isEmpty()) {
                        pair = new KeyPair();
                    } else {
                        pair = new KeyPair(Key.fromBase64(existingKey));
                    }
                    stored.put("private_key", pair.getPrivateKey().toBase64());
                    // The pending device token is created once and saved before the network call.
                    // A retry after a failure therefore sends the same token, which is removed
                    // only after the server returns the real one.
                    String pendingToken = stored.optString("pending_token");
                    if (pendingToken.isEmpty()) {
                        byte[] bytes = new byte[32];
                        new SecureRandom().nextBytes(bytes);
                        pendingToken = Base64.encodeToString(
                            bytes,
                            Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP
                        );
                        stored.put("pending_token", pendingToken);
                    }
                    // Persisting here keeps the key and pending token even if the request below
                    // fails.
                    vault.save(stored);
                    JSONObject request = new JSONObject()
                        .put("public_key", pair.getPublicKey().toBase64())
                        .put("device_token", pendingToken);
                    // In demo mode the device is identified by a hash of the package name and
                    // ANDROID_ID, plus the saved phone. In code mode the trimmed code is sent,
                    // along with the previous token when one exists.
                    if (code == null) {
                        String deviceId = Settings.Secure.getString(
                            context.getContentResolver(),
                            Settings.Secure.ANDROID_ID
                        );
                        if (deviceId == null || deviceId.isEmpty())
                            throw new IllegalStateException(
                                "Не удалось определить устройство"
                            );
                        request.put(
                            "device_hash",
                            DemoIdentity.hash(context.getPackageName(), deviceId)
                        );
                        request.put("phone", prefs.getString("customer_phone", ""));
                    } else {
                        request.put("code", code.trim());
                        if (!stored.optString("token").isEmpty())
                            request.put(
                                "previous_token",
                                stored.getString("token")
                            );
                    }
                    JSONObject response = Api.request(
                        code == null ? "/demo" : "/activate",
                        null,
                        request
                    );
                    // If the response lacks "token" or "client", getString and getJSONObject
                    // throw. The generic error then applies and the pending token stays in the
                    // vault.
                    stored.put("token", response.getString("token"));
                    stored.remove("pending_token");
                    vault.save(stored);
                    client = response.getJSONObject("client");
                    message = "Доступ активирован";
                    // Only a demo grant whose client is active sets this flag. Code activations
                    // never do.
                    if (code == null && client.optBoolean("active"))
                        prefs.edit().putBoolean("demo_connect_pending", true).apply();
                    return;
                } catch (Api.ApiException serverError) {
                    // Server errors show their own message, and other failures keep the generic
                    // text. The finally block runs even after the early return, so busy is always
                    // cleared and listeners are notified.
                    error = serverError.getMessage();
                } catch (Exception ignored) {}
                message = error;
            } finally {
                busy = false;
                emit();
            }
        });
    }

    /**
     * Without a token, refresh tries demo enrollment instead of polling. Once enroll has run, it
     * simply returns until a token exists.
     */
    void refresh() {
        if (!activated()) {
            if (!enrollmentAttempted) demo();
            return;
        }
        worker.execute(() -> {
            try {
                fetchMe();
                // While the tunnel is up, the status text set by tick is kept.
                if (!up) message = "Не подключён";
            } catch (Api.ApiException error) {
                message = error.getMessage();
            } catch (Exception error) {
                message = "Нет связи с сервером";
            }
            emit();
        });
    }

    /**
     * The trimmed name is sent to the server and remembered locally. A null name throws inside the
     * task and ends in the generic failure message.
     */
    void requestPayment(String name, Runnable onComplete) {
        worker.execute(() -> {
            try {
                String token = vault.load().optString("token");
                if (token.isEmpty()) throw new IllegalStateException(
                    "Дождитесь выдачи демодоступа и повторите"
                );
                client = Api.request(
                    "/payment-request",
                    token,
                    new JSONObject().put("name", name.trim())
                ).getJSONObject("client");
                prefs.edit().putString("customer_name", name.trim()).apply();
                // If the server now reports the client inactive, for example a demo ended by the
                // payment request, a running tunnel is stopped.
                if (up && !client.optBoolean("active"))
                    stopInternal("Демодоступ завершён");
                message = "Заявка на оплату отправлена. Ожидается проверка";
                // onComplete runs only on success and on the main thread. Failures only change
                // message.
                main.post(onComplete);
            } catch (Api.ApiException error) {
                message = error.getMessage();
            } catch (IllegalStateException error) {
                message = error.getMessage();
            } catch (Exception error) {
                message = "Не удалось отправить заявку на оплату. Проверьте интернет и повторите";
            }
            emit();
        });
    }

    /**
     * Returns silently without a token. elapsedRealtime is monotonic, so latency is the wall time
     * of the /me round trip, unaffected by clock changes.
     */
    private void fetchMe() throws Exception {
        String token = vault.load().optString("token");
        if (token.isEmpty()) return;
        long start = SystemClock.elapsedRealtime();
        JSONObject response = Api.request("/me", token, null);
        latency = SystemClock.elapsedRealtime() - start;
        client = response.getJSONObject("client");
        lastRefresh = System.currentTimeMillis();
        JSONArray excluded = response
            .getJSONObject("routing")
            .getJSONArray("excluded_apps");
        Set<String> known = new HashSet<>();
        for (int i = 0; i < excluded.length(); i++)
            known.add(excluded.getString(i));
        // The server's exclusion list replaces the stored set completely on each fetch.
        prefs.edit().putStringSet("unified_exclusions", known).apply();
        // An inactive or blocked account tears down a running tunnel.
        if (up && !client.optBoolean("active"))
            stopInternal("Доступ завершён или заблокирован");
    }

    void connect() {
        if (busy || up) return;
        busy = true;
        message = "Подключение…";
        emit();
        worker.execute(() -> {
            try {
                JSONObject stored = vault.load();
                String token = stored.optString("token");
                if (token.isEmpty())
                    throw new IllegalStateException("Активируйте доступ");
                JSONObject response = Api.request("/config", token, null);
                String config = response.getString("config");
                // Both the server's protocol label and the config's own fields must pass, or the
                // tunnel is not started.
                if (
                    !"AmneziaWG 3.1".equals(response.optString("protocol"))
                    || !Protocol.isV31(config)
                ) throw new IllegalStateException(
                    "Сервер не подтвердил AmneziaWG 3.1"
                );
                JSONArray excluded = response
                    .getJSONObject("routing")
                    .getJSONArray("excluded_apps");
                List<String> requested = new ArrayList<>();
                List<String> installed = new ArrayList<>();
                // Each requested package is looked up, and only those found by PackageManager go
                // into installed. Both lists and the auto flag, which defaults to true, decide the
                // final exclusions.
                for (int i = 0; i < excluded.length(); i++) {
                    String packageName = excluded.getString(i);
                    requested.add(packageName);
                    try {
                        context
                            .getPackageManager()
                            .getPackageInfo(packageName, 0);
                        installed.add(packageName);
                    } catch (PackageManager.NameNotFoundException ignored) {}
                }
                String routing = "ExcludedApplications = "
                    + String.join(
                        ", ",
                        Routing.exclusions(
                            prefs.getBoolean("auto", true),
                            requested,
                            installed
                        )
                    );
                // The locally stored private key and the exclusion line are inserted right after
                // each "[Interface]" header. The key never comes from the server response.
                config = config.replace(
                    "[Interface]",
                    "[Interface]\nPrivateKey = "
                        + stored.getString("private_key")
                        + "\n"
                        + routing
                );
                Config parsed = Config.parse(
                    new ByteArrayInputStream(
                        config.getBytes(StandardCharsets.UTF_8)
                    )
                );
                // The backend is created on the first connect and reused afterwards.
                if (backend == null) backend = new GoBackend(context);
                // Set before starting, so tick measures the 35-second limit from this attempt.
                started = System.currentTimeMillis();
                backend.setState(this, Tunnel.State.UP, parsed);
                message = "Проверка соединения…";
                // Refreshes account state right after start. An inactive account stops the tunnel,
                // and a thrown error reaches cleanupFailure.
                fetchMe();
            } catch (Api.ApiException error) {
                message = error.getMessage();
                cleanupFailure();
            } catch (IllegalStateException error) {
                message = error.getMessage();
                cleanupFailure();
            } catch (Exception error) {
                message = "Ошибка подключения. Проверьте интернет и разрешение VPN";
                cleanupFailure();
            } finally {
                busy = false;
                emit();
            }
        });
    }

    /**
     * The tunnel is torn down only if it actually came up, with the failure text passed on as the
     * reason.
     */
    private void cleanupFailure() {
        if (up) stopInternal(message);
    }

    void disconnect() {
        // Queued on the worker, so it runs after any connect that is still in progress.
        worker.execute(() -> stopInternal("Не подключён"));
    }

    private void stopInternal(String reason) {
        // Backend errors are ignored so the local flags always reset, busy included.
        try { if (backend != null) backend.setState(this, Tunnel.State.DOWN, null); } catch (Exception ignored) {}
        up = false;
        verified = false;
        busy = false;
        message = reason;
        emit();
    }

    private void tick() {
        try {
            if (up && backend != null) {
                Statistics stats = backend.getStatistics(this);
                rx = stats.totalRx();
                tx = stats.totalTx();
                // Stays 0 when there are no peers. Otherwise it holds the newest handshake time
                // across all peers.
                long handshake = 0;
                for (Key peer : stats.peers())
                    handshake = Math.max(
                        handshake,
                        stats.peer(peer).latestHandshakeEpochMillis()
                    );
                verified = ConnectionStatus.verified(
                    up,
                    handshake,
                    System.currentTimeMillis()
                );
                message = verified
                    ? "Подключён"
                    : "Проверка соединения…";
                // For example, with a start at time T and ticks about every 3 s, the first
                // unverified tick later than T+35000 stops the tunnel.
                if (
                    !verified
                    && System.currentTimeMillis() - started > 35000
                ) {
                    stopInternal(
                        "Нет ответа VPN-сервера. Повторите подключение"
                    );
                    return;
                }
            }
            // The account is polled more than 30 s after the last success, whether or not the
            // tunnel is up.
            if (activated() && System.currentTimeMillis() - lastRefresh > 30000)
                fetchMe();
        } catch (Api.ApiException error) {
            // Only 401 and 403 end the session. Other server errors are ignored until the next
            // tick.
            if (error.status == 401 || error.status == 403)
                stopInternal(error.getMessage());
        } catch (Exception error) {
            // Connection failures change the text only while the tunnel is down, so a running
            // tunnel keeps its status.
            if (!up) message = "Нет связи с сервером";
        }
        emit();
    }

    /**
     * Exclusions are written into the config at connect time, so changing the mode drops a running
     * tunnel and needs a new connect.
     */
    void selectAuto(boolean automatic) {
        prefs.edit().putBoolean("auto", automatic).apply();
        if (up) disconnect();
        emit();
    }
}
