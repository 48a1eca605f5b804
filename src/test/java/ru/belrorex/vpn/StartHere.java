/*
 * Runs the app end to end under Robolectric, in a fixed order. It prepares the simulated device
 * before any activity exists, then resolves and starts the launcher activity. It fills the dialog
 * that setup left open and waits for the session's client. The screen text is printed before and
 * after that.
 */
package ru.belrorex.vpn;

import static org.robolectric.Shadows.shadowOf;
import static ru.belrorex.vpn.Device.await;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's start, not a test (the default run leaves it out): plays the device, opens the
 * manifest's launcher activity, gives the profile dialog a name and phone, and prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartHere {
    @Test
    public void start() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        Device.setUp(app);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the launch intent, so changing the manifest's launcher activity
        // needs no edit here; setup() takes it through create, start and resume.
        Activity activity = Robolectric.buildActivity(
            Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        print(activity.getWindow().getDecorView());
        // Assumes the activity showed its dialog during setup; otherwise dialog is null and the
        // next line throws.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
        System.out.println("Диалог «" + shadowOf(dialog).getTitle() + "»: Гость, +7 900 000-00-00");
        ((EditText) form.getChildAt(0)).setText("Гость");
        ((EditText) form.getChildAt(1)).setText("+7 900 000-00-00");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The client is filled in asynchronously, so without this wait the second print could
        // still show the first screen.
        await(() -> app.session.client != null);
        print(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first walk; buttons and edit fields extend TextView, so their text is printed as well.
     */
    private static void print(View view) {
        if (view instanceof TextView) System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
