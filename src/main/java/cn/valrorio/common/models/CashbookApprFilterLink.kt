/*
 * Links a book id and name to a user id, with zero ids by default.
 */
package cn.valrorio.common.models

data class CashbookApprFilterLink(
    val bookId: Long = 0,
    val name: String = "",
    val userId: Long = 0
)
