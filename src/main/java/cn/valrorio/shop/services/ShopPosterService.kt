/*
 * Wraps the shop's poster, share-token and QR-code HTTP endpoints as suspend calls that return
 * plain results instead of throwing. Most methods follow one path: resolve the user and store ids
 * (an explicit positive argument wins, otherwise session or storage values are used), reject
 * non-positive ids or blank input, post a map body through httpManager, and map the "data" field
 * only when responseCode() is 200. Exceptions inside a request are logged and become an empty,
 * false or null result. QR codes come from a chain of calls: getShopPosterQrcode falls back to
 * getShopPosterQrcodeByToken, which turns a share link into an image through makeQrcode. One
 * shared instance is obtained through getInstance.
 */
package cn.valrorio.shop.services

import cn.valrorio.common.models.ShopPosterCategory
import cn.valrorio.common.models.ShopPosterItem
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

/**
 * The constructor is private, so the double-checked getInstance below is the only way to get an
 * instance.
 */
class ShopPosterService private constructor() {
    private val logger = Logger("ShopPosterService")

    /**
     * Only the user id is sent, with no store id. A missing user, a non-200 code, a response
     * without a "data" key or an exception all yield the no-argument ShopTodayPostersResult; only
     * the successful branch sets success = true.
     */
    suspend fun getTodayPostersResult(): ShopTodayPostersResult {
        val userId = resolveUserId()
        if (userId <= 0) return ShopTodayPostersResult()

        return try {
            val res = httpManager.post<Map<String, Any?>>("stores/get/today/posters", mapOf("userId" to userId))
            val code = res.responseCode()
            // A 200 response without a "data" key still counts as failure. This lets callers tell
            // a failed call from a genuinely empty list by reading the success flag.
            if (code != 200 || !res.containsKey("data")) ShopTodayPostersResult()
            else ShopTodayPostersResult(
                success = true,
                list = res.listValue("data").map { it.toShopPosterItem() }
            )
        } catch (e: Exception) {
            logger.warn("[ShopPosterService] getTodayPosters error", e.message)
            ShopTodayPostersResult()
        }
    }

    /**
     * This drops the success flag, so a failed call and an empty poster list both come back as an
     * empty list.
     */
    suspend fun getTodayPosters(): List<ShopPosterItem> = getTodayPostersResult().list

    /**
     * A storeId of 0 or less means the current shop store. For example, with
     * shopService.getStoreId() returning 42, getPosters(f, s) posts storeId 42.
     */
    suspend fun getPosters(filter: String, search: String, storeId: Long = 0): List<ShopPosterCategory> {
        val (userId, resolvedStoreId) = resolveUserStore(storeId)
        if (userId <= 0 || resolvedStoreId <= 0) return emptyList()

        return try {
            val res = httpManager.post<Map<String, Any?>>("stores/get/posters", mapOf(
                "userId" to userId,
                "storeId" to resolvedStoreId,
                "filter" to filter,
                "search" to search
            ))
            val code = res.responseCode()
            // Unlike the today-posters call, there is no containsKey check here. Each category
            // receives its position in the response list, from 0 upward.
            if (code == 200) res.listValue("data").mapIndexed { i, raw -> raw.toShopPosterCategory(i) }
            else emptyList()
        } catch (e: Exception) {
            logger.warn("[ShopPosterService] getPosters error", e.message)
            emptyList()
        }
    }

    /**
     * A null result covers invalid input, a non-200 code, a non-map "data" field and exceptions,
     * so callers cannot tell these cases apart.
     */
    suspend fun getPosterStatus(id: Int, posterType: String, storeId: Long = 0): ShopPosterStatus? {
        val (userId, resolvedStoreId) = resolveUserStore(storeId)
        if (userId <= 0 || resolvedStoreId <= 0 || id <= 0 || posterType.isBlank()) return null

        return try {
            val res = httpManager.post<Map<String, Any?>>("stores/get/poster/status", mapOf(
                "userId" to userId,
                "storeId" to resolvedStoreId,
                "id" to id,
                "posterType" to posterType
            ))
            val code = res.responseCode()
            if (code != 200) null
            else {
                // This return null sits inside the try, so it ends the whole function rather than
                // only this branch.
                val data = res["data"].asMap() ?: return null
                ShopPosterStatus(
                    isFavorite = data["isFavorite"].asBoolean(),
                    isHidden = data["isHidden"].asBoolean()
                )
            }
        } catch (e: Exception) {
            logger.warn("[ShopPosterService] getPosterStatus error", e.message)
            null
        }
    }

    /**
     * It uses the same request body and response parsing as getPosterStatus but calls the preview
     * endpoint. It returns the favorite and hidden flags reported after the preview.
     */
    suspend fun previewPoster(id: Int, posterType: String, storeId: Long = 0): ShopPosterStatus? {
        val (userId, resolvedStoreId) = resolveUserStore(storeId)
        if (userId <= 0 || resolvedStoreId <= 0 || id <= 0 || posterType.isBlank()) return null

        return try {
            val res = httpManager.post<Map<String, Any?>>("stores/preview/poster", mapOf(
                "userId" to userId,
                "storeId" to resolvedStoreId,
                "id" to id,
                "posterType" to posterType
            ))
            val code = res.responseCode()
            if (code != 200) null
            else {
                val data = res["data"].asMap() ?: return null
                ShopPosterStatus(
                    isFavorite = data["isFavorite"].asBoolean(),
                    isHidden = data["isHidden"].asBoolean()
                )
            }
        } catch (e: Exception) {
            logger.warn("[ShopPosterService] previewPoster error", e.message)
            null
        }
    }

    /**
     * There are three outcomes: null for invalid input or a failed request, otherwise whatever
     * asNullableBoolean yields for the "data" field, which may itself be null.
     */
    suspend fun favoritePoster(id: Int, posterType: String, storeId: Long = 0): Boolean? {
        val (userId, resolvedStoreId) = resolveUserStore(storeId)
        if (userId <= 0 || resolvedStoreId <= 0 || id <= 0 || posterType.isBlank()) return null

        return try {
            val res = httpManager.post<Map<String, Any?>>("stores/favorite/poster", mapOf(
                "userId" to userId,
                "storeId" to resolvedStoreId,
                "id" to id,
                "posterType" to posterType
            ))
            val code = res.responseCode()
            if (code != 200) null else res["data"].asNullableBoolean()
        } catch (e: Exception) {
            logger.warn("[ShopPosterService] favoritePoster error", e.message)
            null
        }
    }

    /**
     * The deleted flag is forwarded as is. Every failure returns "". On a 200 response, the "data"
     * string is returned, or the "msg" string when "data" is blank.
     */
    suspend fun hidePoster(id: Int, posterType: String, deleted: Boolean, storeId: Long = 0): String {
        val (userId, resolvedStoreId) = resolveUserStore(storeId)
        if (userId <= 0 || resolvedStoreId <= 0 || id <= 0 || posterType.isBlank()) return ""

        return try {
            val res = httpManager.post<Map<String, Any?>>("stores/hide/poster", mapOf(
                "userId" to userId,
                "storeId" to resolvedStoreId,
                "id" to id,
                "posterType" to posterType,
                "deleted" to deleted
            ))
            val code = res.responseCode()
            if (code != 200) "" else res["data"].asString().ifBlank { res["msg"].asString() }
        } catch (e: Exception) {
            logger.warn("[ShopPosterService] hidePoster error", e.message)
            ""
        }
    }

    /**
     * Success depends only on the response code; the body is ignored.
     */
    suspend fun sharePoster(id: Int, posterType: String, storeId: Long = 0): Boolean {
        val (userId, resolvedStoreId) = resolveUserStore(storeId)
        if (userId <= 0 || resolvedStoreId <= 0 || id <= 0 || posterType.isBlank()) return false

        return try {
            val res = httpManager.post<Map<String, Any?>>("stores/share/poster", mapOf(
                "userId" to userId,
                "storeId" to resolvedStoreId,
                "id" to id,
                "posterType" to posterType
            ))
            res.responseCode() == 200
        } catch (e: Exception) {
            logger.warn("[ShopPosterService] sharePoster error", e.message)
            false
        }
    }

    /**
     * Unlike the other store calls, this one resolves no user or store and sends only the two
     * given ids.
     */
    suspend fun bindPosterId(id: Long, posterId: Int): Boolean {
        if (id <= 0 || posterId <= 0) return false

        return try {
            val res = httpManager.post<Map<String, Any?>>("stores/bind/posterId", mapOf(
                "id" to id,
                "posterId" to posterId
            ))
            res.responseCode() == 200
        } catch (e: Exception) {
            logger.warn("[ShopPosterService] bindPosterId error", e.message)
            false
        }
    }

    /**
     * The type and shareType fields are fixed constants and addCoin is always false. A
     * ShareTokenInfo is built only when the returned id is positive and the trimmed href is
     * non-blank; otherwise the result is null.
     */
    suspend fun getShareToken(shareData: Int, lang: String = "", storeId: Long = 0): ShareTokenInfo? {
        val (userId, resolvedStoreId) = resolveUserStore(storeId)
        if (userId <= 0 || resolvedStoreId <= 0 || shareData <= 0) return null

        return try {
            val res = httpManager.post<Map<String, Any?>>("other/get/share/token", mapOf(
                "userId" to userId,
                "type" to "微店",
                "typeId" to resolvedStoreId,
                "shareType" to "海报",
                "shareData" to shareData,
                "lang" to lang,
                "addCoin" to false
            ))
            val code = res.responseCode()
            if (code != 200) null
            else {
                val data = res["data"].asMap() ?: return null
                val id = data["id"].asLong()
                val href = data["href"].asString().trim()
                if (id <= 0 || href.isBlank()) null else ShareTokenInfo(id = id, href = href)
            }
        } catch (e: Exception) {
            logger.warn("[ShopPosterService] getShareToken error", e.message)
            null
        }
    }

    suspend fun userShare(type: Int): Boolean {
        val userId = resolveUserId()
        if (userId <= 0) return false

        return try {
            val res = httpManager.post<Map<String, Any?>>("other/user/share", mapOf(
                "userId" to userId,
                "type" to type
            ))
            res.responseCode() == 200
        } catch (e: Exception) {
            logger.warn("[ShopPosterService] userShare error", e.message)
            false
        }
    }

    /**
     * This is the only public method that accepts an explicit userId, which is passed on to
     * resolveUserStore. The "param invalid" path returns "" without trying the token fallback.
     */
    suspend fun getShopPosterQrcode(name: String = "微店", fuzzyPriceType: Int = 0, storeId: Long = 0, userId: Long = 0): String {
        val (resolvedUserId, resolvedStoreId) = resolveUserStore(storeId, userId)
        if (resolvedUserId <= 0 || resolvedStoreId <= 0) {
            logger.warn("[PopularizePoster] stage=get-qrcode-param invalid")
            return ""
        }

        // Any failure here falls back to a QR code built from a share-token link
        return try {
            val res = httpManager.post<Map<String, Any?>>("other/get/shareCode", mapOf(
                "userId" to resolvedUserId,
                "name" to name,
                "type" to "微店",
                "typeId" to resolvedStoreId,
                "shareType" to "海报",
                "shareData" to 0,
                "fuzzyPriceType" to fuzzyPriceType
            ))
            val code = res.responseCode()
            if (code != 200) {
                getShopPosterQrcodeByToken(resolvedUserId, resolvedStoreId)
            } else {
                val data = res["data"]
                val mapData = data.asMap()
                val qrcode1 = mapData?.get("qrcode1").asString().trim()
                // A 200 response whose "data" field lacks a non-blank "qrcode1" takes the same
                // token fallback as a non-200 code.
                if (qrcode1.isNotBlank()) qrcode1 else getShopPosterQrcodeByToken(resolvedUserId, resolvedStoreId)
            }
        } catch (e: Exception) {
            logger.error("[PopularizePoster] stage=get-qrcode-exception failed", e.message)
            // The fallback catches its own exceptions and returns "", so this method also ends
            // with "" rather than throwing when both routes fail.
            getShopPosterQrcodeByToken(resolvedUserId, resolvedStoreId)
        }
    }

    /**
     * The poster string is trimmed both for the request and for the fallback item.
     */
    suspend fun uploadPoster(poster: String, storeId: Long = 0): ShopPosterItem? {
        val (userId, resolvedStoreId) = resolveUserStore(storeId)
        if (userId <= 0 || resolvedStoreId <= 0 || poster.isBlank()) {
            logger.warn("[PopularizePoster] stage=upload-poster-param invalid")
            return null
        }

        // The fallback is built before the request so it is ready whatever shape the response
        // takes.
        val fallback = createFallbackPoster(poster)

        return try {
            val res = httpManager.post<Map<String, Any?>>("stores/upload/poster", mapOf(
                "userId" to userId,
                "storeId" to resolvedStoreId,
                "poster" to poster.trim()
            ))
            val code = res.responseCode()
            // A non-200 code returns null, not the fallback.
            if (code != 200) null
            else {
                val data = res["data"].asMap()
                val item = data?.toShopPosterItem()
                // When "data" is absent or not a map, item is null and the locally built fallback
                // is returned, so a 200 response always yields a non-null item.
                item?.withFallback(fallback) ?: fallback
            }
        } catch (e: Exception) {
            logger.error("[PopularizePoster] stage=upload-poster-exception failed", e.message)
            null
        }
    }

    /**
     * Sources are tried in order: the logged-in user, then the runtime id, then the id held in
     * storage. The stored value is returned unchecked, and callers reject it when it is 0 or less.
     */
    private fun resolveUserId(): Long {
        val userId = userService.user.userId
        if (userId > 0) return userId

        val runtimeUserId = userService.runtimeUserId
        if (runtimeUserId > 0) return runtimeUserId

        return StorageUtil.getInstance().getUserId()
    }

    /**
     * A value of 0 or less means "resolve it". For example, resolveUserStore(0, 7) gives (7,
     * shopService.getStoreId()), and resolveUserStore(5) gives (resolveUserId(), 5).
     */
    private fun resolveUserStore(storeId: Long = 0, userId: Long = 0): Pair<Long, Long> {
        val resolvedUserId = if (userId <= 0) resolveUserId() else userId
        val resolvedStoreId = if (storeId <= 0) shopService.getStoreId() else storeId
        return resolvedUserId to resolvedStoreId
    }

    /**
     * It calls the same endpoint as getShareToken but sends shareData 0 and no lang. The returned
     * href is rendered as a 240-pixel QR code, and every failure returns "".
     */
    private suspend fun getShopPosterQrcodeByToken(userId: Long, storeId: Long): String {
        return try {
            val res = httpManager.post<Map<String, Any?>>("other/get/share/token", mapOf(
                "userId" to userId,
                "type" to "微店",
                "typeId" to storeId,
                "shareType" to "海报",
                "shareData" to 0,
                "addCoin" to false
            ))
            val code = res.responseCode()
            if (code != 200) ""
            else {
                val data = res["data"]
                val mapData = data.asMap()
                val href = mapData?.get("href").asString().trim()
                if (href.isBlank()) "" else makeQrcode(href, size = 240)
            }
        } catch (e: Exception) {
            logger.error("[PopularizePoster] stage=get-qrcode-fallback-exception failed", e.message)
            ""
        }
    }

    /**
     * Blank text or a size of 0 or less returns "" without a request. The logo is always sent
     * empty.
     */
    suspend fun makeQrcode(text: String, size: Int): String {
        if (text.isBlank() || size <= 0) return ""

        return try {
            val res = httpManager.post<Map<String, Any?>>("other/make/qrcode", mapOf(
                "text" to text,
                "logo" to "",
                "size" to size
            ))
            val code = res.responseCode()
            if (code != 200) "" else res["data"].asString().trim()
        } catch (e: Exception) {
            logger.error("[PopularizePoster] stage=make-qrcode-exception failed", e.message)
            ""
        }
    }

    /**
     * The item's id is 0, which would fail the id > 0 checks in the status, favorite, hide and
     * share methods. The trimmed source string serves as both icon and url.
     */
    private fun createFallbackPoster(poster: String): ShopPosterItem {
        val src = poster.trim()
        return ShopPosterItem(
            id = 0,
            icon = src,
            url = src,
            posterType = "自定义",
            name = "自定义"
        )
    }

    companion object {
        @Volatile
        private var instance: ShopPosterService? = null

        fun getInstance(): ShopPosterService {
            return instance ?: synchronized(this) {
                instance ?: ShopPosterService().also { instance = it }
            }
        }
    }
}
