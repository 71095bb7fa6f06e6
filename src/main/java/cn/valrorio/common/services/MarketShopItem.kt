/*
 * Holds one market store's id, name, portrait and customer count, plus its raw source map.
 */
package cn.valrorio.common.services

data class MarketShopItem(
    val storeId: Long = 0,
    val storeName: String = "",
    val storePortrait: String = "",
    val customers: Int = 0,
    val rawData: Map<String, Any?> = emptyMap()
)
