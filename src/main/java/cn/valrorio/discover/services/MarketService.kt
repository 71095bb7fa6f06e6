/*
 * Gives the process one lazily built MarketService, with suspend calls to list, read, publish,
 * update and delete market items.
 */
package cn.valrorio.discover.services

class MarketService private constructor() {
    companion object {
        @Volatile
        private var instance: MarketService? = null

        fun getInstance(): MarketService {
            // Double-checked locking: the @Volatile read skips the lock once the instance is set,
            // and the recheck inside synchronized keeps racing threads from building two
            // instances.
            return instance ?: synchronized(this) {
                instance ?: MarketService().also { instance = it }
            }
        }
    }

    suspend fun getMarketList(type: String, pageNum: Int, pageSize: Int): List<MarketItem> = emptyList()
    suspend fun getMarketDetail(marketId: Long): MarketItem = MarketItem()
    suspend fun publishMarket(data: Map<String, Any?>): Boolean = false
    suspend fun updateMarket(marketId: Long, data: Map<String, Any?>): Boolean = false
    suspend fun deleteMarket(marketId: Long): Boolean = false
    suspend fun getMyPublish(pageNum: Int, pageSize: Int): List<MarketItem> = emptyList()
}
