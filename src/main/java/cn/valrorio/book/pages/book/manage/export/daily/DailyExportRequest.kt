/*
 * Parameters of a daily export; toMap turns them into the body that dailyExportResponse posts.
 */
package cn.valrorio.book.pages.book.manage.export.daily

data class DailyExportRequest(
    val userId: Long,
    val bookId: Long,
    val eType: String,
    val startDate: String,
    val endDate: String
) {
    /**
     * Same keys as the customer request, without personIds.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "userId" to userId,
        "bookId" to bookId,
        "eType" to eType,
        "startDate" to startDate,
        "endDate" to endDate
    )
}
