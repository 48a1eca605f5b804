/*
 * A subscription's name, its URL, and whether plain http is allowed for it.
 */
package com.belvetec.ang.dto.entities

data class SubscriptionItem(val remarks: String, val url: String, val allowInsecureUrl: Boolean = false)
