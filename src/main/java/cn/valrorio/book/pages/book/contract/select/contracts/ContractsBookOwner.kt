/*
 * Owner details held by ContractsBookInfo: user id and phone, defaulting empty.
 */
package cn.valrorio.book.pages.book.contract.select.contracts

data class ContractsBookOwner(
    val userId: Long = 0,
    val phone: String = ""
)
