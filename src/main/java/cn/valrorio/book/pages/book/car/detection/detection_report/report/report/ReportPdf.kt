/*
 * Wraps a name, "img" by default, and a list of strings, and exposes both as a map keyed by
 * property name.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report.report.report

internal data class ReportPdf(
    val name: String = "img",
    val value: List<String> = emptyList(),
) {
    fun toPayload(): Map<String, Any> = mapOf(
        "name" to name,
        "value" to value
    )
}
