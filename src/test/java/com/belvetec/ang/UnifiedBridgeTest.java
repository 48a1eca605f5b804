/*
 * Robolectric tests for UnifiedBridge and the helpers beneath it, run against a local stub server
 * that Device waits for. setUp resets the bridge's static fields by reflection and initializes it
 * again for each test's application, so imports, broadcasts and core state don't carry from one
 * test into the next. Most tests import a subscription that yields three servers (VLESS, an
 * unreachable TROJAN and VMESS), then check the message replies, refresh, delay labels, start and
 * stop, and routing. The last two tests call SubscriptionInput and AngConfigManager directly.
 */
package com.belvetec.ang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.belrorex.vpn.Device.await;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import com.belvetec.ang.dto.ProfileItem;
import com.belvetec.ang.handler.AngConfigManager;
import com.belvetec.ang.handler.MmkvManager;
import com.belvetec.ang.util.SubscriptionInput;
import com.belvetec.ang.util.UnifiedTunnelState;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import ru.belrorex.vpn.Device;
import xray.XrayCore;

@RunWith(RobolectricTestRunner.class)
public class UnifiedBridgeTest {
    /**
     * The test subscription; the tests expect it to yield three servers.
     */
    private static final String SUBSCRIPTION = "https://vpn.service.example/sub";
    private Application app;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Device.setUp(app);
        // Stops the core in case an earlier test left it running.
        XrayCore.stop();
        // The bridge is a process-wide singleton; each test's new application initializes it anew.
        for (String name : new String[] {"started", "state"}) {
            Field field = UnifiedBridge.class.getDeclaredField(name);
            field.setAccessible(true);
            // started goes back to false, and state to a fresh UnifiedTunnelState that is neither
            // active nor verified.
            field.set(null, name.equals("started") ? false : new UnifiedTunnelState());
        }
        UnifiedBridge.initialize(app);
        // The bridge's calls take an activity as their context.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Returns the message the bridge hands back; await fails the test when none comes in time.
     */
    private String importUrl(String input) throws Exception {
        AtomicReference<String> message = new AtomicReference<>();
        UnifiedBridge.importUrl(activity, input, message::set);
        await(() -> message.get() != null);
        return message.get();
    }

    private void broadcast(int key, Boolean verified) {
        // Builds the reply the service side sends, limited to this package so that the bridge's
        // receiver gets it.
        Intent intent = new Intent("ru.emine.vpn.action.activity").putExtra("key", key).setPackage(app.getPackageName());
        if (verified != null) intent.putExtra("verified", verified);
        app.sendBroadcast(intent);
    }

    @Test
    public void tunnelStateFollowsTheServiceBroadcasts() throws Exception {
        // 61 with true sets verified.
        broadcast(61, true);
        await(UnifiedBridge::verified);
        // 61 without the extra must leave verified as it was; await with a constant true only
        // idles the looper so that the broadcast is delivered.
        broadcast(61, null);
        await(() -> true);
        assertTrue(UnifiedBridge.verified());
        // 12, the not-running answer, clears verified.
        broadcast(12, null);
        await(() -> !UnifiedBridge.verified());
        // The core is not running, so the probe that 11 asks for answers unverified.
        broadcast(11, null);
        await(() -> UnifiedBridge.running() && !UnifiedBridge.verified());
        // 41, the reply after stop, marks the tunnel not running.
        broadcast(41, null);
        await(() -> !UnifiedBridge.running());
    }

    @Test
    public void importRefusesNonUrlsAndAddsAStoredUrlOnce() throws Exception {
        // Input with no scheme is refused with a message instead of being imported.
        assertEquals("Введите ссылку HTTP или HTTPS", importUrl("vpn.service.example/sub"));
        // Surrounding spaces are trimmed, and importing the same URL a second time adds no second
        // subscription and still leaves three servers.
        assertEquals("Загружено серверов: 3", importUrl(" " + SUBSCRIPTION + " "));
        assertEquals("Загружено серверов: 3", importUrl(SUBSCRIPTION));
        assertEquals(1, MmkvManager.INSTANCE.decodeSubscriptions().size());
        assertEquals(3, UnifiedBridge.ids().length);
    }

    @Test
    public void refreshReplacesTheSubscriptionsServers() throws Exception {
        importUrl(SUBSCRIPTION);
        // The ids from before the refresh, to show that refresh stores new ids instead of keeping
        // the old ones.
        String[] before = UnifiedBridge.ids();
        AtomicReference<String> message = new AtomicReference<>();
        UnifiedBridge.refresh(activity, message::set);
        await(() -> message.get() != null);
        assertEquals("Обновлено серверов: 3", message.get());
        assertEquals(3, UnifiedBridge.ids().length);
        assertFalse(Arrays.asList(UnifiedBridge.ids()).contains(before[0]));
    }

    @Test
    public void pingShowsEachServersDelayInItsLabel() throws Exception {
        importUrl(SUBSCRIPTION);
        // Before any ping, a label holds only the name and the protocol.
        assertEquals("Локальный · VLESS", UnifiedBridge.labels()[0]);
        UnifiedBridge.ping(activity);
        // Waits until no label still ends in its protocol, so that each one carries either a delay
        // or the unreachable text.
        await(() -> Arrays.stream(UnifiedBridge.labels()).noneMatch(label -> label.endsWith("LESS") || label.endsWith("JAN") || label.endsWith("MESS")));
        String[] labels = UnifiedBridge.labels();
        assertTrue(labels[0], labels[0].matches("Локальный · VLESS · \\d+ мс"));
        // The unreachable server shows the unreachable text in place of a delay.
        assertEquals("Закрытый · TROJAN · недоступен", labels[1]);
        assertTrue(labels[2], labels[2].matches("VMess · VMESS · \\d+ мс"));
    }

    @Test
    public void startRunsAndVerifiesTheCoreAndStopEndsIt() throws Exception {
        importUrl(SUBSCRIPTION);
        UnifiedBridge.start(activity, UnifiedBridge.ids()[0]);
        // Waits for both the running state and the probe's verified answer.
        await(() -> UnifiedBridge.running() && UnifiedBridge.verified());
        assertTrue(XrayCore.running());
        UnifiedBridge.stop(activity);
        await(() -> !UnifiedBridge.running());
        assertFalse(XrayCore.running());
        // An unknown id doesn't start and leaves the bridge not running; await with true only
        // flushes the looper.
        UnifiedBridge.start(activity, "no such server");
        await(() -> true);
        assertFalse(UnifiedBridge.running());
    }

    @Test
    public void configureRoutingReachesTheCore() throws Exception {
        importUrl(SUBSCRIPTION);
        // With auto on, the given app reaches the core's bypass list, and with auto off the list
        // is empty; each list is checked right after start, without waiting.
        UnifiedBridge.configureRouting(true, Set.of("com.whatsapp"));
        UnifiedBridge.start(activity, UnifiedBridge.ids()[0]);
        assertEquals(List.of("com.whatsapp"), XrayCore.bypassApps);
        UnifiedBridge.configureRouting(false, Set.of("com.whatsapp"));
        UnifiedBridge.start(activity, UnifiedBridge.ids()[0]);
        assertEquals(List.of(), XrayCore.bypassApps);
    }

    @Test
    public void subscriptionInputTakesOnlyHttpUrlsWithAHost() {
        // Surrounding whitespace is trimmed, and the scheme test ignores case while the result
        // keeps the input's case.
        assertEquals("https://a.example/x", SubscriptionInput.INSTANCE.normalized("  https://a.example/x\n"));
        assertEquals("HTTP://a.example", SubscriptionInput.INSTANCE.normalized("HTTP://a.example"));
        // Other schemes, an empty host, a string that can't be parsed as a URI, and null all give
        // null.
        assertNull(SubscriptionInput.INSTANCE.normalized("ftp://a.example/x"));
        assertNull(SubscriptionInput.INSTANCE.normalized("https:///x"));
        assertNull(SubscriptionInput.INSTANCE.normalized("https://a b"));
        assertNull(SubscriptionInput.INSTANCE.normalized(null));
    }

    @Test
    public void shareLinksAreReadFromPlainOrBase64Text() {
        // Of the four lines, one can't be parsed as a URI and the vless one has no port, so only
        // two items come out; the ss fragment is percent-decoded into a name with a space.
        String links = "ss://YWVzOnB3@10.0.0.1:8388#A%20B\nnot a link\nvless://id@host.example#no-port\n"
            + "vmess://" + Base64.getEncoder().encodeToString("{\"ps\":\"V\",\"add\":\"h.example\",\"port\":443}".getBytes());
        List<ProfileItem> expected = List.of(new ProfileItem("A B", "SS", "10.0.0.1", 8388, ""),
            new ProfileItem("V", "VMESS", "h.example", 443, ""));
        assertEquals(expected, AngConfigManager.INSTANCE.parseShareLinks(links));
        // The base64 form contains no "://", so it is decoded first and then parses to the same
        // items.
        assertEquals(expected, AngConfigManager.INSTANCE.parseShareLinks(Base64.getEncoder().encodeToString(links.getBytes())));
    }
}
