package com.belvetec.ang.util

import java.net.URI

object SubscriptionInput {
    /** The trimmed input when it is an http or https URL with a host, else null. */
    fun normalized(input: String?): String? {
        val text = input.orEmpty().trim()
        val uri = runCatching { URI(text) }.getOrNull() ?: return null
        val web = uri.scheme.equals("http", true) || uri.scheme.equals("https", true)
        return if (web && !uri.host.isNullOrEmpty()) text else null
    }
}
