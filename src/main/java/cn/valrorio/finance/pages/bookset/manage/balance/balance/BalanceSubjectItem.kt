/*
 * Immutable tree node for a balance list: each item nests items of the same type under children,
 * which is empty by default.
 */
package cn.valrorio.finance.pages.bookset.manage.balance.balance

internal data class BalanceSubjectItem(
    val id: Long = 0,
    val code: String = "",
    val parent: String = "",
    val type: Int = 0,
    val name: String = "",
    val key: String = "",
    val status: Boolean = false,
    val orien: Int = 0,
    val balance: Any? = "",
    val jie: Any? = "",
    val dai: Any? = "",
    val children: List<BalanceSubjectItem> = listOf(),
)
