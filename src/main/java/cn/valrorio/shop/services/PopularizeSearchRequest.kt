/*
 * Bundles the user, store, keyword, paging, full-data flag and version for a filtered search, and
 * exposes them as a map.
 */
package cn.valrorio.shop.services

/**
 * 推广筛选数据请求参数
 */
data class PopularizeSearchRequest(
    val userId: Long,           // 用户ID
    val storeId: Long,          // 门店ID
    val search: String = "",    // 搜索关键词
    val currentPage: Int = 1,   // 当前页码
    val pageSize: Int = 20,     // 每页数量
    val allData: Boolean = false, // 是否获取全部数据
    val version: String = "V2"  // 版本号
) {
    /**
     * Always emits all seven keys, defaults included, so an empty search or page 1 still appears
     * in the map.
     */
    fun toMap(): Map<String, Any> {
        return mapOf(
            "userId" to userId,
            "storeId" to storeId,
            "search" to search,
            "currentPage" to currentPage,
            "pageSize" to pageSize,
            "allData" to allData,
            "version" to version
        )
    }
}
