/*
 * Exposes the tunnel service, the stored server list and subscriptions to Java callers through
 * static methods. A broadcast receiver, registered by initialize, turns service status codes into
 * a new immutable UnifiedTunnelState that running() and verified() read, so those reads only
 * change after initialize has run. Server ids and labels come straight from MmkvManager storage,
 * while start, stop and ping forward to the service helpers. Subscription import and refresh run
 * on one background thread and post a Russian status text back to the main thread.
 */
package com.belvetec.ang

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.dto.TestServiceMessage
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.MessageUtil
import com.belvetec.ang.util.SubscriptionInput
import com.belvetec.ang.util.UnifiedTunnelState
import com.belvetec.ang.util.Utils
import java.util.concurrent.Executors
import java.util.function.Consumer

/** Small Java-friendly facade over the tunnel service, server list and subscriptions. */
object UnifiedBridge {
    /**
     * One thread runs imports and refreshes one after another, so two subscription updates never
     * overlap.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Makes repeated initialize calls return without registering another receiver.
     */
    @Volatile private var started = false
    @Volatile private var state = UnifiedTunnelState()

    @JvmStatic
    fun initialize(context: Context) {
        if (started) return
        started = true
        val filter = IntentFilter("ru.emine.vpn.action.activity")
        ContextCompat.registerReceiver(context, object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                // A missing "key" extra reads as 0, which matches no branch and is ignored.
                when (intent.getIntExtra("key", 0)) {
                    11 -> {
                        val wasActive = state.active
                        state = state.started()
                        // Ask the service for a probe once it is seen running for the first time.
                        if (!wasActive) MessageUtil.sendMsg2Service(ctx, 6, "")
                    }
                    // Unlike code 11, code 31 sends probe request 6 even when the state was
                    // already active.
                    31 -> {
                        state = state.started()
                        MessageUtil.sendMsg2Service(ctx, 6, "")
                    }
                    // All three codes mark the tunnel as stopped.
                    12,
                    32,
                    41 -> state = state.stopped()
                    // The state changes only when the extra is present, so a 61 without "verified"
                    // leaves the flag as it was.
                    61 -> if (intent.hasExtra("verified")) {
                        state = state.probed(intent.getBooleanExtra("verified", false))
                    }
                }
            }
        }, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // Code 1 asks the service to report its status, which the receiver registered just above
        // can then catch.
        synchronize(context)
    }

    @JvmStatic
    fun synchronize(context: Context) {
        MessageUtil.sendMsg2Service(context, 1, "")
    }

    @JvmStatic
    fun running(): Boolean = state.active

    @JvmStatic
    fun verified(): Boolean = state.verified

    @JvmStatic
    fun ids(): Array<String> = MmkvManager.decodeAllServerList().toTypedArray()

    @JvmStatic
    fun labels(): Array<String> = ids().map { guid ->
        val item = MmkvManager.decodeServerConfig(guid)
        val result = MmkvManager.decodeServerAffiliationInfo(guid)
        val delay = result?.testDelayMillis ?: 0L
        // A missing result counts as 0 and adds no suffix, so a null item with delay -1 gives
        // "Сервер · Xray · недоступен".
        val suffix = when {
            delay > 0L -> " · $delay мс"
            delay < 0L -> " · недоступен"
            else -> ""
        }
        "${item?.remarks ?: "Сервер"} · ${item?.configType ?: "Xray"}$suffix"
    }.toTypedArray()

    @JvmStatic
    fun start(activity: Activity, id: String) {
        CoreServiceManager.startVService(activity, id)
    }

    @JvmStatic
    fun stop(activity: Activity) {
        CoreServiceManager.stopVService(activity)
    }

    @JvmStatic
    fun importUrl(activity: Activity, input: String, callback: Consumer<String>) {
        // On bad input the callback runs at once on the caller's thread and nothing is queued.
        val url = SubscriptionInput.normalized(input) ?: return callback.accept("Введите ссылку HTTP или HTTPS")
        worker.execute {
            val message = runCatching {
                // An exact match on the normalized URL reuses the stored subscription instead of
                // adding a duplicate, and every subscription is updated either way.
                val existing = MmkvManager.decodeSubscriptions().firstOrNull { it.subscription.url == url }
                if (existing == null) {
                    MmkvManager.encodeSubscription(
                        Utils.getUuid(),
                        SubscriptionItem(
                            remarks = "Подписка ${MmkvManager.decodeSubscriptions().size + 1}",
                            url = url,
                            allowInsecureUrl = url.startsWith("http://", true)
                        )
                    )
                }
                AngConfigManager.updateConfigViaSubAll().let {
                    if (it.configCount > 0) "Загружено серверов: ${it.configCount}"
                    else "Не удалось загрузить серверы. Проверьте ссылку и интернет"
                }
            }.getOrElse { "Не удалось обновить подписку" }
            // The message is dropped if the activity was destroyed before the background work
            // finished.
            Handler(Looper.getMainLooper()).post { if (!activity.isDestroyed) callback.accept(message) }
        }
    }

    @JvmStatic
    fun refresh(activity: Activity, callback: Consumer<String>) {
        worker.execute {
            val message = runCatching {
                AngConfigManager.updateConfigViaSubAll().let {
                    if (it.configCount > 0) "Обновлено серверов: ${it.configCount}"
                    else "Нет новых серверов или подписка недоступна"
                }
            }.getOrElse { "Не удалось обновить подписки" }
            Handler(Looper.getMainLooper()).post { if (!activity.isDestroyed) callback.accept(message) }
        }
    }

    @JvmStatic
    fun ping(activity: Activity) {
        // Message 7 carries the ids of all stored servers in their stored order.
        MessageUtil.sendMsg2TestService(activity, TestServiceMessage(7, serverGuids = ids().toList()))
    }

    @JvmStatic
    fun configureRouting(auto: Boolean, excluded: Set<String>) {
        // Per-app proxy is turned on only when auto is set and the set is non-empty, but the set
        // itself is saved either way.
        MmkvManager.encodeSettings("pref_per_app_proxy", auto && excluded.isNotEmpty())
        MmkvManager.encodeSettings("pref_per_app_proxy_set", excluded.toMutableSet())
        MmkvManager.encodeSettings("pref_bypass_apps", true)
    }
}
