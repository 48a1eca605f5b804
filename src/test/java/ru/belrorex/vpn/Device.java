/*
 * Prepares the Robolectric device and waits on background work. setUp installs a keystore provider
 * once per JVM, sets a fresh random ANDROID_ID, and blocks until the stub API server accepts
 * connections on local port 443. await idles the main looper between checks, because broadcasts
 * and posted callbacks run only when the looper is idled.
 */
package ru.belrorex.vpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.Security;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import keystore.AndroidKeyStoreProvider;

/** Plays the device for a test: its keystore, its ANDROID_ID, and waiting for the stub API server. */
public final class Device {
    private Device() {}

    public static void setUp(Context context) throws Exception {
        // Added only when absent, since every test calls setUp again.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
        // Up to 62 attempts (i = 0 to 61), each with a 1 s connect timeout and a 0.5 s sleep after
        // each failure; a failure at i = 61 is rethrown.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", 443), 1000);
                return;
            } catch (Exception notYet) {
                if (i > 60) throw notYet;
                Thread.sleep(500);
            }
        }
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 400 checks 50 ms apart give the 20 s limit; the idle and the check after the loop let a
        // result that arrives late still count.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }
}
