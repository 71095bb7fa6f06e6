/*
 * Holds the parameters of a customer export and flattens them into a string-keyed map, for use as
 * an HTTP request body.
 */
package cn.valrorio.book.pages.book.manage.export.customer

data class CustomerExportRequest(
    val userId: Long,
    val bookId: Long,
    val eType: String,
    val startDate: String,
    val endDate: String,
    val personIds: List<Long>
) {
    /**
     * Keys match the property names; personIds goes in as the list itself, so an empty list still
     * stays in the map.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "userId" to userId,
        "bookId" to bookId,
        "eType" to eType,
        "startDate" to startDate,
        "endDate" to endDate,
        "personIds" to personIds
    )

}
