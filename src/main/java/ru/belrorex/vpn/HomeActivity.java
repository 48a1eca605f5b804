/*
 * Drives the home screen from the VpnSession that App holds. render is registered as a session
 * listener, so each change redraws the status, button, access, ping and traffic fields; onDestroy
 * removes it. Connecting goes through the system VPN consent whenever prepare returns an intent,
 * and the session connects only once consent comes back OK. When no profile is saved yet, a name
 * and phone are asked for before the session refreshes.
 */
package ru.belrorex.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.belvetec.ang.R;
import com.belvetec.ang.UnifiedBridge;
import com.belvetec.ang.databinding.BelrorexHomeBinding;

import java.util.Collections;

import org.json.JSONObject;

/**
 * The home screen: shows the session's state and hands each button to VpnSession,
 * PaymentRequestFlow or UnifiedBridge.
 */
public final class HomeActivity extends Activity {
    /**
     * Request code that ties the consent result in onActivityResult to connectWithConsent.
     */
    private static final int VPN_CONSENT = 1;
    /**
     * Kept in a field so that the very Runnable added to the listeners can be removed in
     * onDestroy; a fresh method reference there would be a different object.
     */
    private final Runnable render = this::render;
    private BelrorexHomeBinding binding;
    private VpnSession session;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = BelrorexHomeBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        session = ((App) getApplication()).session;
        // The screen reads and writes the same preferences object the session holds.
        prefs = session.prefs;
        session.listeners.add(render);
        binding.brandLogo.setText(session.getName());
        // One button toggles: it disconnects when the session is up and otherwise connects through
        // consent.
        binding.connect.setOnClickListener(view -> {
            if (session.up) session.disconnect();
            else connectWithConsent();
        });
        binding.subscription.setOnClickListener(view -> askCode());
        binding.all.setOnClickListener(view -> route(false));
        binding.selected.setOnClickListener(view -> route(true));
        binding.refresh.setOnClickListener(view -> session.refresh());
        // The saved name is read at click time and defaults to an empty string when none is
        // stored.
        binding.pay.setOnClickListener(view -> PaymentRequestFlow.submit(
            session::requestPayment,
            prefs.getString("customer_name", ""),
            binding.paymentStatus::setText
        ));
        binding.whatsapp.setOnClickListener(view -> {
            String url = PaymentRequestFlow.whatsappUrl(
                getString(R.string.admin_phone),
                prefs.getString("customer_name", "")
            );
            // When whatsappUrl returns an empty string, nothing is opened.
            if (!url.isEmpty()) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        });
        // With a saved profile the session refreshes at once; otherwise the profile dialog comes
        // first and the refresh waits for its save.
        if (prefs.getBoolean("profile_saved", false)) session.refresh();
        else askProfile();
        // Draws the current state before any listener call arrives.
        render();
    }

    @Override
    protected void onDestroy() {
        // The session lives on in App after this screen is gone, so the listener must be dropped
        // here or it would keep redrawing a destroyed screen.
        session.listeners.remove(render);
        super.onDestroy();
    }

    private void render() {
        binding.status.setText(session.message);
        binding.connect.setText(session.up ? "Отключить" : "Подключить");
        binding.connect.setEnabled(!session.busy);
        JSONObject client = session.client;
        binding.detail.setText(client == null ? ""
            : client.optBoolean("active") ? "Доступ активен" : "Доступ не активен");
        // A negative latency means no measurement yet and shows a dash.
        binding.ping.setText("Пинг: " + (session.latency < 0 ? "—" : session.latency + " мс"));
        binding.traffic.setText("Получено: " + session.rx + " Б, отправлено: " + session.tx + " Б");
        // Auto defaults to on, which highlights the selected-apps button.
        boolean auto = prefs.getBoolean("auto", true);
        binding.all.setSelected(!auto);
        binding.selected.setSelected(auto);
        // Checked on every render from the pending flag, whether a client exists, busy, up and
        // whether consent is still needed. The flag is cleared before connecting, so a later
        // render doesn't start a second connection.
        if (FirstLaunch.shouldConnect(
            prefs.getBoolean("demo_connect_pending", false),
            session.client != null,
            session.busy,
            session.up,
            VpnService.prepare(this) != null
        )) {
            prefs.edit().putBoolean("demo_connect_pending", false).apply();
            connectWithConsent();
        }
    }

    private void connectWithConsent() {
        Intent consent = VpnService.prepare(this);
        // A non-null intent means consent is still needed, and its result arrives in
        // onActivityResult.
        if (consent != null) startActivityForResult(consent, VPN_CONSENT);
        else session.connect();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A refused or cancelled consent, or the result of any other request, is ignored.
        if (requestCode == VPN_CONSENT && resultCode == RESULT_OK) session.connect();
    }

    private void route(boolean automatic) {
        // The session's mode changes first; the bridge then gets the exclusions saved under
        // unified_exclusions, or an empty set when there are none.
        session.selectAuto(automatic);
        UnifiedBridge.configureRouting(
            automatic,
            prefs.getStringSet("unified_exclusions", Collections.emptySet())
        );
    }

    /** Asks again until both fields are given; an empty one leaves session.demo() to say so. */
    private void askProfile() {
        EditText name = field("Имя", InputType.TYPE_CLASS_TEXT);
        EditText phone = field("Телефон", InputType.TYPE_CLASS_PHONE);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.addView(name);
        form.addView(phone);
        new AlertDialog.Builder(this)
            .setTitle("Профиль")
            .setView(form)
            .setCancelable(false)
            .setPositiveButton("Сохранить", (dialog, which) -> {
                String customerName = name.getText().toString().trim();
                String customerPhone = phone.getText().toString().trim();
                // Both values were trimmed, so a field holding only spaces counts as empty and
                // nothing is saved.
                if (customerName.isEmpty() || customerPhone.isEmpty()) {
                    session.demo();
                    askProfile();
                    return;
                }
                // profile_saved goes into the same edit as both fields, so the next launch skips
                // this dialog and refreshes at once.
                prefs.edit()
                    .putString("customer_name", customerName)
                    .putString("customer_phone", customerPhone)
                    .putBoolean("profile_saved", true)
                    .apply();
                session.refresh();
            })
            .show();
    }

    /**
     * The code reaches activate untrimmed, and the cancel button just closes the dialog.
     */
    private void askCode() {
        EditText code = field("Код", InputType.TYPE_CLASS_TEXT);
        new AlertDialog.Builder(this)
            .setTitle("Код активации")
            .setView(code)
            .setPositiveButton("Активировать", (dialog, which) -> session.activate(code.getText().toString()))
            .setNegativeButton("Отмена", null)
            .show();
    }

    /**
     * Builds an input field with a hint and an input type; both dialogs use it.
     */
    private EditText field(String hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(inputType);
        return field;
    }
}
