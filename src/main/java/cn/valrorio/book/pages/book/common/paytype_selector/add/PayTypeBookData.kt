/*
 * Wraps one bookId, which defaults to 0 when built without arguments.
 */
package cn.valrorio.book.pages.book.common.paytype_selector.add

internal data class PayTypeBookData(
    val bookId: Long = 0
)
