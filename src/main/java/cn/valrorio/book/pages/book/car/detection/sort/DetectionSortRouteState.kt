/*
 * Bundles what the sort page receives: a type, its items and book, and whether they are valid.
 */
package cn.valrorio.book.pages.book.car.detection.sort

data class DetectionSortRouteState(
    val type: String = "",
    val items: List<DetectionSortItem> = emptyList(),
    val book: DetectionSortBook = DetectionSortBook(),
    val valid: Boolean = false,
    val message: String = "页面参数错误",
)
