/*
 * Immutable book settings defaulting to id 0, an empty role and both flags false.
 */
package cn.valrorio.book.pages.book.car.loan_company

data class LoanCompanyBookData(
    val bookId: Long = 0L,
    val bookRole: String = "",
    val managerRole: Boolean = false,
    val customItem: Boolean = false
)
