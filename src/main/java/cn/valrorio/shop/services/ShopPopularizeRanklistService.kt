/*
 * Fetches the popularize rank list by posting the request map to the ranklist endpoint and mapping
 * each returned row into a PopularizePopularizeRanklistItem. One lazily created service instance
 * is shared through getInstance and the top-level property. A non-200 response code or a thrown
 * exception is logged and becomes null, so callers can tell failure apart from an empty list.
 */
package cn.valrorio.shop.services

import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

import org.json.JSONArray
import org.json.JSONObject

class ShopPopularizeRanklistService private constructor() {

    private val logger = Logger("ShopPopularizeRanklistService")

    suspend fun getRanklist(req: PopularizeRanklistRequest): List<PopularizeRanklistItem>? {
        return try {
            val map = httpManager.post<Map<String, Any?>>("stores/get/popularize/ranklist", req.toMap())
            if (map.responseCode() != 200) {
                logger.warn("[ShopPopularizeRanklistService] getRanklist failed", map["msg"])
                return null
            }
            // The rows may sit directly under data or one or more data levels deeper, and
            // extractRanklistRows searches down until it finds them.
            map["data"].extractRanklistRows().mapNotNull { it.toRanklistItem() }
        } catch (e: Exception) {
            logger.error("[ShopPopularizeRanklistService] getRanklist error", e.message)
            null
        }
    }

    companion object {
        /**
         * Volatile, together with the second null check inside synchronized, means that only one
         * instance is created when threads race on first access.
         */
        @Volatile
        private var instance: ShopPopularizeRanklistService? = null

        fun getInstance(): ShopPopularizeRanklistService {
            return instance ?: synchronized(this) {
                instance ?: ShopPopularizeRanklistService().also { instance = it }
            }
        }
    }
}

val shopPopularizeRanklistService: ShopPopularizeRanklistService = ShopPopularizeRanklistService.getInstance()

private fun Map<String, Any?>.toRanklistItem(): PopularizeRanklistItem {
    return PopularizeRanklistItem(
        rank = this["rank"].asInt(),
        userId = this["userId"].asLong(),
        nickname = this["nickname"].asString(),
        myPersonTime = this["myPersonTime"].asInt(),
        per = this["per"].asString()
    )
}

// Returns the first non-empty row list, descending through nested "data" objects.
private fun Any?.extractRanklistRows(): List<Map<String, Any?>> {
    // Unlike unwrapData, this recursion has no depth limit. It ends when a level has no data, and
    // then it returns that level's empty list.
    val rows = asMapList()
    if (rows.isNotEmpty()) return rows
    val nested = asMap()?.get("data") ?: return rows
    return nested.extractRanklistRows()
}
