/*
 * Bundles validity and exit flags with a bill and a book, and both flags default to false.
 */
package cn.valrorio.book.pages.book.car.share.share

internal data class ShareRouteState(
    val valid: Boolean = false,
    val isExit: Boolean = false,
    val bill: ShareBill = ShareBill(),
    val book: ShareBookItem = ShareBookItem(),
)
