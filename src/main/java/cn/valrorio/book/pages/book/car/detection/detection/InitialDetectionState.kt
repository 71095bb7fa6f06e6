/*
 * Pairs a DetectionPageState with a route-detection flag, visible only inside its module.
 */
package cn.valrorio.book.pages.book.car.detection.detection

internal data class InitialDetectionState(
    val state: DetectionPageState,
    val hasRouteDetection: Boolean,
)
