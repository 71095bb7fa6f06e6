/*
 * Holds page values kept across disposal; defaults are an empty follow, auth true, scroll offset
 * 0.
 */
package cn.valrorio.book.pages.book.customer.records

internal data class RecordsPageSnapshot(
    val follow: RecordsFollowData = RecordsFollowData(),
    val overviewBookAuth: Boolean = true,
    val scrollOffset: Int = 0,
)
