package cn.valrorio.shop.services

import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger

/**
 * 商城推广车辆服务。
 */
class ShopPopularizeCarService private constructor() {
    private val logger = Logger("ShopPopularizeCarService")

    suspend fun getPopularizeCars(req: PopularizeListRequest): PopularizeCarsData? {
        return requestPopularizeCars(
            path = "stores/get/popularize/bills?",
            params = req.toMap(),
            source = "getPopularizeCars",
        )
    }

    suspend fun searchPopularizeCars(req: PopularizeSearchRequest): PopularizeCarsData? {
        return requestPopularizeCars(
            path = "stores/search/popularize/bills?",
            params = req.toMap(),
            source = "searchPopularizeCars",
        )
    }

    /**
     * Callers get null on a non-200 code or a thrown exception.
     */
    private suspend fun requestPopularizeCars(
        path: String,
        params: Map<String, Any?>,
        source: String,
    ): PopularizeCarsData? {
        return try {
            val response = getHttpManager().post(path, params)
            // Any code other than 200 is a failure: the server message is logged and null is
            // returned.
            if (responseCode(response) != 200) {
                logger.warn("[ShopPopularizeCarService] $source failed", response["msg"])
                return null
            }
            // A 200 response without a data map, or with data that cannot be converted, yields an
            // empty PopularizeCarsData, not null; null is kept for failed requests.
            val data = mapValue(response, "data") ?: return PopularizeCarsData()
            toPopularizeCarsData(data) ?: PopularizeCarsData()
        } catch (error: Exception) {
            logger.error("[ShopPopularizeCarService] $source error", error.message)
            null
        }
    }

    companion object {
        @Volatile
        private var instance: ShopPopularizeCarService? = null

        fun getInstance(): ShopPopularizeCarService {
            // Double-checked locking: the volatile read skips the lock once an instance exists,
            // and the second check inside the lock stops two threads from both creating one.
            return instance ?: synchronized(this) {
                instance ?: ShopPopularizeCarService().also { instance = it }
            }
        }
    }
}
