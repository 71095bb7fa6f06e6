/*
 * Pairs a detection person with a date and detection id, and flattens them into a map with the
 * person nested as its own map.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report

data class DetectionReportInfo(
    val person: DetectionReportPerson = DetectionReportPerson(),
    val date: String = "",
    val detectionId: Long = 0L
) {
    fun toPayload(): Map<String, Any> = mapOf(
        "person" to person.toPayload(),
        "date" to date,
        "detectionId" to detectionId
    )
}
