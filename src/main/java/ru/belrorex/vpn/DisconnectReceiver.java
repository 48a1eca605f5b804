/*
 * Calls disconnect on the session held by App for every broadcast it receives, whatever the
 * intent's action.
 */
package ru.belrorex.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class DisconnectReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ((App) context.getApplicationContext()).session.disconnect();
    }
}
