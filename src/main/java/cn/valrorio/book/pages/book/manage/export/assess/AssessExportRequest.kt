/*
 * Holds the assess export parameters, and toMap turns them into a string-keyed map for submission.
 */
package cn.valrorio.book.pages.book.manage.export.assess

/**
 * 评估导出请求参数，toMap 转为接口提交的数据
 */
internal data class AssessExportRequest(
    val userId: Long,
    val bookId: Long,
    val dateType: String,
    val startDate: String,
    val endDate: String
) {
    /**
     * Keys match the property names, and values keep their Long or String types.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "userId" to userId,
        "bookId" to bookId,
        "dateType" to dateType,
        "startDate" to startDate,
        "endDate" to endDate
    )
}
