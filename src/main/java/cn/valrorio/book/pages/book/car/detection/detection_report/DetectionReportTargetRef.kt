/*
 * Wraps one name, empty by default, and exports it as a one-key map.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report

data class DetectionReportTargetRef(
    val name: String = "",
) {
    fun toPayload(): Map<String, Any?> = mapOf("name" to name)
}
