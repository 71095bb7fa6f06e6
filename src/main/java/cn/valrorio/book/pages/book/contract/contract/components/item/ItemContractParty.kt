/*
 * Immutable contract party record of five strings; each has a default, so any can be omitted.
 */
package cn.valrorio.book.pages.book.contract.contract.components.item

data class ItemContractParty(
    val name: String = "",
    val org: String = "",
    val date: String = "",
    val phone: String = "",
    val idcard: String = "",
)
