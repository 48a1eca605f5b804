/*
 * Stores servers, delay results, subscriptions and settings in one private SharedPreferences file,
 * as JSON strings and plain values. Each server sits under server_<guid>, and the servers array
 * lists the ids in the order they were added. Delays sit under delay_<guid>, and all subscriptions
 * share one JSON object keyed by guid. Writes go through apply, so they take effect in memory at
 * once and reach disk later.
 */
package com.belvetec.ang.handler

import android.content.Context
import android.content.SharedPreferences
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.dto.ServerAffiliationInfo
import com.belvetec.ang.dto.entities.SubscriptionItem
import org.json.JSONArray
import org.json.JSONObject

/** Servers, their delay results, subscriptions and settings, kept in the app's SharedPreferences. */
object MmkvManager {
    /**
     * Pairs a stored subscription with the guid that keys it.
     */
    data class SubscriptionCache(val guid: String, val subscription: SubscriptionItem)

    /**
     * Set only by init; any call made before init throws.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("ang", Context.MODE_PRIVATE)
    }

    /**
     * An absent list reads as an empty array, which gives an empty list.
     */
    fun decodeAllServerList(): MutableList<String> =
        JSONArray(prefs.getString("servers", "[]")).let { list -> MutableList(list.length()) { list.getString(it) } }

    /**
     * Gives null when nothing is stored for the guid; a stored entry that lacks a field throws a
     * JSONException.
     */
    fun decodeServerConfig(guid: String): ProfileItem? = prefs.getString("server_$guid", null)?.let {
        val json = JSONObject(it)
        ProfileItem(json.getString("remarks"), json.getString("configType"), json.getString("server"),
            json.getInt("serverPort"), json.getString("subscriptionId"))
    }

    fun encodeServerConfig(guid: String, item: ProfileItem) {
        val json = JSONObject().put("remarks", item.remarks).put("configType", item.configType)
            .put("server", item.server).put("serverPort", item.serverPort).put("subscriptionId", item.subscriptionId)
        // A guid that is already listed keeps its place, so saving a server again overwrites its
        // entry without adding its id twice.
        val list = decodeAllServerList().apply { if (guid !in this) add(guid) }
        prefs.edit().putString("server_$guid", json.toString()).putString("servers", JSONArray(list).toString()).apply()
    }

    fun removeServerViaSubid(subscriptionId: String) {
        // Ids whose entry is missing decode to null, so they never match and stay in the kept
        // list.
        val (gone, kept) = decodeAllServerList().partition { decodeServerConfig(it)?.subscriptionId == subscriptionId }
        // Removed servers lose their delay results too, in the same edit that writes the shortened
        // list.
        prefs.edit().apply { gone.forEach { remove("server_$it").remove("delay_$it") } }
            .putString("servers", JSONArray(kept).toString()).apply()
    }

    /**
     * Whether the key exists, not its value, decides between null and a result, so a stored 0
     * still gives a result.
     */
    fun decodeServerAffiliationInfo(guid: String): ServerAffiliationInfo? =
        if (prefs.contains("delay_$guid")) ServerAffiliationInfo(prefs.getLong("delay_$guid", 0L)) else null

    fun encodeServerTestDelayMillis(guid: String, testDelayMillis: Long) {
        prefs.edit().putLong("delay_$guid", testDelayMillis).apply()
    }

    fun decodeSubscriptions(): List<SubscriptionCache> {
        val all = JSONObject(prefs.getString("subscriptions", "{}"))
        return all.keys().asSequence().map { guid ->
            val json = all.getJSONObject(guid)
            SubscriptionCache(guid, SubscriptionItem(json.getString("remarks"), json.getString("url"), json.getBoolean("allowInsecureUrl")))
        }.toList()
    }

    fun encodeSubscription(guid: String, item: SubscriptionItem) {
        // Writing an existing guid replaces that subscription; all the others are kept.
        val all = JSONObject(prefs.getString("subscriptions", "{}")).put(guid, JSONObject()
            .put("remarks", item.remarks).put("url", item.url).put("allowInsecureUrl", item.allowInsecureUrl))
        prefs.edit().putString("subscriptions", all.toString()).apply()
    }

    fun encodeSettings(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    fun encodeSettings(key: String, value: MutableSet<String>) = prefs.edit().putStringSet(key, value).apply()

    /**
     * An unset flag reads as false.
     */
    fun decodeSettingsBool(key: String): Boolean = prefs.getBoolean(key, false)

    /**
     * A missing set reads as empty.
     */
    fun decodeSettingsStringSet(key: String): Set<String> = prefs.getStringSet(key, null).orEmpty()
}
