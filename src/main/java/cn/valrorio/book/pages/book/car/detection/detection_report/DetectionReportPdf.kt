/*
 * Holds a name, which defaults to "img", and a list of strings, and exports both as a two-key map.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report

data class DetectionReportPdf(
    val name: String = "img",
    val value: List<String> = emptyList(),
) {
    fun toPayload(): Map<String, Any?> = mapOf("name" to name, "value" to value)
}
