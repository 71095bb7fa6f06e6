/*
 * Bundles the export filters for one user and book, and flattens them into the body posted to the
 * export endpoint.
 */
package cn.valrorio.book.pages.book.manage.export.car

internal data class CarExportRequest(
    val userId: Long,
    val bookId: Long,
    val eType: String,
    val dateType: String,
    val startDate: String,
    val endDate: String
) {
    /**
     * Each key matches its property name exactly.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "userId" to userId,
        "bookId" to bookId,
        "eType" to eType,
        "dateType" to dateType,
        "startDate" to startDate,
        "endDate" to endDate
    )
}
