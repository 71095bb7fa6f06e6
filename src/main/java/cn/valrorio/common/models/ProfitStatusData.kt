/*
 * Immutable profit status: profit text, display flag and remaining profit amount.
 */
package cn.valrorio.common.models

data class ProfitStatusData(
    val profit: String = "",
    val showProfit: Boolean = false,
    val remainProfit: Double = 0.0
)
