/*
 * A message key and server ids that MessageUtil sends to the service side.
 */
package com.belvetec.ang.dto

data class TestServiceMessage(val key: Int, val serverGuids: List<String> = emptyList())
