/*
 * Holds one record's fields as strings, with price and score defaulting to "0" and the rest empty.
 */
package cn.valrorio.discover.services

data class BreakRulesViolation(
    val time: String = "",
    val province: String = "",
    val city: String = "",
    val address: String = "",
    val content: String = "",
    val price: String = "0",
    val score: String = "0",
    val number: String = "",
    val legalNumber: String = "",
)
