/*
 * Value-equal record of id, num and name, defaulting to zero and empty strings.
 */
package cn.valrorio.finance.pages.bookset.add.assistcheck

internal data class AssistcheckItem(
    val id: Long = 0L,
    val num: String = "",
    val name: String = "",
)
