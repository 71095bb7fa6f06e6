/*
 * Immutable state holding bill and book info, an optional untyped target map and a closed flag.
 */
package cn.valrorio.book.pages.book.fapiao.select

internal data class SelectRouteState(
    val bill: SelectBillInfo = SelectBillInfo(),
    val book: SelectBookInfo = SelectBookInfo(),
    val target: Map<String, Any?>? = null,
    val closed: Boolean = false,
)
