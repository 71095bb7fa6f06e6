/*
 * Carries the store and type for a ranking query and flattens them into a map.
 */
package cn.valrorio.shop.services

/**
 * 推广排行请求参数
 */
data class PopularizeRanklistRequest(
    val storeId: Long,          // 门店ID
    val type: String = ""       // 类型
) {
    /**
     * The map keys match the property names.
     */
    fun toMap(): Map<String, Any> {
        return mapOf(
            "storeId" to storeId,
            "type" to type
        )
    }
}
