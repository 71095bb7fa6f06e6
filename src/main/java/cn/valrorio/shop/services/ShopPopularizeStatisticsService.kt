/*
 * Posts a popularize statistics request and turns the response data into statistics items,
 * returning null on a non-200 code or on any exception. One lazily built instance is shared.
 */
package cn.valrorio.shop.services

import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger

class ShopPopularizeStatisticsService private constructor() {
  private val logger = Logger("ShopPopularizeStatisticsService")

  suspend fun getPopularizeInfo(req: PopularizeStatisticsRequest): List<PopularizeStatisticsItem>? {
    return try {
      val res = getHttpManager().post<Map<String, Any?>>("stores/get/popularizeInfo", req.toMap())
      if (res.responseCode() != 200) {
        return null
      }
      res["data"].extractRows().mapNotNull { it.toStatisticsItem() }
    } catch (e: Exception) {
      logger.error("[ShopPopularizeStatisticsService] getPopularizeInfo error", e.message)
      return null
    }
  }

  companion object {
    @Volatile
    private var instance: ShopPopularizeStatisticsService? = null

    fun getInstance(): ShopPopularizeStatisticsService {
      // The second null check inside the lock stops two racing threads from each creating an
      // instance.
      return instance ?: synchronized(this) {
        instance ?: ShopPopularizeStatisticsService().also { instance = it }
      }
    }
  }
}
