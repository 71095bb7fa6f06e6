/*
 * Identifies a book and the caller's role flags, with defaults of zero, empty and false.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report

data class DetectionReportBookRef(
    val bookId: Long = 0L,
    val bookRole: String = "",
    val managerRole: Boolean = false,
    val detectSort: Boolean = false
) {
    /**
     * Each map key repeats its property name, so the receiver sees the same field names.
     */
    fun toPayload(): Map<String, Any> = mapOf(
        "bookId" to bookId,
        "bookRole" to bookRole,
        "managerRole" to managerRole,
        "detectSort" to detectSort
    )
}
