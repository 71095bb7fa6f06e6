/*
 * Bundles an approval export request. toMap turns each field into a map entry under the key of the
 * same name.
 */
package cn.valrorio.book.pages.book.manage.export.approval

data class ApprovalExportRequest(
    val userId: Long,
    val bookId: Long,
    val eType: String,
    val dateType: String,
    val startDate: String,
    val endDate: String,
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "userId" to userId,
        "bookId" to bookId,
        "eType" to eType,
        "dateType" to dateType,
        "startDate" to startDate,
        "endDate" to endDate
    )
}
