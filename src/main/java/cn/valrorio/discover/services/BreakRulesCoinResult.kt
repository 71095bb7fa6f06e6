/*
 * Carries a success flag plus a balance and message, defaulting to zero and empty.
 */
package cn.valrorio.discover.services

data class BreakRulesCoinResult(
    val success: Boolean,
    val balance: Int = 0,
    val message: String = ""
)
