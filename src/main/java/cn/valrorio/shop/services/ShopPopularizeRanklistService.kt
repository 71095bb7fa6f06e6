package cn.valrorio.shop.services

import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

import org.json.JSONArray
import org.json.JSONObject

class ShopPopularizeRanklistService private constructor() {

    private val logger = Logger("ShopPopularizeRanklistService")

    suspend fun getRanklist(req: PopularizeRanklistRequest): List<PopularizeRanklistItem>? {
        return try {
            val map = httpManager.post("stores/get/popularize/ranklist", req.toMap())
            // Any code other than 200, including 0 when both "code" and "status" are absent, is
            // treated as failure.
            if (map.responseCode() != 200) {
                logger.warn("[ShopPopularizeRanklistService] getRanklist failed", map["msg"])
                return null
            }
            // Rows are read from "data" whatever its nesting; any row that is not an object is
            // dropped by asMapList.
            map["data"].extractRows().mapNotNull { it.toRanklistItem() }
        } catch (e: Exception) {
            logger.error("[ShopPopularizeRanklistService] getRanklist error", e.message)
            null
        }
    }

    companion object {
        @Volatile
        private var instance: ShopPopularizeRanklistService? = null

        fun getInstance(): ShopPopularizeRanklistService {
            // Double-checked locking: the volatile read skips the lock after the first creation,
            // and the second check inside the lock stops two threads from both constructing.
            return instance ?: synchronized(this) {
                instance ?: ShopPopularizeRanklistService().also { instance = it }
            }
        }
    }
}

val shopPopularizeRanklistService: ShopPopularizeRanklistService = ShopPopularizeRanklistService.getInstance()

/**
 * Missing fields become 0 or "" rather than dropping the row.
 */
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
private fun Any?.extractRows(): List<Map<String, Any?>> {
    // An empty list at this level is not final; the search continues into a "data" member if the
    // value is an object.
    val rows = asMapList()
    if (rows.isNotEmpty()) return rows
    // Recursion has no depth limit; it ends when a level has neither rows nor a "data" member,
    // returning an empty list.
    val nested = asMap()?.get("data") ?: return rows
    return nested.extractRows()
}

private fun Map<String, Any?>.responseCode(): Int {
    return this["code"].asInt(this["status"].asInt())
}

private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> this.entries.associate { "${it.key}" to it.value }
        is JSONObject -> {
            val map = mutableMapOf<String, Any?>()
            val keys = this.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = this.opt(key)
                map[key] = if (value == JSONObject.NULL) null else value
            }
            map
        }
        else -> null
    }
}

private fun Any?.asMapList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> this.mapNotNull { it.asMap() }
        is JSONArray -> {
            val list = mutableListOf<Map<String, Any?>>()
            for (i in 0 until this.length()) {
                val item = this.opt(i).asMap()
                if (item != null) {
                    list.add(item)
                }
            }
            list
        }
        else -> emptyList()
    }
}

private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        is String -> this
        is Number, is Boolean -> this.toString()
        else -> defaultValue
    }
}

private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> this.toInt()
        is String -> this.toIntOrNull() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> this.toLong()
        is String -> this.toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}
