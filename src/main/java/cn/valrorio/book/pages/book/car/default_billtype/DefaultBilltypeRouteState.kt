/*
 * Immutable route arguments for the default bill-type page, where any field left out takes its
 * declared default.
 */
package cn.valrorio.book.pages.book.car.default_billtype

internal data class DefaultBilltypeRouteState(
    val bookId: Long = 0L,
    val carType: String = "私家车",
    val billType: String = "二手车",
    val isSelect: Boolean = false,
    val hideNew: Boolean = false,
    val event: String = "",
)
