/*
 * Holds immutable share-bills route arguments; by default the book id is 0 and valid is false.
 */
package cn.valrorio.book.pages.book.car.share.bills.bills

internal data class ShareBillsRouteState(
    val type: String = "发送",
    val bookId: Long = 0L,
    val valid: Boolean = false,
)
