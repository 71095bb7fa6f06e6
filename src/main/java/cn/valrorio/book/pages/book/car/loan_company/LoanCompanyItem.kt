/*
 * Immutable list entry defaulting to id 0, empty texts and sort 0.
 */
package cn.valrorio.book.pages.book.car.loan_company

data class LoanCompanyItem(
    val id: Long = 0L,
    val itemName: String = "",
    val remarks: String = "",
    val sort: Int = 0
)
