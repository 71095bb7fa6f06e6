package cn.valrorio.book.services

import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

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
            val response = httpManager.post("finance/voucher/date/get", mapOf("uid" to uid, "bsId" to bsId))
            // Both the status check and the failure path return an empty list, so callers cannot
            // tell a failed request from a day with no vouchers.
            if (response["code"].asInt(response["status"].asInt()) != 200) return emptyList()
            response.mapValue("data")?.get("dates").asStringList()
        } catch (e: Exception) {
            logger.error("[BooksetService] getVoucherDates error", e.message)
            emptyList()
        }
    }

    suspend fun getStatData(bsId: Long, date: String): BooksetStatResponse {
        val uid = userService.runtimeUserId
        // These messages are user-facing text, so they are kept in the app's display language.
        if (uid <= 0 || bsId <= 0) return BooksetStatResponse(msg = "参数错误")
        return try {
            val response = httpManager.post("finance/stat/data/get", mapOf("uid" to uid, "bsId" to bsId, "date" to date))
            val code = response["code"].asInt(response["status"].asInt())
            // When the request fails, the server's msg is still preferred, and the generic text is
            // used only when msg is missing. Missing data falls back to an empty stat object, so
            // the response is never null.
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
            val response = httpManager.post("finance/bookset/default/crt?", mapOf("uid" to uid, "name" to name))
            response["code"].asInt(response["status"].asInt()) == 200
        } catch (e: Exception) {
            logger.error("[BooksetService] createDefaultBookset error", e.message)
            false
        }
    }

    suspend fun refreshBooksetsFromRemote(userId: Long = userService.runtimeUserId): Boolean {
        if (userId <= 0) return false
        return try {
            val response = httpManager.post("finance/bookset/get", mapOf("uid" to userId))
            val code = response["code"].asInt(response["status"].asInt())
            if (code != 200) {
                logger.warn("[BooksetService] refreshBooksetsFromRemote failed status=$code")
                return false
            }

            val booksetMaps = response.mapValue("data")?.get("booksets").asMapList()
            // Order is 1-based and follows the server's list order.
            val booksets = booksetMaps.mapIndexed { index, booksetMap -> booksetMap.toBooksetEntity(userId, index + 1) }
            // The local rows are replaced before the in-memory manager is reinitialised, so
            // listeners of "bookset.reload" read the new state.
            dbManager.replaceBooksetEntities(userId, booksets)

            // Keep the current bookset only if it is still among the remote ones.
            val currentBsId = booksetManagerService.getCurrentBsId()
            // A current id of 0 or one the server no longer returns becomes 0, which leaves the
            // choice of bookset to initializeBooksets.
            val localsetId = if (booksetMaps.any { it["bsId"].asLong(0L) == currentBsId }) currentBsId else 0L
            booksetManagerService.initializeBooksets(booksetMaps, localsetId)
            // The timestamp token makes each reload event distinct.
            EventUtil.fire("bookset.reload", mapOf("token" to System.currentTimeMillis()))
            true
        } catch (e: Exception) {
            logger.error("[BooksetService] refreshBooksetsFromRemote error", e.message)
            false
        }
    }
}
