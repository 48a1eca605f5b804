/*
 * Runs the core for one server at a time and answers broadcasts from the app's screens through the
 * receiver that register installs. Status queries are answered at once on the receiver's thread.
 * Probes and delay tests go to one background worker, so network waits happen off that thread and
 * the tests run one after another. startVService and stopVService record the running server in
 * current, which the probe reads, and every reply goes back through MessageUtil as a numeric key.
 */
package com.belvetec.ang.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.MessageUtil
import java.util.concurrent.Executors
import xray.XrayCore

/** The service side: runs the Xray core for one server and answers the app's messages. */
object CoreServiceManager {
    /**
     * One thread runs the queued probes and delay tests in the order they arrive.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Volatile because the worker thread reads it while start and stop write it from other
     * threads.
     */
    @Volatile private var current: ProfileItem? = null

    fun register(context: Context) {
        ContextCompat.registerReceiver(context, object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                // A missing key reads as 0, which matches no branch, so that message is ignored.
                when (intent.getIntExtra("key", 0)) {
                    1 -> MessageUtil.sendMsg2UI(ctx, if (XrayCore.running()) 11 else 12)
                    6 -> worker.execute {
                        val server = current
                        // Verified only when a server was started, the core still runs and the
                        // measured delay is above zero; a delay of 0 or less counts as a failure.
                        val answered = server != null && XrayCore.running() && XrayCore.delay(server.server, server.serverPort) > 0
                        MessageUtil.sendMsg2UI(ctx, 61, answered)
                    }
                    7 -> {
                        // The list is read here, before the hand-off to the worker, and a missing
                        // list becomes empty, so the loop does nothing.
                        val guids = intent.getStringArrayListExtra("content").orEmpty()
                        worker.execute {
                            for (guid in guids) {
                                // A guid with no stored server is skipped and keeps its old
                                // result.
                                val server = MmkvManager.decodeServerConfig(guid) ?: continue
                                MmkvManager.encodeServerTestDelayMillis(guid, XrayCore.delay(server.server, server.serverPort))
                            }
                        }
                    }
                }
            }
        }, IntentFilter(MessageUtil.SERVICE), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /** Starts the core with the per-app settings that configureRouting saved; replies 31, or 32 when it can't. */
    fun startVService(context: Context, guid: String) {
        val server = MmkvManager.decodeServerConfig(guid)
        val perApp = MmkvManager.decodeSettingsBool("pref_per_app_proxy") && MmkvManager.decodeSettingsBool("pref_bypass_apps")
        val bypass = if (perApp) MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set") else emptySet()
        // A missing server counts as a failure, and so does any exception thrown by start.
        val started = server != null && runCatching { XrayCore.start(server.server, server.serverPort, bypass) }.isSuccess
        // Cleared on failure, so a later probe reports unverified.
        current = if (started) server else null
        MessageUtil.sendMsg2UI(context, if (started) 31 else 32)
    }

    fun stopVService(context: Context) {
        XrayCore.stop()
        current = null
        MessageUtil.sendMsg2UI(context, 41)
    }
}
