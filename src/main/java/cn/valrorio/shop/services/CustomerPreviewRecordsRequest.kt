/*
 * Bundles the ids and paging for a customer preview records query and turns them into a map.
 */
package cn.valrorio.shop.services

/**
 * Paged request parameters for customer preview records.
 */
data class CustomerPreviewRecordsRequest(
    val tid: Long,
    val userId: Long,
    val storeId: Long,
    val currentPage: Int = 1,
    val pageSize: Int = 20
) {
    /**
     * Map keys repeat the property names, and unset paging sends page 1 of 20.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "tid" to tid,
        "userId" to userId,
        "storeId" to storeId,
        "currentPage" to currentPage,
        "pageSize" to pageSize
    )
}
