/*
 * Holds one detection report entry for the compare selector, with its ids, token, metadata, pdf
 * and selected flag.
 */
package cn.valrorio.book.pages.book.car.detection.compare.selector

internal data class CompareSelectorReport(
    val bindId: Long = 0,
    val reportId: Long = 0,
    val token: String = "",
    val type: String = "",
    val time: String = "",
    val number: String = "",
    val detectionPerson: String = "",
    val detectionDate: String = "",
    val pdf: SelectorReportPdf = SelectorReportPdf(),
    val selected: Boolean = false
) {
    /**
     * Keys match the property names, and the pdf becomes a nested map through its own toPayload.
     * Each field keeps its default when it is not set.
     */
    fun toPayload(): Map<String, Any?> = mapOf(
        "bindId" to bindId,
        "reportId" to reportId,
        "token" to token,
        "type" to type,
        "time" to time,
        "number" to number,
        "detectionPerson" to detectionPerson,
        "detectionDate" to detectionDate,
        "pdf" to pdf.toPayload(),
        "selected" to selected
    )
}
