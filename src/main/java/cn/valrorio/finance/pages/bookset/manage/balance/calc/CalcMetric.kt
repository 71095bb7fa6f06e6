/*
 * Groups three string values, each defaulting to empty, for each field of CalcData.
 */
package cn.valrorio.finance.pages.bookset.manage.balance.calc

data class CalcMetric(
    val v1: String = "",
    val v2: String = "",
    val balance: String = ""
)
