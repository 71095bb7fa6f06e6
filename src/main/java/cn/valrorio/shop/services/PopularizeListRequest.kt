/*
 * Carries the filters and paging settings for a list query and flattens them into a string-keyed
 * map; only userId and storeId have no default.
 */
package cn.valrorio.shop.services

data class PopularizeListRequest(
    val userId: Long,
    val storeId: Long,
    val brandInfo: String = "",
    val positive: String = "",
    val priceRate: String = "",
    val cartype: List<String> = emptyList(),
    val currentPage: Int = 1,
    val pageSize: Int = 20,
    val allData: Boolean = false,
    val version: String = "V2"
) {
    /**
     * Each key matches its property name, and cartype goes in as a list rather than a joined
     * string.
     */
    fun toMap(): Map<String, Any?> {
        return mapOf(
            "userId" to userId,
            "storeId" to storeId,
            "brandInfo" to brandInfo,
            "positive" to positive,
            "priceRate" to priceRate,
            "cartype" to cartype,
            "currentPage" to currentPage,
            "pageSize" to pageSize,
            "allData" to allData,
            "version" to version
        )
    }
}
