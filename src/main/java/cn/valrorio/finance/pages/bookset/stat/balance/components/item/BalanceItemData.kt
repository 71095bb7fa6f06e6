/*
 * Holds one row's code and subject text plus six untyped values, each defaulting to an empty
 * string.
 */
package cn.valrorio.finance.pages.bookset.stat.balance.components.item

data class BalanceItemData(
    val code: String = "",
    val subject: String = "",
    val `sjie`: Any? = "",
    val `sdai`: Any? = "",
    val `cjie`: Any? = "",
    val `cdai`: Any? = "",
    val `ejie`: Any? = "",
    val `edai`: Any? = "",
)
