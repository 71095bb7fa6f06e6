/*
 * Mutable entry pairing a name and user id with value and profit amounts.
 */
package cn.valrorio.common.models

data class ProfitDetail(
    var name: String = "",
    var value: Double = 0.0,
    var userId: Long = 0L,
    var profit: Double = 0.0
)
