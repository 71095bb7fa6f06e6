/*
 * Describes one detection report card: the bind and report ids, a token, text fields for its type,
 * time, number, inspector and date, and a nested PDF record.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report

data class DetectionReportCardData(
    val bindId: Long = 0L,
    val reportId: Long = 0L,
    val token: String = "",
    val type: String = "",
    val time: String = "",
    val number: String = "",
    val detectionPerson: String = "",
    val detectionDate: String = "",
    val pdf: DetectionReportPdf = DetectionReportPdf()
) {
    /**
     * The pdf entry holds the map from pdf.toPayload() rather than the object, so the whole card
     * becomes nested maps.
     */
    fun toPayload(): Map<String, Any> = mapOf(
        "bindId" to bindId,
        "reportId" to reportId,
        "token" to token,
        "type" to type,
        "time" to time,
        "number" to number,
        "detectionPerson" to detectionPerson,
        "detectionDate" to detectionDate,
        "pdf" to pdf.toPayload()
    )
}
