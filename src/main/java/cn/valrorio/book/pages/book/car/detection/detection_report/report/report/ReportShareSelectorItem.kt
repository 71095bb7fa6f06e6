/*
 * Pairs a required label with an "always" flag, false by default, and exposes both as a map.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report.report.report

internal data class ReportShareSelectorItem(
    val label: String,
    val always: Boolean = false,
) {
    fun toPayload(): Map<String, Any> = mapOf(
        "label" to label,
        "always" to always,
    )
}
