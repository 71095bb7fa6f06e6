/*
 * Pairs a display name with an integer type for one tab.
 */
package cn.valrorio.finance.pages.bookset.manage.balance.balance

internal data class BalanceTabItem(
    val name: String,
    val type: Int
)
