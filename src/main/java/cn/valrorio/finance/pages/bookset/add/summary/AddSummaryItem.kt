/*
 * Holds an immutable id and name pair; both parameters have defaults, so it can be built with no
 * arguments.
 */
package cn.valrorio.finance.pages.bookset.add.summary

data class AddSummaryItem(
    val id: Long = 0L,
    val name: String = "",
)
