/*
 * Holds a detector's fields and converts them to a string-keyed payload map.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report.report.report

data class ReportDetectorPerson(
    val userId: Long = 0L,
    val name: String = "",
    val portrait: String = "",
    val identity: String = "",
    val identityStatus: String = ""
) {
    fun toPayload(): Map<String, Any> = mapOf(
        "userId" to userId,
        "name" to name,
        "portrait" to portrait,
        "identity" to identity.ifBlank { identityStatus },
        "identityStatus" to identityStatus
    )
}
