/*
 * Immutable paging summary of a total count and a last-page flag, defaulting to 0 and false.
 */
package cn.valrorio.book.pages.book.contract.contract

data class ContractPageInfo(
    val total: Int = 0,
    val isLastPage: Boolean = false,
)
