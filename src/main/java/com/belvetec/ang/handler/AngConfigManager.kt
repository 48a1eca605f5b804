package com.belvetec.ang.handler

import android.util.Base64
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.util.Utils
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import org.json.JSONObject

object AngConfigManager {
    data class UpdateResult(val configCount: Int)

    /**
     * Downloads every subscription (a plain http one only where allowInsecureUrl) and replaces its
     * servers with the share links it reads; one that can't be downloaded keeps its servers.
     */
    fun updateConfigViaSubAll(): UpdateResult {
        var count = 0
        for ((guid, subscription) in MmkvManager.decodeSubscriptions()) {
            if (subscription.url.startsWith("http://", true) && !subscription.allowInsecureUrl) continue
            val text = runCatching { download(subscription.url) }.getOrNull() ?: continue
            val servers = parseShareLinks(text)
            MmkvManager.removeServerViaSubid(guid)
            servers.forEach { MmkvManager.encodeServerConfig(Utils.getUuid(), it.copy(subscriptionId = guid)) }
            count += servers.size
        }
        return UpdateResult(count)
    }

    private fun download(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        try {
            return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            connection.disconnect()
        }
    }

    /** Share links one a line, in plain or base64 text; lines that are no share link are skipped. */
    fun parseShareLinks(text: String): List<ProfileItem> {
        val plain = if (text.contains("://")) text
        else runCatching { String(Base64.decode(text.trim(), Base64.DEFAULT)) }.getOrDefault("")
        return plain.lines().mapNotNull { parseShareLink(it.trim()) }
    }

    /** scheme://id@host:port?…#name, or vmess:// and base64 of its JSON (ps, add, port). */
    private fun parseShareLink(link: String): ProfileItem? = runCatching {
        if (link.startsWith("vmess://")) {
            val json = JSONObject(String(Base64.decode(link.removePrefix("vmess://"), Base64.DEFAULT)))
            ProfileItem(json.optString("ps", "VMess"), "VMESS", json.getString("add"), json.get("port").toString().toInt())
        } else {
            val uri = URI(link)
            require(uri.scheme != null && !uri.host.isNullOrEmpty() && uri.port > 0)
            ProfileItem(uri.fragment ?: uri.host, uri.scheme.uppercase(), uri.host, uri.port)
        }
    }.getOrNull()
}
