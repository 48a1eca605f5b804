/*
 * Checks the app's static decision rules against literal inputs, with no Android runtime. The
 * rules covered are which configs count as AmneziaWG 3.1, how long a handshake stays fresh, the
 * demo identity hash, routing exclusions, the first-launch connect gate and WhatsApp links.
 */
package ru.belrorex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;

public class RulesTest {
    /**
     * A minimal config that passes isV31; each assertion below changes one field of it, and that
     * single change must make the check fail.
     */
    private static final String V31 = "[Interface]\nS1 = 12\nS2 = 40\nS3 = 13\nS4 = 99\nHeaderProtectionKey = k\nRandomTrailers = ON\n";

    @Test
    public void protocolNeedsEveryAmneziaWg31Field() {
        assertTrue(Protocol.isV31(V31));
        assertFalse(Protocol.isV31(V31.replace("S3 = 13", "S3 = 11")));
        assertFalse(Protocol.isV31(V31.replace("S4 = 99\n", "")));
        assertFalse(Protocol.isV31(V31.replace("S2 = 40", "S2 = x")));
        assertFalse(Protocol.isV31(V31.replace("= ON", "= off")));
        assertFalse(Protocol.isV31(V31.replace("= k", "=")));
        // Appending a second S1 line must also fail, so a repeated key is not simply overridden by
        // the later value.
        assertFalse(Protocol.isV31(V31 + "S1 = 5\n"));
    }

    @Test
    public void connectionCountsAsFreshForThreeMinutesAfterAHandshake() {
        // With the handshake at 1 000 ms, 180 999 is 179 999 ms later and still counts; 181 000 is
        // exactly 180 000 ms later and already fails, so the window excludes its end.
        assertTrue(ConnectionStatus.verified(true, 1_000, 180_999));
        assertFalse(ConnectionStatus.verified(true, 1_000, 181_000));
        assertFalse(ConnectionStatus.verified(false, 1_000, 2_000));
        // A zero handshake time fails, and so does a handshake later than now.
        assertFalse(ConnectionStatus.verified(true, 0, 2_000));
        assertFalse(ConnectionStatus.verified(true, 3_000, 2_000));
    }

    @Test
    public void demoIdentityIsSha256OfInstallationAndDevice() throws Exception {
        // Pins the digest for these two inputs, so any change to how they are combined before
        // hashing breaks this test.
        assertEquals("92b87fced550743d784e9764f63abe6f77bf106357eaf0f8cfe03d353c37bdfb", DemoIdentity.hash("ru.emine.vpn", "abc"));
    }

    @Test
    public void routingExcludesInstalledRequestedAppsOnlyInAutoMode() {
        List<String> requested = List.of("b", "a", "c");
        // The result keeps the requested order, b before c, and drops a because it is not in the
        // installed list.
        assertEquals(List.of("b", "c"), Routing.exclusions(true, requested, List.of("c", "b")));
        assertEquals(List.of(), Routing.exclusions(false, requested, List.of("c", "b")));
    }

    @Test
    public void firstLaunchConnectsOnlyWhenPendingHandledIdleDownAndUnconfirmed() {
        // Only this pattern connects; each following line flips one argument of it.
        assertTrue(FirstLaunch.shouldConnect(true, true, false, false, true));
        assertFalse(FirstLaunch.shouldConnect(false, true, false, false, true));
        assertFalse(FirstLaunch.shouldConnect(true, false, false, false, true));
        assertFalse(FirstLaunch.shouldConnect(true, true, true, false, true));
        assertFalse(FirstLaunch.shouldConnect(true, true, false, true, true));
        assertFalse(FirstLaunch.shouldConnect(true, true, false, false, false));
    }

    @Test
    public void whatsappLinkNeedsEightToFifteenDigits() {
        // "+7 123-45" has 6 digits and the next string has 16, one too many; null gives an empty
        // string instead of throwing.
        assertEquals("", PaymentRequestFlow.whatsappUrl("+7 123-45", "Иван"));
        assertEquals("", PaymentRequestFlow.whatsappUrl("1234567890123456", "Иван"));
        assertEquals("", PaymentRequestFlow.whatsappUrl(null, "Иван"));
        // Non-digits are stripped, leaving the 11 digits 79281234567, and a blank name still
        // yields a link.
        assertTrue(PaymentRequestFlow.whatsappUrl("+7 (928) 123-45-67", " ").startsWith("https://wa.me/79281234567?text="));
    }
}
