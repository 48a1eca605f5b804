/*
 * Robolectric tests of VpnSession against the simulated device that Device.setUp installs. Each
 * test gets a fresh application and may first sign in a demo customer. It then triggers a session
 * action and polls session fields with await until the background work settles.
 */
package ru.belrorex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static ru.belrorex.vpn.Device.await;

import android.content.Context;
import java.util.Set;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VpnSessionTest {
    private App app;
    private VpnSession session;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        Device.setUp(app);
        session = app.session;
    }

    /**
     * Saves a phone and the profile flag, refreshes, and waits for a client; the three tests
     * needing a signed-in account start here.
     */
    private void demo() throws Exception {
        session.prefs.edit().putString("customer_phone", "+79280000000").putBoolean("profile_saved", true).apply();
        session.refresh();
        await(() -> session.client != null);
    }

    @Test
    public void refreshFillsClientLatencyAndExclusions() throws Exception {
        demo();
        // Refreshes again with a client already present, then waits for latency to become
        // non-negative before checking the other fields.
        session.refresh();
        await(() -> session.latency >= 0);
        assertTrue(session.client.getBoolean("active"));
        // The stored set must hold exactly these two package names.
        assertEquals(Set.of("org.telegram.messenger", "com.whatsapp"), session.prefs.getStringSet("unified_exclusions", null));
        await(() -> "Не подключён".equals(session.message));
    }

    @Test
    public void oneDemoPerDeviceEvenWithANewDeviceToken() throws Exception {
        demo();
        // Wiping the secure preferences drops the stored token, so the second demo request looks
        // like a new token from the same device and must still be refused.
        app.getSharedPreferences("secure", Context.MODE_PRIVATE).edit().clear().commit();
        session.demo();
        await(() -> !session.busy && session.message.startsWith("Демодоступ на этом устройстве"));
        assertFalse(session.activated());
    }

    @Test
    public void connectRefusesAConfigBelowAmneziaWg31() throws Exception {
        demo();
        // Asks the simulated server, with the session's token, to hand out a config that is not
        // AmneziaWG 3.1 before connect runs.
        Api.request("/admin/legacy", null, new JSONObject().put("token", session.vault.load().getString("token")));
        session.connect();
        await(() -> !session.busy);
        assertEquals("Сервер не подтвердил AmneziaWG 3.1", session.message);
        assertFalse(session.up);
    }

    @Test
    public void paymentRequestWithoutTokenSaysToWait() throws Exception {
        // No demo() here, so there is no token, and the callback must never be called.
        session.requestPayment("Иван", () -> fail("no request without a token"));
        await(() -> "Дождитесь выдачи демодоступа и повторите".equals(session.message));
    }

    @Test
    public void apiTurnsAnyOtherStatusIntoApiExceptionWithTheServersText() throws Exception {
        try {
            // An unknown token makes the simulated server answer 401; the exception must carry
            // that status and the server's text.
            Api.request("/me", "unknown", null);
            fail();
        } catch (Api.ApiException error) {
            assertEquals(401, error.status);
            assertEquals("Требуется активация", error.getMessage());
        }
    }
}
