/*
 * Describes a tab by display name and numeric type, with a count that defaults to 0.
 */
package cn.valrorio.book.pages.book.contract.contract

data class ContractTabItem(
    val name: String,
    val type: Int,
    val count: Int = 0,
)
