/*
 * Fetches two kinds of live statistics as lists of LiveStatisticsPoint by posting the request's
 * map to one of two endpoints. Both public methods go through requestList and differ only in URL
 * and the name used in logs. The single instance is created lazily by getInstance.
 */
package cn.valrorio.shop.services

import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

class ShopPopularizeLiveStatisticsService private constructor() {
    private val logger = Logger("ShopPopularizeLiveStatisticsService")

    suspend fun getPreviewData(req: LiveStatisticsRequest): List<LiveStatisticsPoint>? {
        return requestList("douyin/getData/preview", req.toMap(), "getPreviewData")
    }

    suspend fun getCustomerData(req: LiveStatisticsRequest): List<LiveStatisticsPoint>? {
        return requestList("douyin/getData/customer", req.toMap(), "getCustomerData")
    }

    private suspend fun requestList(
        url: String,
        params: Map<String, Any?>,
        source: String,
    ): List<LiveStatisticsPoint>? {
        // A null result means either a non-200 response or a thrown exception, including one from
        // mapping the rows, so callers cannot tell these cases apart.
        return try {
            val response = httpManager.post<Map<String, Any?>>(url, params)
            if (response.responseCode() != 200) {
                logger.warn("[ShopPopularizeLiveStatisticsService] $source failed", response["msg"])
                null
            } else {
                // Each element of data is converted with toLiveStatisticsPoint, keeping the
                // server's order.
                response["data"].asMapList().map { it.toLiveStatisticsPoint() }
            }
        } catch (error: Exception) {
            logger.error("[ShopPopularizeLiveStatisticsService] $source error", error.message)
            null
        }
    }

    companion object {
        @Volatile
        private var instance: ShopPopularizeLiveStatisticsService? = null

        /**
         * The first read skips locking once the instance exists; the second check inside
         * synchronized stops two racing threads from each building one.
         */
        fun getInstance(): ShopPopularizeLiveStatisticsService =
            instance ?: synchronized(this) {
                instance ?: ShopPopularizeLiveStatisticsService().also { instance = it }
            }
    }
}
