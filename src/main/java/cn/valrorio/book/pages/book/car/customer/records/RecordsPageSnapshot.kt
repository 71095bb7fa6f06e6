/*
 * Groups follow data, an overview-book-auth flag and a scroll offset.
 */
package cn.valrorio.book.pages.book.car.customer.records

internal data class RecordsPageSnapshot(
    val follow: RecordsFollowData = RecordsFollowData(),
    val overviewBookAuth: Boolean = true,
    val scrollOffset: Int = 0
)
