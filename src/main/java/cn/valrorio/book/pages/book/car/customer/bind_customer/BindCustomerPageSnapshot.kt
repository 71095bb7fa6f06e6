/*
 * Holds the page's tab, target id, book list and selected book for restoring.
 */
package cn.valrorio.book.pages.book.car.customer.bind_customer

internal data class BindCustomerPageSnapshot(
    val currentTab: Int = 0,
    val targetId: Long = 0L,
    val books: List<BindCustomerBookInfo> = emptyList(),
    val book: BindCustomerBookInfo = BindCustomerBookInfo(),
)
