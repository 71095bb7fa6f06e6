/*
 * Carries a book's id, role and type plus three boolean flags, all defaulted.
 */
package cn.valrorio.book.pages.book.customer.customer.components.success

data class SuccessBookInfo(
    val bookId: Long = 0, val bookRole: String = "", val bookType: String = "",
    val getCustomer: Boolean = false, val getMycustomer: Boolean = false, val managerRole: Boolean = false
)
