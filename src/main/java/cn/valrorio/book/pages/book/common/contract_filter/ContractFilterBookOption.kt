/*
 * Holds one selectable book choice, unselected with id 0 by default.
 */
package cn.valrorio.book.pages.book.common.contract_filter

internal data class ContractFilterBookOption(
    val bookId: Long = 0L,
    val name: String = "",
    val selected: Boolean = false,
)
