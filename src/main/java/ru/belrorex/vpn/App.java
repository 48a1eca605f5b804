/*
 * Creates the shared VpnSession and starts bridge and settings setup only when running in the
 * process named after the package. Any other process of the app skips this work and leaves session
 * null.
 */
package ru.belrorex.vpn;

import android.app.ActivityManager;
import android.os.Process;

import com.belvetec.ang.AngApplication;
import com.belvetec.ang.UnifiedBridge;
import com.belvetec.ang.handler.SettingsManager;

public final class App extends AngApplication {
    public VpnSession session;

    @Override
    public void onCreate() {
        super.onCreate();
        var activity = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Stays empty if the process list is unavailable, so the name check below fails and
        // nothing is initialized.
        var process = "";
        if (activity != null && activity.getRunningAppProcesses() != null) {
            for (var candidate : activity.getRunningAppProcesses()) {
                if (candidate.pid == Process.myPid()) process = candidate.processName;
            }
        }
        if (process.equals(getPackageName())) {
            session = new VpnSession(this);
            UnifiedBridge.initialize(this);
            // Asset setup runs on its own thread so onCreate is not blocked; it may still be
            // running after onCreate returns.
            new Thread(() -> SettingsManager.INSTANCE.initAssets(this, getAssets()), "vpn-assets").start();
        }
    }
}
