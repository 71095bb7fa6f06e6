/*
 * Bundles a book id, a role string and two flags, defaulting to 0, empty and false.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report.report.report

internal data class ReportRouteBookRef(
    val bookId: Long = 0,
    val bookRole: String = "",
    val managerRole: Boolean = false,
    val detectSort: Boolean = false,
) {
    /**
     * Values keep their own types under the Any type, so bookId stays a Long and the flags stay
     * Booleans.
     */
    fun toPayload(): Map<String, Any> = mapOf(
        "bookId" to bookId,
        "bookRole" to bookRole,
        "managerRole" to managerRole,
        "detectSort" to detectSort
    )
}
