/*
 * Parsed violation summary; defaults mirror what the parser yields when fields are missing.
 */
package cn.valrorio.discover.services

data class BreakRulesResult(
    val queryTime: String = "",
    val count: Int = 0,
    val totalScore: String = "0",
    val totalPrice: String = "0",
    val licensePrefix: String = "",
    val licenseNumber: String = "",
    val violations: List<BreakRulesViolation> = emptyList(),
)
