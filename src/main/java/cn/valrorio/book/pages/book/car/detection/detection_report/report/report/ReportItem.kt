/*
 * Holds one report record's fields, each defaulting to zero, an empty string or a default
 * ReportPdf, and turns them into a string-keyed map.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report.report.report

internal data class ReportItem(
    val bindId: Long = 0L,
    val reportId: Long = 0L,
    val token: String = "",
    val type: String = "",
    val time: String = "",
    val number: String = "",
    val detectionPerson: String = "",
    val detectionDate: String = "",
    val pdf: ReportPdf = ReportPdf(),
    val url: String = ""
) {
    /**
     * Each key repeats its property name, and pdf is replaced by whatever its own toPayload
     * returns, so the map's values are never null.
     */
    fun toPayload(): Map<String, Any> =
        mapOf(
            "bindId" to bindId,
            "reportId" to reportId,
            "token" to token,
            "type" to type,
            "time" to time,
            "number" to number,
            "detectionPerson" to detectionPerson,
            "detectionDate" to detectionDate,
            "pdf" to pdf.toPayload(),
            "url" to url
        )
}
