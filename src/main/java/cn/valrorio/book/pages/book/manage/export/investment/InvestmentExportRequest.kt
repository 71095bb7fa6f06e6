/*
 * Carries the fields of an investment export and turns them into a string-keyed map that
 * requestInvestmentExport posts as the request body.
 */
package cn.valrorio.book.pages.book.manage.export.investment

data class InvestmentExportRequest(
    val userId: Long,
    val bookId: Long,
    val eType: String,
    val dateType: String,
    val startDate: String,
    val endDate: String,
    val account: String
) {
    /**
     * Each of the seven properties becomes one entry keyed by its own name, and no field is left
     * out.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "userId" to userId,
        "bookId" to bookId,
        "eType" to eType,
        "dateType" to dateType,
        "startDate" to startDate,
        "endDate" to endDate,
        "account" to account
    )
}
