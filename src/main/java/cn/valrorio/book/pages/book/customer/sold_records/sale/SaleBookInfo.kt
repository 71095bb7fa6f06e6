/*
 * Holds a book id, role text and two flags, defaulting to 0, empty and false.
 */
package cn.valrorio.book.pages.book.customer.sold_records.sale

internal data class SaleBookInfo(
    val bookId: Long = 0L,
    val bookRole: String = "",
    val managerRole: Boolean = false,
    val customItem: Boolean = false
)
