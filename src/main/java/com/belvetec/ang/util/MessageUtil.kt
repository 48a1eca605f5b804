package com.belvetec.ang.util

import android.content.Context
import android.content.Intent
import com.belvetec.ang.dto.TestServiceMessage

/** Broadcasts between the app's screens and its service side, never leaving the app's package. */
object MessageUtil {
    const val SERVICE = "ru.emine.vpn.action.service"
    const val ACTIVITY = "ru.emine.vpn.action.activity"

    fun sendMsg2Service(context: Context, key: Int, content: String) =
        send(context, Intent(SERVICE).putExtra("key", key).putExtra("content", content))

    fun sendMsg2TestService(context: Context, message: TestServiceMessage) =
        send(context, Intent(SERVICE).putExtra("key", message.key).putStringArrayListExtra("content", ArrayList(message.serverGuids)))

    /** The service side's reply; verified goes with key 61. */
    fun sendMsg2UI(context: Context, key: Int, verified: Boolean? = null) =
        send(context, Intent(ACTIVITY).putExtra("key", key).apply { verified?.let { putExtra("verified", it) } })

    private fun send(context: Context, intent: Intent) = context.sendBroadcast(intent.setPackage(context.packageName))
}
