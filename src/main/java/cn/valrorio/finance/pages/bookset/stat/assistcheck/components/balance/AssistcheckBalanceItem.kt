/*
 * One balance row: a Long id, num and name, plus paired jie/dai values for s, c and e, untyped and
 * empty by default.
 */
package cn.valrorio.finance.pages.bookset.stat.assistcheck.components.balance

internal data class AssistcheckBalanceItem(
    val id: Long = 0L,
    val num: Any? = "",
    val name: String = "",
    val sjie: Any? = "",
    val sdai: Any? = "",
    val cjie: Any? = "",
    val cdai: Any? = "",
    val ejie: Any? = "",
    val edai: Any? = "",
)
