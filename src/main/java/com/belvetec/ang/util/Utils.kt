/*
 * Makes new ids as strings from random UUIDs.
 */
package com.belvetec.ang.util

import java.util.UUID

object Utils {
    fun getUuid(): String = UUID.randomUUID().toString()
}
