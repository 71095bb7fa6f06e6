/*
 * Pairs a user and a store for a statistics query and turns both into a two-key map.
 */
package cn.valrorio.shop.services

/**
 * 推广统计请求参数
 */
data class PopularizeStatisticsRequest(
    val userId: Long,   // 用户ID
    val storeId: Long   // 门店ID
) {
    fun toMap(): Map<String, Any> {
        return mapOf(
            "userId" to userId,
            "storeId" to storeId
        )
    }
}
