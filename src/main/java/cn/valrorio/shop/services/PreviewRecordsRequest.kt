/*
 * Asks for one page of records for a user and store, by default page 1 of 20.
 */
package cn.valrorio.shop.services

data class PreviewRecordsRequest(
    val userId: Long,
    val storeId: Long,
    val currentPage: Int = 1,
    val pageSize: Int = 20,
) {
    /**
     * The map keys repeat the property names exactly.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "userId" to userId,
        "storeId" to storeId,
        "currentPage" to currentPage,
        "pageSize" to pageSize,
    )
}
