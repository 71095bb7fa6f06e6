/*
 * Holds the ask-off application form's fields and turns them into a string-keyed map for
 * submission.
 */
package cn.valrorio.book.pages.book.attendance.askoff.askoff.components.askoff

// ApplyAskoff 表单提交。
data class AttendanceApplyAskoffRequest(
    val userId: Long,
    val bookId: Long,
    val startDate: String,
    val endDate: String,
    val reason: String,
    val imgList: List<String>
) {
    /**
     * Keys match the property names, and imgList is put in as the list itself.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "userId" to userId, "bookId" to bookId,
        "startDate" to startDate, "endDate" to endDate, "reason" to reason,
        "imgList" to imgList
    )
}
