/*
 * Drives HomeActivity under Robolectric against the local stub server. The helpers start the
 * screen with or without a saved profile, wait for the demo client, grant VPN consent by feeding a
 * result back, and fill in and confirm dialogs. Each test then checks the screen's text and the
 * session or storage after a click or a broadcast, idling the main looper through Device.await so
 * the callbacks land. The tests cover the profile dialog, the first-launch connect, disconnecting,
 * routing, payment, the chat link and a refused activation code.
 */
package ru.belrorex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.belrorex.vpn.Device.await;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.EditText;
import com.belvetec.ang.handler.MmkvManager;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private App app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // The application is the app's own App class, which holds the shared session.
        app = (App) RuntimeEnvironment.getApplication();
        Device.setUp(app);
        // The tests write the profile into this preferences file and expect the screen to read it
        // from there.
        prefs = app.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    private HomeActivity start() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** A saved profile: the screen asks for the demo at once, and first launch asks for VPN consent. */
    private HomeActivity startWithDemo() throws Exception {
        // profile_saved makes onCreate refresh at once instead of asking for a profile.
        prefs.edit().putString("customer_name", "Иван").putString("customer_phone", "+79280000000")
            .putBoolean("profile_saved", true).apply();
        HomeActivity activity = start();
        // Waits for the session to get its client from the stub server.
        await(() -> app.session.client != null);
        return activity;
    }

    /** The demo's first launch asks for VPN consent; granting it brings the tunnel up. */
    private HomeActivity startConnected() throws Exception {
        HomeActivity activity = startWithDemo();
        // The launch leads to a consent request; this waits until it has been started.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        consent(activity);
        await(() -> app.session.up && !app.session.busy);
        return activity;
    }

    private static void consent(HomeActivity activity) {
        // Takes the pending consent request and answers it OK, which reaches onActivityResult.
        var request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
    }

    private static void fill(AlertDialog dialog, String... values) {
        // Expects the dialog's view to be a layout whose children are the fields, in the same
        // order as values; the positive button is clicked after they are filled.
        ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
        for (int i = 0; i < values.length; i++) ((EditText) form.getChildAt(i)).setText(values[i]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static String text(HomeActivity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void profileDialogAsksAgainForAnEmptyFieldThenGetsTheDemo() throws Exception {
        HomeActivity activity = start();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // An empty phone must leave nothing saved and open a second, different dialog, while the
        // status shows the missing-field text.
        fill(first, "Иван", "");
        await(() -> "Укажите имя и номер телефона".equals(text(activity, com.belvetec.ang.R.id.status)));
        assertFalse(prefs.contains("customer_name"));
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(first, second);
        // With both fields filled, the profile is saved and the session's client carries the phone
        // exactly as typed.
        fill(second, "Иван", "+7 928 123-45-67");
        await(() -> "Доступ активирован".equals(text(activity, com.belvetec.ang.R.id.status)));
        assertEquals("Доступ активен", text(activity, com.belvetec.ang.R.id.detail));
        assertEquals("+7 928 123-45-67", app.session.client.getString("phone"));
        assertTrue(prefs.getBoolean("profile_saved", false));
    }

    @Test
    public void firstLaunchAsksConsentAndConnects() throws Exception {
        HomeActivity activity = startWithDemo();
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // The pending flag is already cleared once consent is asked for, so it isn't asked for
        // twice.
        assertFalse(prefs.getBoolean("demo_connect_pending", true));
        consent(activity);
        await(() -> "Подключён".equals(text(activity, com.belvetec.ang.R.id.status)));
        assertEquals("Отключить", text(activity, com.belvetec.ang.R.id.connect));
        assertTrue(text(activity, com.belvetec.ang.R.id.ping).endsWith(" мс"));
        // Both byte counters have moved once the tunnel is connected.
        assertTrue(app.session.rx > 0 && app.session.tx > 0);
    }

    @Test
    public void disconnectsByTheButtonAndByTheReceiver() throws Exception {
        HomeActivity activity = startConnected();
        // Disconnects first by the button, then reconnects and disconnects again through
        // DisconnectReceiver.
        activity.findViewById(com.belvetec.ang.R.id.connect).performClick();
        await(() -> !app.session.up);
        assertEquals("Подключить", text(activity, com.belvetec.ang.R.id.connect));
        // Reconnecting from the button asks for consent again.
        activity.findViewById(com.belvetec.ang.R.id.connect).performClick();
        consent(activity);
        await(() -> app.session.up && !app.session.busy);
        app.sendBroadcast(new Intent(app, DisconnectReceiver.class));
        await(() -> !app.session.up);
        assertEquals("Не подключён", text(activity, com.belvetec.ang.R.id.status));
    }

    @Test
    public void routingButtonsSwitchModeDropTheTunnelAndConfigureTheBridge() throws Exception {
        HomeActivity activity = startConnected();
        // Choosing all apps turns auto off, drops the tunnel and switches per-app proxying off in
        // the bridge's storage.
        activity.findViewById(com.belvetec.ang.R.id.all).performClick();
        await(() -> !app.session.up);
        assertFalse(prefs.getBoolean("auto", true));
        assertTrue(activity.findViewById(com.belvetec.ang.R.id.all).isSelected());
        assertFalse(MmkvManager.INSTANCE.decodeSettingsBool("pref_per_app_proxy"));
        // Choosing selected apps switches per-app proxying back on, with two app packages as its
        // set.
        activity.findViewById(com.belvetec.ang.R.id.selected).performClick();
        await(() -> activity.findViewById(com.belvetec.ang.R.id.selected).isSelected());
        assertTrue(MmkvManager.INSTANCE.decodeSettingsBool("pref_per_app_proxy"));
        assertEquals(Set.of("org.telegram.messenger", "com.whatsapp"),
            MmkvManager.INSTANCE.decodeSettingsStringSet("pref_per_app_proxy_set"));
    }

    @Test
    public void paymentShowsTheSuccessText() throws Exception {
        HomeActivity activity = startWithDemo();
        activity.findViewById(com.belvetec.ang.R.id.pay).performClick();
        // Waits for the flow's success text; the client's name is then the saved one.
        await(() -> PaymentRequestFlow.SUCCESS_MESSAGE.equals(text(activity, com.belvetec.ang.R.id.payment_status)));
        assertEquals("Иван", app.session.client.getString("name"));
    }

    @Test
    public void whatsappOpensTheAdministratorsLink() {
        // Only the name is saved, so the profile dialog also opens, yet the chat button still
        // works.
        prefs.edit().putString("customer_name", "Иван").apply();
        HomeActivity activity = start();
        activity.findViewById(com.belvetec.ang.R.id.whatsapp).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The link goes to the administrator's number with a text that contains the saved name,
        // percent-encoded as UTF-8.
        assertTrue(opened.getDataString().startsWith("https://wa.me/79000000000?text="));
        assertTrue(opened.getDataString().contains("%20%D0%98%D0%B2%D0%B0%D0%BD."));
    }

    @Test
    public void activationDialogShowsTheServersRefusal() throws Exception {
        HomeActivity activity = start();
        activity.findViewById(com.belvetec.ang.R.id.subscription).performClick();
        // The activation dialog's view is the code field itself rather than a form, so fill can't
        // be used.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("ABCD-1234");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The stub server refuses this code, so the status shows the refusal and the session stays
        // not activated.
        await(() -> "Код активации недействителен".equals(text(activity, com.belvetec.ang.R.id.status)));
        assertFalse(app.session.activated());
    }
}
