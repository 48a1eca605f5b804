package com.belvetec.ang.dto

/** A server read from a share link: its name, its protocol, its address and the subscription it came from. */
data class ProfileItem(
    val remarks: String,
    val configType: String,
    val server: String,
    val serverPort: Int,
    val subscriptionId: String = "",
)

data class ServerAffiliationInfo(val testDelayMillis: Long)
