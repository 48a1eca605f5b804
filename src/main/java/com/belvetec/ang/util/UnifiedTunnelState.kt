/*
 * Whether the tunnel runs and whether a probe verified it; stopped clears both.
 */
package com.belvetec.ang.util

data class UnifiedTunnelState(val active: Boolean = false, val verified: Boolean = false) {
    fun started() = copy(active = true)

    fun stopped() = UnifiedTunnelState()

    fun probed(verified: Boolean) = copy(verified = verified)
}
