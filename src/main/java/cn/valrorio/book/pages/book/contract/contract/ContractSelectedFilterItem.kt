/*
 * Pairs one filter type with the values chosen for it; both default to empty.
 */
package cn.valrorio.book.pages.book.contract.contract

data class ContractSelectedFilterItem(
    val type: String = "",
    val values: List<String> = emptyList(),
)
