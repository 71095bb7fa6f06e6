/*
 * Calls the finance endpoints for the current user's booksets: voucher dates, statistics for a
 * date, creating a default bookset, and reloading the bookset list. Each call first requires a
 * positive user id, and a positive bookset id where one is used. It then posts a map and treats a
 * code of 200 as success, reading code with status passed as its default. Exceptions are logged
 * and turned into empty or failed results. The refresh path writes the remote list to the
 * database, re-initialises the bookset manager with a current id that is still valid, and then
 * fires a reload event.
 */
package cn.valrorio.book.services

import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.core.database.entities.BooksetEntity
import org.json.JSONArray
import org.json.JSONObject

class BooksetService private constructor() {
    companion object {
        @Volatile private var instance: BooksetService? = null
        fun getInstance(): BooksetService = instance ?: synchronized(this) { instance ?: BooksetService().also { instance = it } }
    }

    private val logger = Logger("BooksetService")

    suspend fun getVoucherDates(bsId: Long): List<String> {
        val uid = userService.runtimeUserId
        if (uid <= 0 || bsId <= 0) return emptyList()
        return try {
            val response = httpManager.post<Map<String, Any?>>("finance/voucher/date/get", mapOf("uid" to uid, "bsId" to bsId))
            // Any code other than 200 gives an empty list, the same result as a thrown error.
            if (response["code"].asInt(response["status"].asInt()) != 200) return emptyList()
            // The safe call hands null to asStringList when the data map is missing.
            response.mapValue("data")?.get("dates").asStringList()
        } catch (e: Exception) {
            logger.error("[BooksetService] getVoucherDates error", e.message)
            emptyList()
        }
    }

    suspend fun getStatData(bsId: Long, date: String): BooksetStatResponse {
        val uid = userService.runtimeUserId
        // Bad ids return defaults with only a message set, so no request is made.
        if (uid <= 0 || bsId <= 0) return BooksetStatResponse(msg = "参数错误")
        return try {
            val response = httpManager.post<Map<String, Any?>>("finance/stat/data/get", mapOf("uid" to uid, "bsId" to bsId, "date" to date))
            val code = response["code"].asInt(response["status"].asInt())
            // On 200 the message defaults to empty, otherwise to a load-failed text; a missing
            // data map gives a default BooksetStatData, so data is never null.
            BooksetStatResponse(code, response["msg"].asString(if (code == 200) "" else "加载失败"), response.mapValue("data")?.toBooksetStatData() ?: BooksetStatData())
        } catch (e: Exception) {
            logger.error("[BooksetService] getStatData error", e.message)
            BooksetStatResponse(msg = "网络异常")
        }
    }

    suspend fun createDefaultBookset(name: String): Boolean {
        val uid = userService.runtimeUserId
        if (uid <= 0) return false
        return try {
            val response = httpManager.post<Map<String, Any?>>("finance/bookset/default/crt?", mapOf("uid" to uid, "name" to name))
            // Only the code decides success; the reply body is not read.
            response["code"].asInt(response["status"].asInt()) == 200
        } catch (e: Exception) {
            logger.error("[BooksetService] createDefaultBookset error", e.message)
            false
        }
    }

    /**
     * The default user id is read at call time, not when the object is created.
     */
    suspend fun refreshBooksetsFromRemote(userId: Long = userService.runtimeUserId): Boolean {
        if (userId <= 0) return false
        return try {
            val response = httpManager.post<Map<String, Any?>>("finance/bookset/get", mapOf("uid" to userId))
            val code = response["code"].asInt(response["status"].asInt())
            if (code != 200) {
                logger.warn("[BooksetService] refreshBooksetsFromRemote failed status=$code")
                return false
            }

            val booksetMaps = response.mapValue("data")?.get("booksets").asMapList()
            // Sort order follows the server's list order starting at 1, so the third bookset gets
            // sortOrder 3.
            val booksets = booksetMaps.mapIndexed { index, booksetMap -> booksetMap.toBooksetEntity(userId, index + 1) }
            // Rows for this user are replaced before the manager is re-initialised, so the stored
            // and in-memory lists come from the same reply.
            dbManager.replaceBooksetEntities(userId, booksets)

            // Keep the current bookset only if it is still among the remote ones.
            val currentBsId = booksetManagerService.getCurrentBsId()
            // Example: current id 42 with remote ids 7 and 42 keeps 42; if 42 is missing, 0 is
            // passed. Entries without bsId read as 0.
            val localsetId = if (booksetMaps.any { it["bsId"].asLong(0L) == currentBsId }) currentBsId else 0L
            booksetManagerService.initializeBooksets(booksetMaps, localsetId)
            // The timestamp gives each reload event a distinct token.
            EventUtil.fire("bookset.reload", mapOf("token" to System.currentTimeMillis()))
            true
        } catch (e: Exception) {
            logger.error("[BooksetService] refreshBooksetsFromRemote error", e.message)
            false
        }
    }
}

val booksetService: BooksetService = BooksetService.getInstance()

/**
 * Each amount is read as a string, with "0.00" passed as the default.
 */
internal fun Map<String, Any?>.toBooksetStatData(): BooksetStatData {
    return BooksetStatData(
        lrze = this["lrze"].asString("0.00"),
        xj = this["xj"].asString("0.00"),
        yhck = this["yhck"].asString("0.00"),
        ch = this["ch"].asString("0.00"),
        yszk = this["yszk"].asString("0.00"),
        yfzk = this["yfzk"].asString("0.00"),
        zyywsr = this["zyywsr"].asString("0.00"),
        xsfy = this["xsfy"].asString("0.00"),
        glfy = this["glfy"].asString("0.00")
    )
}

/**
 * Besides the selected fields, the whole map is kept as JSON text in jsonData. userId is the
 * requesting user, while uid is read from the map.
 */
internal fun Map<String, Any?>.toBooksetEntity(userId: Long, sortOrder: Int): BooksetEntity {
    return BooksetEntity(
        userId = userId,
        bsId = this["bsId"].asLong(),
        name = this["name"].asString(),
        members = this["members"].asInt(),
        uid = this["uid"].asLong(),
        role = this["role"].asString(),
        date = this["date"].asString(),
        sortOrder = sortOrder,
        jsonData = stringifyJsonValue(this)
    )
}

/**
 * A linked map keeps the key order of the JSONObject's iterator. NULL becomes null, and nested
 * objects and arrays are converted recursively.
 */
private fun toMap(json: JSONObject): Map<String, Any?> {
    val map = linkedMapOf<String, Any?>()
    val keys = json.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        map[key] = when (val value = json.opt(key)) {
            JSONObject.NULL -> null
            is JSONObject -> toMap(value)
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
    return map
}

/**
 * Converts each element by index with the same rules as toMap, so any mix of nested objects and
 * arrays is handled at any depth.
 */
private fun JSONArray.toListValue(): List<Any?> {
    val list = mutableListOf<Any?>()
    for (index in 0 until length()) {
        list += when (val value = opt(index)) {
            JSONObject.NULL -> null
            is JSONObject -> toMap(value)
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
    return list
}

/**
 * null gives an empty string. Maps and lists are wrapped in org.json types before toString, so a
 * bookset map becomes JSON object text.
 */
private fun stringifyJsonValue(value: Any?): String {
    return when (value) {
        null -> ""
        is JSONObject -> value.toString()
        is JSONArray -> value.toString()
        is Map<*, *> -> JSONObject(value).toString()
        is List<*> -> JSONArray(value).toString()
        else -> value.toString()
    }
}
