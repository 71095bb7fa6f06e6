/*
 * Bundles the attendance export filters, including the chosen person ids, and toMap turns them
 * into a submission map.
 */
package cn.valrorio.book.pages.book.manage.export.attendance

internal data class AttendanceExportRequest(
    val userId: Long,
    val bookId: Long,
    val startDate: String,
    val endDate: String,
    val personIds: List<Long>
) {
    /**
     * personIds goes into the map as the List itself, even when it is empty.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "userId" to userId,
        "bookId" to bookId,
        "startDate" to startDate,
        "endDate" to endDate,
        "personIds" to personIds
    )
}
