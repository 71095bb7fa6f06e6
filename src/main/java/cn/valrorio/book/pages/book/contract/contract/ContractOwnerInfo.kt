/*
 * Immutable value that pairs a user id with a phone string, both defaulted.
 */
package cn.valrorio.book.pages.book.contract.contract

data class ContractOwnerInfo(
    val userId: Long = 0,
    val phone: String = "",
)
