/*
 * Bundles a detection's detector, date and id, and flattens them into a map that nests the
 * person's own map under "person".
 */
package cn.valrorio.book.pages.book.car.detection.detection_report.report.report

data class ReportDetectionInfoData(
    val person: ReportDetectorPerson = ReportDetectorPerson(),
    val date: String = "",
    val detectionId: Long = 0L
) {
    fun toPayload(): Map<String, Any> = mapOf(
        "person" to person.toPayload(),
        "date" to date,
        "detectionId" to detectionId
    )
}
