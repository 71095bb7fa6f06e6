/*
 * Carries bill and book ids plus extra route parameters.
 */
package cn.valrorio.book.pages.book.car.detection.protocol

internal data class DetectionProtocolRouteState(
    val billId: Long = 0L,
    val bookId: Long = 0L,
    val routeParams: Map<String, Any?> = emptyMap()
) {
    /**
     * Defaults of zero leave it invalid.
     */
    val valid: Boolean
        get() = billId > 0L && bookId > 0L
}
