/*
 * Holds the selector route's parameters, all with defaults; valid is true only for a non-blank
 * event and a bookId above 0, so the defaults fail it.
 */
package cn.valrorio.book.pages.book.car.detection.selector_detector

internal data class SelectorDetectorRouteState(
    val currentItem: DetectorItem = DetectorItem(0L, "项目"),
    val event: String = "",
    val bookId: Long = 0L,
    val inList: List<Long> = emptyList(),
    val showSignature: Boolean = false,
    val missingRequiredParam: Boolean = false,
) {
    val valid: Boolean get() = event.isNotBlank() && bookId > 0L
}
