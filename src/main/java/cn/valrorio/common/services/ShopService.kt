/*
 * Keeps a user's shop list in step between HTTP endpoints, ShopEntity rows in dbManager (each
 * row's jsonData holds the full shop), the selection keys in StorageUtil, shopManagerService and
 * the shared minishopSharedState. Responses arrive as loose maps, so the tolerant readers at the
 * bottom (asString, asLong, asBoolean, asMap and others) accept numbers, strings, JSONObject,
 * JSONArray and JSON text alike. Paired to-map and from-map helpers round-trip each nested model
 * through jsonData. Local edits go through ShopLocalPatch: the patch is applied to the cached
 * shop, the whole list is saved again, and a "shop.data.reload" event tells pages to refresh. All
 * network methods except the two modify calls catch exceptions and return an empty, null or
 * fallback value.
 */
package cn.valrorio.common.services

import cn.valrorio.common.models.MinishopSharedState
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.minishopSharedState
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.database.entities.ShopEntity
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import org.json.JSONArray
import org.json.JSONObject
import cn.valrorio.common.models.AdInfo
import cn.valrorio.common.models.BusinessServiceItem
import cn.valrorio.common.models.ShopBoard
import cn.valrorio.common.models.ShopLocation
import cn.valrorio.common.models.ShopLocationInfo
import cn.valrorio.common.models.ShopLocationPoint
import cn.valrorio.common.models.ShopOwner
import cn.valrorio.common.models.ShopUinfo
import cn.valrorio.common.models.ShopVipInfo

/**
 * 店铺服务
 *
 * - 单例模式：通过 companion object
 */
class ShopService private constructor() {

    private val logger = Logger("ShopService")

    companion object {
        // @Volatile together with the second check inside synchronized in getInstance means a
        // thread that reads a non-null instance sees it fully built, and at most one ShopService
        // is ever constructed.
        @Volatile
        private var instance: ShopService? = null

        // The outer null check skips the lock once the instance exists. The inner check stops two
        // threads that both saw null from each building their own service.
        fun getInstance(): ShopService = instance ?: synchronized(this) {
            instance ?: ShopService().also { instance = it }
        }
    }

    /**
     * 获取 minishop 共享状态容器。
     * 控制器通过它访问 shop/storeId/storePortrait 等状态。
     */
    fun getMinishopState(): MinishopSharedState {
        // Returns the top-level shared object itself, not a copy, so callers read and change the
        // same fields that syncMinishopState writes.
        return minishopSharedState
    }

    /**
     * 保存商户列表到本地数据库
     */
    suspend fun saveShopItems(userId: Long, shops: List<Shop>): Boolean {
        // Non-positive ids are rejected before the database is touched. Rows are numbered by list
        // position through toShopEntities, so sortOrder starts at 1. This method does not touch
        // the current selection and fires no event.
        if (userId <= 0) return false
        return try {
            dbManager.saveShopEntities(toShopEntities(userId, shops))
            true
        } catch (e: Exception) {
            logger.error("[ShopService] saveShopItems error", e.message)
            false
        }
    }

    /**
     * 从接口获取商户列表 (是否同步需要手动处理)
     * POST `stores/get`
     * 请求参数：userId
     */
    suspend fun getStores(userId: Long): List<Shop> {
        // A code of 200, read from "code" or else "status", counts as success. Any other code and
        // any exception both give an empty list, so an empty result can mean either no stores or a
        // failed call.
        return try {
            val res = httpManager.post<Map<String, Any?>>(
                "stores/get",
                mapOf("userId" to userId)
            )
            if (responseCode(res) == 200) {
                // Entries of data that are neither maps nor JSON object text are dropped by
                // listValue before toShop sees them.
                listValue(res, "data").map(::toShop)
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            logger.error("[ShopService] getStores error", e.message)
            emptyList()
        }
    }

    /**
     * 获取商户详情
     * POST `stores/get/info`
     * 请求参数：userId、storeId
     */
    suspend fun getShopInfo(storeId: Long, userId: Long): ShopInfo? {
        // No request is made unless both ids are positive.
        if (storeId <= 0 || userId <= 0) return null
        return try {
            val res = httpManager.post<Map<String, Any?>>(
                "stores/get/info",
                mapOf("userId" to userId, "storeId" to storeId)
            )
            if (responseCode(res) == 200) {
                // A missing or non-object data field returns null from the whole method, not just
                // from the if branch.
                val rawInfo = mapValue(res, "data") ?: return null
                toShopInfo(rawInfo)
            } else {
                null
            }
        } catch (e: Exception) {
            logger.error("[ShopService] getShopInfo error", e.message)
            null
        }
    }

    /**
     * 按门店 id 拉取工商信息（与 [getShopInfo] 同一接口，轻量字段视图）。
     */
    suspend fun getShopCorpInfo(storeId: Long, userId: Long = runtimeUserId()): ShopCorpInfo? {
        // userId defaults to the runtime user, read at call time.
        if (storeId <= 0 || userId <= 0) return null
        return try {
            val res = httpManager.post<Map<String, Any?>>(
                "stores/get/info",
                mapOf("userId" to userId, "storeId" to storeId)
            )
            if (responseCode(res) != 200) return null
            val data = mapValue(res, "data") ?: return null
            // asLong gives 0 when the response has no readable storeId, and 0 passes this check,
            // so only a positive id that differs is rejected. Example: request 12 with response
            // storeId 15 logs a warning and returns null; a response with no storeId is accepted.
            val responseStoreId = asLong(data["storeId"])
            if (responseStoreId > 0 && responseStoreId != storeId) {
                logger.warn(
                    "[ShopService] ignore mismatched corp info requestStoreId=$storeId responseStoreId=$responseStoreId"
                )
                return null
            }
            // Each text field is trimmed, and null or JSON null becomes an empty string. corps
            // keeps only the non-null items of a list or JSON array.
            ShopCorpInfo(
                storeId = storeId,
                corpName = asString(data["corpName"]).trim(),
                corpLicense = asString(data["corpLicense"]).trim(),
                bindCorp = asString(data["bindCorp"]).trim(),
                corpStatus = asString(data["corpStatus"]).trim(),
                corps = asAnyList(data["corps"])
            )
        } catch (e: Exception) {
            logger.warn("[ShopService] getShopCorpInfo error", e.message)
            null
        }
    }

    /**
     * 拉取店铺详情并写回本地店铺缓存，返回当前可见的最新店铺对象。
     */
    suspend fun refreshShopCorpInfoFromRemote(shop: Shop): Shop? {
        // The owner's id on the shop is preferred; when it is 0 or less, the runtime user is used
        // instead.
        val storeId = shop.storeId.toLong()
        var userId = shop.owner.userId.toLong()
        if (userId <= 0) userId = runtimeUserId()
        if (storeId <= 0 || userId <= 0) return null
        return try {
            val res = httpManager.post<Map<String, Any?>>(
                "stores/get/info",
                mapOf("userId" to userId, "storeId" to storeId)
            )
            if (responseCode(res) != 200) return null
            val info = mapValue(res, "data") ?: return null
            // toCorpPatch compares only those of the five corp keys that the response contains
            // against the passed shop, and returns null when none differs.
            val patch = toCorpPatch(info, shop)
            if (patch != null) {
                // After the patch is written, the copy read back from the database is returned. If
                // it cannot be read back, the patch is applied in memory to the passed shop so the
                // caller still gets the new values.
                updateShopLocalCache(storeId, patch)
                getShopById(storeId) ?: applyPatch(shop, patch)
            } else {
                // When nothing changed, the cached shop is returned only if its corpName is not
                // blank. Otherwise the result is null, the same as for a failed request.
                getShopById(storeId)?.takeIf { !it.corpName.isBlank() }
            }
        } catch (e: Exception) {
            logger.warn("[ShopService] refreshShopCorpInfoFromRemote error", e.message)
            null
        }
    }

    /**
     * 刷新当前店铺直播状态，有变化时写回本地缓存。
     * POST `stores/get/shopLiving`
     */
    suspend fun refreshCurrentShopLiving(shop: Shop? = null): Shop? {
        // With no argument the current shop is resolved, which can reinitialize the selection. The
        // method returns null only when no current shop exists.
        val current = shop ?: getCurrentShop() ?: return null
        return try {
            val userId = current.owner.userId.toLong().takeIf { it > 0 } ?: runtimeUserId()
            val storeId = current.storeId.toLong()
            // From here on, invalid ids, a non-200 code, missing data and exceptions all return
            // the unchanged input rather than null.
            if (userId <= 0 || storeId <= 0) return current
            val res = httpManager.post<Map<String, Any?>>(
                "stores/get/shopLiving",
                mapOf("userId" to userId, "storeId" to storeId)
            )
            if (responseCode(res) != 200) return current
            val data = mapValue(res, "data") ?: return current
            var patch = ShopLocalPatch()
            var changed = false
            // Each flag defaults to its current value when the key is missing or unreadable, so an
            // absent key never counts as a change. Example: cached dyLive false and data dyLive
            // "1" give true, and the patch gets dyLive = true.
            val dy = asBoolean(data["dyLive"], current.dyLive)
            if (dy != current.dyLive) {
                patch = patch.copy(dyLive = dy)
                changed = true
            }
            val ks = asBoolean(data["ksLive"], current.ksLive)
            if (ks != current.ksLive) {
                patch = patch.copy(ksLive = ks)
                changed = true
            }
            val wx = asBoolean(data["wxLive"], current.wxLive)
            if (wx != current.wxLive) {
                patch = patch.copy(wxLive = wx)
                changed = true
            }
            // Only the flags that changed are put in the patch, and the cache is written only when
            // at least one did.
            if (!changed) return current
            updateShopLocalCache(storeId, patch)
            getShopById(storeId) ?: applyPatch(current, patch)
        } catch (e: Exception) {
            logger.warn("[ShopService] refreshCurrentShopLiving error", e.message)
            current
        }
    }

    /**
     * 删除本地店铺缓存
     * 仅更新本地店铺列表/当前店铺/列表视图，不额外发起网络请求。
     */
    suspend fun removeShopLocal(storeId: Long, userId: Long = runtimeUserId()): Boolean {
        if (storeId <= 0 || userId <= 0) return false
        return try {
            val allShops = getShopList()
            val filtered = allShops.filterNot { it.storeId.toLong() == storeId }
            // If no shop matched storeId, the list size is unchanged, so nothing is written and
            // the method returns false.
            if (filtered.size == allShops.size) return false

            // The remaining shops are renumbered from 1, so sortOrder stays contiguous after the
            // removal.
            dbManager.replaceShopEntities(userId, toShopEntities(userId, filtered))
            // The selection is repaired after the write. If the removed shop was current, the
            // first remaining shop becomes current; an empty list clears the selection.
            syncSelectionByShopList(filtered)
            emitMinishopRefresh()
            true
        } catch (e: Exception) {
            logger.error("[ShopService] removeShopLocal error", e.message)
            false
        }
    }

    /**
     * 从接口刷新店铺列表并替换本地缓存，同时修正当前店铺选择
     */
    suspend fun refreshShopsFromRemote(userId: Long = runtimeUserId()): Boolean {
        if (userId <= 0) return false
        return try {
            val res = httpManager.post<Map<String, Any?>>(
                "stores/get",
                mapOf("userId" to userId)
            )
            val status = responseCode(res)
            if (status != 200) {
                logger.warn("[ShopService] refreshShopsFromRemote failed status=$status")
                return false
            }
            // An empty data array is a valid result: it replaces the cache with nothing, and
            // syncSelectionByShopList then clears the selection.
            val shops = listValue(res, "data").map(::toShop)

            // The write, the selection repair and the refresh event run in this order, so
            // listeners of the event read the new list and the new selection.
            dbManager.replaceShopEntities(userId, toShopEntities(userId, shops))
            syncSelectionByShopList(shops)
            emitMinishopRefresh()
            true
        } catch (e: Exception) {
            logger.error("[ShopService] refreshShopsFromRemote error", e.message)
            false
        }
    }

    /**
     * 删除接口成功后，用响应体店铺列表同步本地缓存。
     * 若响应不含 shops/stores/list 等数组字段则不写库，返回 false。
     */
    suspend fun syncShopsByDeleteResponse(
        resultData: Any?,
        userId: Long = runtimeUserId()
    ): Boolean {
        if (userId <= 0) return false
        return try {
            // The payload may be the list itself, an object holding a shops, stores, list or rows
            // array, or such an object nested under data at any depth. matched separates "no list
            // found" from an empty list, and an empty list is still written and clears the
            // selection.
            val payloadHit = extractShopListFromPayload(resultData)
            if (!payloadHit.matched) {
                logger.warn("[ShopService] syncShopsByDeleteResponse payload has no shop list")
                return false
            }
            dbManager.replaceShopEntities(userId, toShopEntities(userId, payloadHit.shops))
            syncSelectionByShopList(payloadHit.shops)
            emitMinishopRefresh()
            true
        } catch (e: Exception) {
            logger.error("[ShopService] syncShopsByDeleteResponse error", e.message)
            false
        }
    }

    /**
     * 获取当前的 storeId
     * 优先读取本地存储 key: currentShopId，否则回退 shopManagerService.getCurrentShopId()
     */
    fun getStoreId(): Long {
        // The 0L default covers an unset key, and asLong also accepts a stored string. A value of
        // 0 or less falls through to the manager's id.
        val localStoreId = asLong(StorageUtil.getInstance().getSync("currentShopId", 0L))
        if (localStoreId > 0) return localStoreId
        return shopManagerService.getCurrentShopId()
    }

    /**
     * 设置商户评分
     * POST `stores/setShopScore`
     * 请求参数：userId、storeId，以及可选 type
     */
    suspend fun setShopScore(userId: Long, storeId: Long, type: Int = 0) {
        // Non-positive ids return without a request. The response is ignored and exceptions are
        // only logged, so the caller learns nothing about the outcome.
        if (userId <= 0 || storeId <= 0) return

        try {
            httpManager.post(
                "stores/setShopScore",
                mapOf(
                    "userId" to userId,
                    "storeId" to storeId,
                    "type" to type
                )
            )
        } catch (e: Exception) {
            logger.warn("[ShopService] setShopScore error", e.message)
        }
    }

    /**
     * 获取商户评分，失败回退为 0.0
     * POST `stores/getScore`
     * 请求参数：userId、storeId
     */
    suspend fun getShopScore(userId: Long, storeId: Long): Double {
        // 0.0 stands both for "no score" and for a real zero; getShopScoreOrNull tells the two
        // apart.
        return getShopScoreOrNull(userId, storeId) ?: 0.0
    }

    /**
     * Returns null for invalid ids, a non-200 code, an exception, or data in which no finite
     * number can be found. Otherwise it returns the first score extractShopScoreOrNull finds.
     */
    suspend fun getShopScoreOrNull(userId: Long, storeId: Long): Double? {
        if (userId <= 0 || storeId <= 0) return null

        return try {
            val res = httpManager.post<Map<String, Any?>>(
                "stores/getScore",
                mapOf(
                    "userId" to userId,
                    "storeId" to storeId
                )
            )
            if (responseCode(res) == 200) {
                // data is passed on raw rather than through mapValue, because the score may be a
                // bare number, a string or an array.
                val dataValue = res["data"]
                extractShopScoreOrNull(dataValue)
            } else {
                null
            }
        } catch (e: Exception) {
            logger.warn("[ShopService] getShopScore error", e.message)
            null
        }
    }

    /**
     * 按本地店铺列表初始化当前店铺选择：优先上次选中的店铺，否则选首店。
     */
    suspend fun initializeSelection(): InitShopSelectionResult {
        val userId = runtimeUserId()
        // With no user, the selection is reset to id 0 and index 0; lastShopId is left unchanged
        // on this path.
        if (userId <= 0) {
            setCurrentShopSelection(0L, 0)
            return InitShopSelectionResult()
        }

        // Only this user's rows are kept. The index found below is a position in this filtered
        // entity list, and that position is what gets stored as currentShopIndex.
        val shopEntities = dbManager.listShopEntities().filter { it.userId == userId }
        if (shopEntities.isEmpty()) {
            setCurrentShopSelection(0L, 0)
            StorageUtil.getInstance().put("lastShopId", 0L)
            return InitShopSelectionResult()
        }

        // asLong turns anything unreadable into 0, and no store has id 0, so that case falls back
        // to the first shop.
        val serverShopId = asLong(StorageUtil.getInstance().get("lastShopId", 0L))
        // A remembered id that is not in the list falls back to index 0. Example: stores [5, 9]
        // with lastShopId 9 give index 1; with lastShopId 7 they give index 0 and store 5.
        val index = shopEntities.indexOfFirst { it.storeId == serverShopId }.let { idx ->
            if (idx < 0) 0 else idx
        }
        val targetShopId = shopEntities[index].storeId
        setCurrentShopSelection(targetShopId, index)
        // lastShopId is rewritten, so a stale remembered id is replaced by the id actually chosen.
        StorageUtil.getInstance().put("lastShopId", targetShopId)
        return InitShopSelectionResult(currentShopId = targetShopId, currentShopIndex = index)
    }

    /**
     * 获取当前用户的全部店铺实体
     */
    suspend fun getShopEntities(): List<ShopEntity> {
        val userId = runtimeUserId()
        if (userId <= 0) return emptyList()
        // Rows from listShopEntities are filtered by userId, so only the runtime user's shops come
        // back; with no user the list is empty.
        return dbManager.listShopEntities().filter { it.userId == userId }
    }

    /**
     * 获取店铺共享 model 列表
     */
    suspend fun getShopList(): List<Shop> {
        // Rows with blank or unparsable jsonData are dropped, so this list can be shorter than
        // getShopEntities and positions in the two lists can differ.
        return getShopEntities().mapNotNull(::parseShopEntity)
    }

    /**
     * 获取指定店铺共享 model；若为当前店铺则同步 minishop 状态
     */
    suspend fun getShopById(storeId: Long): Shop? {
        // A lookup of the current id also rewrites minishopSharedState, so reading can change
        // shared state. If the current id has no row, or its row cannot be parsed, the shared
        // shop, name and portrait are cleared.
        val target = getShopEntities().firstOrNull { it.storeId == storeId } ?: run {
            if (storeId == getStoreId()) {
                syncMinishopState(storeId, null)
            }
            return null
        }

        parseShopEntity(target)?.let { shop ->
            if (storeId == getStoreId()) {
                syncMinishopState(storeId, shop)
            }
            return shop
        }

        // Reached only when the row exists but its JSON could not be turned into a Shop.
        logger.warn("[ShopService] getShopById parse error")
        if (storeId == getStoreId()) {
            syncMinishopState(storeId, null)
        }
        return null
    }

    /**
     * 获取指定店铺 model，默认取当前 shopId。
     */
    suspend fun getShop(storeId: Long = getStoreId()): Shop? {
        // The default argument calls getStoreId at call time. An id of 0 or less returns null
        // without touching the database.
        if (storeId <= 0) return null
        return getShopById(storeId)
    }

    /**
     * 更新本地店铺头像
     */
    suspend fun updateShopPortrait(storeId: Long, portrait: String): Boolean {
        // An empty portrait is rejected; a portrait of only spaces is not.
        if (storeId <= 0 || portrait.isEmpty()) return false
        return updateShopLocalCache(
            storeId = storeId,
            patch = ShopLocalPatch(storePortrait = portrait)
        )
    }

    /**
     * 将补丁应用到本地缓存中的指定店铺并落库。
     */
    suspend fun updateShopLocalCache(
        storeId: Long,
        patch: ShopLocalPatch,
        emitEvent: Boolean = true
    ): Boolean {
        if (storeId <= 0) return false
        return try {
            val userId = runtimeUserId()
            if (userId <= 0) return false

            // The whole parsed list is loaded, one item is replaced and the whole list is saved,
            // so every row's sortOrder is rewritten from its position.
            val list = getShopList().toMutableList()
            var matchedIndex = -1
            var matchedShop: Shop? = null
            // The first shop with this id is patched; any later duplicate is left as it was.
            for (i in list.indices) {
                val item = list[i]
                if (item.storeId.toLong() != storeId) continue
                matchedIndex = i
                matchedShop = item
                break
            }
            // A store missing from the parsed list, including one whose JSON failed to parse,
            // returns false and nothing is written.
            if (matchedIndex < 0 || matchedShop == null) return false

            val patched = applyPatch(matchedShop, patch)
            list[matchedIndex] = patched
            dbManager.saveShopEntities(toShopEntities(userId, list))
            // The manager receives the patched list together with the current id, keeping its copy
            // in step with the database.
            shopManagerService.initializeShopsFromModels(list, getStoreId())

            // Shared state and events are touched only when the patched shop is the current one.
            // With emitEvent true, two "shop.data.reload" events fire: first shop_refresh with a
            // new token, then shop_local_cache carrying that same token.
            if (getStoreId() == storeId) {
                syncMinishopState(
                    storeId = storeId,
                    shop = patched,
                    emitRefresh = emitEvent
                )
                if (emitEvent) {
                    emitMinishopDataChanged(storeId)
                }
            }
            true
        } catch (e: Exception) {
            logger.error("[ShopService] updateShopLocalCache error", e.message)
            false
        }
    }

    /**
     * 获取当前店铺 model，当前选择失效时重新初始化选择
     */
    suspend fun getCurrentShop(): Shop? {
        // A stored id whose shop is gone or unreadable falls through to initializeSelection, which
        // picks the remembered shop or the first one and rewrites storage.
        val currentShopId = getStoreId()
        if (currentShopId > 0) {
            val shop = getShopById(currentShopId)
            if (shop != null) return shop
        }

        val selection = initializeSelection()
        if (selection.currentShopId <= 0) {
            // When the user has no shops, shared state is cleared to id 0 before null is returned.
            syncMinishopState(0L, null)
            return null
        }
        return getShopById(selection.currentShopId)
    }

    /**
     * 重新拉取当前门店权限，仅同步 sharePrize/storeRole/showSyncStatus 字段。
     * 返回值始终是“最新有效的 Shop 快照”：
     * - 远端刷新成功：返回最新数据库快照
     * - 远端刷新失败：回退当前内存快照
     * - 当前门店不存在：返回 null
     */
    suspend fun refreshCurrentShopSharePrize(): Shop? {
        // getCurrentShop can reinitialize the selection. Without a current shop, null is returned
        // before any request is made.
        val current = getCurrentShop() ?: return null
        val userId = runtimeUserId()
        if (userId <= 0) return current

        return try {
            val res = httpManager.post<Map<String, Any?>>(
                "stores/get/permission",
                mapOf("userId" to userId, "storeId" to current.storeId)
            )
            if (responseCode(res) != 200) return current
            // extractPermissionRow accepts the row directly or one level down under data.
            val permission = extractPermissionRow(res["data"]) ?: return current
            var patch = ShopLocalPatch()
            var changed = false
            val nextSharePrize = asBoolean(permission["sharePrize"], current.sharePrize)
            if (nextSharePrize != current.sharePrize) {
                patch = patch.copy(sharePrize = nextSharePrize)
                changed = true
            }
            // An empty role from the server is ignored, so this refresh never clears the cached
            // role.
            val nextRole = asString(permission["storeRole"])
            if (nextRole.isNotEmpty() && nextRole != current.storeRole) {
                patch = patch.copy(storeRole = nextRole)
                changed = true
            }
            val nextShowSyncStatus = asBoolean(permission["showSyncStatus"], current.showSyncStatus)
            if (nextShowSyncStatus != current.showSyncStatus) {
                patch = patch.copy(showSyncStatus = nextShowSyncStatus)
                changed = true
            }
            if (!changed) return current
            // The boolean result of the update is not checked. The database copy is read back, and
            // if that fails the old snapshot is returned, not the patched one.
            updateShopLocalCache(current.storeId.toLong(), patch)
            getShopById(current.storeId.toLong()) ?: current
        } catch (e: Exception) {
            logger.warn("[ShopService] refreshCurrentShopSharePrize error", e.message)
            current
        }
    }

    /**
     * 选择店铺并更新当前店铺状态
     */
    suspend fun selectShop(storeId: Long): Boolean {
        val entities = getShopEntities()
        val index = entities.indexOfFirst { it.storeId == storeId }
        // Only stores in this user's entity list can be selected. index is a position among the
        // raw entities, including any that later fail to parse.
        if (index < 0) return false

        // Storage, lastShopId and shared state are updated first. emitRefresh makes
        // syncMinishopState fire a shop_refresh event that already carries the new id.
        setCurrentShopSelection(storeId, index)
        StorageUtil.getInstance().put("lastShopId", storeId)
        val selectedEntity = entities[index]
        syncMinishopState(storeId, parseShopEntity(selectedEntity), emitRefresh = true)

        // Unparsable entities are dropped before the manager is reinitialized with the new current
        // id.
        val shops = entities.mapNotNull(::parseShopEntity)
        shopManagerService.initializeShopsFromModels(shops, storeId)
        // 远程同步失败不影响本地切换成功。
        val userId = runtimeUserId()
        if (userId > 0) {
            // syncSelectedStoreRemote catches and logs its own exceptions, so this call cannot
            // make selectShop fail.
            syncSelectedStoreRemote(userId, storeId)
        }
        return true
    }

    /**
     * 获取店铺 board 信息
     * POST `stores/get/board`
     * 请求参数：storeId
     */
    suspend fun getBoard(storeId: Long = getStoreId()): ShopBoardInfo {
        // Only storeId is sent, without a userId. An invalid id, a non-200 code, missing data and
        // exceptions all give a default-constructed ShopBoardInfo.
        if (storeId <= 0) return ShopBoardInfo()
        return try {
            val res = httpManager.post<Map<String, Any?>>("stores/get/board", mapOf("storeId" to storeId))
            if (responseCode(res) == 200) {
                // toShopBoardInfo fills a missing status with "关闭".
                mapValue(res, "data")?.let(::toShopBoardInfo) ?: ShopBoardInfo()
            } else {
                ShopBoardInfo()
            }
        } catch (_: Exception) {
            ShopBoardInfo()
        }
    }

    /**
     * 判断当前用户是否有 board 权限
     * 店铺角色为管理员/管理者时直接通过；否则 POST `stores/get/contacts`，
     * 请求参数：userId、storeId；data.contacts 中当前用户 isBoard=true 即通过。
     */
    suspend fun getBoardAuth(storeId: Long = getStoreId()): Boolean {
        if (storeId <= 0) return false
        // The shop comes from the local cache, which also syncs shared state when it is the
        // current shop. Either of the two role names grants access without a request; a shop
        // missing from the cache falls through to the remote check.
        val currentShop = getShopById(storeId)
        if (currentShop?.storeRole == "管理员" || currentShop?.storeRole == "管理者") return true
        val userId = runtimeUserId()
        if (userId <= 0) return false
        return try {
            val res = httpManager.post<Map<String, Any?>>(
                "stores/get/contacts",
                mapOf("userId" to userId, "storeId" to storeId)
            )
            if (responseCode(res) != 200) return false
            val contacts = mapValue(res, "data")?.let { listValue(it, "contacts") }.orEmpty()
            // userId is compared after asLong and isBoard after asBoolean, so "123" and 123 match
            // alike, and "1", 1 and true all count as true.
            contacts.any { asLong(it["userId"]) == userId && asBoolean(it["isBoard"]) }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * 拉取店铺的业务员列表
     * POST `stores/get/business/salesman`
     * 请求参数：userId、storeId；从 data.contacts 读取。
     */
    suspend fun getBusinessSalesman(storeId: Long = getStoreId()): List<ShopBusinessContact> {
        if (storeId <= 0) return emptyList()
        val userId = runtimeUserId()
        if (userId <= 0) return emptyList()
        return try {
            val res = httpManager.post<Map<String, Any?>>(
                "stores/get/business/salesman",
                mapOf("userId" to userId, "storeId" to storeId)
            )
            if (responseCode(res) != 200) {
                emptyList()
            } else {
                // pickBusinessContacts reads data.contacts. Data that is not an object, or that
                // has no contacts array, gives an empty list.
                pickBusinessContacts(res["data"]).map(::toShopBusinessContact)
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * 更改业务员展示状态
     * POST `stores/modify/businessShow/status`
     * 请求参数：userId、storeId；响应原样返回。
     */
    suspend fun modifyBusinessShowStatus(userId: Long, storeId: Long): Map<String, Any?> {
        // Nothing checks the ids or catches exceptions here: request errors reach the caller, and
        // the raw response map is returned as it is.
        return httpManager.post(
            "stores/modify/businessShow/status",
            mapOf("userId" to userId, "storeId" to storeId)
        )
    }

    /**
     * 更改业务员在线状态
     * POST `stores/modify/businessOff/status`
     * 请求参数：userId、storeId；响应原样返回。
     */
    suspend fun modifyBusinessOffStatus(userId: Long, storeId: Long): Map<String, Any?> {
        return httpManager.post(
            "stores/modify/businessOff/status",
            mapOf("userId" to userId, "storeId" to storeId)
        )
    }

    /**
     * 获取商圈下绑定的店铺
     * POST `market/get/shops?`
     * 注意：参数名为 marketId，默认传入当前 storeId。
     */
    suspend fun getMarketShops(marketId: Long = getStoreId()): List<MarketShopItem> {
        // The id is posted under the key marketId, and the path string passed to httpManager ends
        // with "?".
        if (marketId <= 0) return emptyList()
        val userId = runtimeUserId()
        if (userId <= 0) return emptyList()
        return try {
            val res = httpManager.post<Map<String, Any?>>(
                "market/get/shops?",
                mapOf("userId" to userId, "marketId" to marketId)
            )
            if (responseCode(res) == 200) {
                // toMarketShopItem tries several key spellings and nested containers for each
                // field.
                listValue(res, "data").map(::toMarketShopItem)
            } else {
                emptyList()
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * 校验店铺 VIP 状态：已过期时提示用户并返回 false，
     * 店主本人额外查询 VIP 状态；其余情况返回 true。
     */
    suspend fun verifyVIP(storeId: Long = getStoreId()): Boolean {
        // Any doubt resolves to true: no user, no store id, no cached shop or an exception all let
        // the caller go on.
        return try {
            val userId = runtimeUserId()
            if (userId <= 0 || storeId <= 0) return true
            val shop = getShopById(storeId) ?: return true

            val shopVipStatus = shop.vipStatus
            val vipSource = shop.vip
            val vipStatus = vipSource?.status.orEmpty()
            val ownerUserId = shop.owner.userId.toLong()

            // Blocking needs shop.vipStatus equal to "已过期" and vip.status not equal to "未开通". A
            // null vip gives an empty status, which is not "未开通". Example: vipStatus "已过期" with
            // vip null goes on to the checks below.
            if (vipStatus == "未开通" || shopVipStatus != "已过期") {
                return true
            }
            // A user who is not the owner only sees a modal and gets false; no request is made.
            if (ownerUserId != userId) {
                Uni.showModal(
                    content = "尊敬的用户您好！您在此账本/店铺内的使用权限已经受到限制，请联系此账本/店铺的创建人/管理员处理；如有其他疑问可联系客服咨询，车商记助您高效办公提高综合竞争力！",
                    showCancel = false,
                    confirmText = "确定"
                )
                return false
            }

            // For the owner the result is false whatever this check returns. The check only
            // decides whether a second modal appears, which happens when data reads as false. A
            // failed check is logged and still ends in false.
            try {
                val checkRes = httpManager.post<Map<String, Any?>>(
                    "user/check/vipStatus",
                    mapOf("userId" to userId)
                )
                if (responseCode(checkRes) == 200 && !asBoolean(checkRes["data"])) {
                    Uni.showModal(
                        content = "尊敬的用户您好！您的账本/店铺成员总人数已经超限，您的VIP已经过期！并已影响账本/店铺内其他成员的正常使用！请购买VIP之后再操作，或删除账本/店铺成员之后即可正常使用免费版；如有其他疑问可联系客服咨询，车商记助您高效办公提高综合竞争力！",
                        showCancel = false,
                        confirmText = "确定"
                    )
                }
            } catch (e: Exception) {
                logger.error("[ShopService] verifyVIP check owner vipStatus error", e.message)
            }

            false
        } catch (e: Exception) {
            logger.error("[ShopService] verifyVIP error", e.message)
            true
        }
    }

    /**
     * 获取 runtime 中的 userId。
     */
    private fun runtimeUserId(): Long {
        // Read on every call, so each method sees the current value; every method here treats 0 or
        // less as no user and returns early.
        return userService.runtimeUserId
    }

    /**
     * 通知页面刷新店铺数据。
     */
    private fun emitMinishopRefresh() {
        // The token is the current time in milliseconds, so each refresh carries a new value that
        // listeners can compare. It is stored before the event fires, so readers of
        // minishopSharedState see the same token.
        minishopSharedState.refreshToken = System.currentTimeMillis()
        EventUtil.fire(
            "shop.data.reload",
            mapOf(
                "token" to minishopSharedState.refreshToken,
                "source" to "shop_refresh",
                "storeId" to getStoreId()
            )
        )
    }

    /**
     * 本地缓存补丁已落地，通知页面按需刷新。
     */
    private fun emitMinishopDataChanged(storeId: Long) {
        // Unlike emitMinishopRefresh, this keeps the existing token and names the patched store
        // instead of reading getStoreId.
        EventUtil.fire(
            "shop.data.reload",
            mapOf(
                "token" to minishopSharedState.refreshToken,
                "source" to "shop_local_cache",
                "storeId" to storeId
            )
        )
    }

    /**
     * 同步 minishop 共享状态
     */
    private fun syncMinishopState(storeId: Long, shop: Shop?, emitRefresh: Boolean = false) {
        // A null shop clears name and portrait to empty strings. currentShopId is written even
        // when it is 0.
        minishopSharedState.currentShopId = storeId
        minishopSharedState.shop = shop
        minishopSharedState.storePortrait = shop?.storePortrait ?: ""
        minishopSharedState.storeName = shop?.storeName ?: ""
        if (emitRefresh) {
            emitMinishopRefresh()
        }
    }

    /**
     * 根据最新店铺列表修正当前店铺选择
     */
    private suspend fun syncSelectionByShopList(shops: List<Shop>) {
        // An empty list resets every place the selection lives: both storage keys, lastShopId,
        // shared state and the manager.
        if (shops.isEmpty()) {
            setCurrentShopSelection(0L, 0)
            StorageUtil.getInstance().put("lastShopId", 0L)
            syncMinishopState(0L, null)
            shopManagerService.initializeShopsFromModels(emptyList(), 0L)
            return
        }

        val currentStoreId = getStoreId()
        // The current shop is kept if it is still in the list; otherwise the first shop is chosen.
        // Example: current 9 with list [4, 9] gives index 1; current 7 gives index 0 and store 4.
        // No event fires here; the callers emit one afterwards.
        val currentIndex = shops.indexOfFirst { it.storeId.toLong() == currentStoreId }.let { idx ->
            if (idx < 0) 0 else idx
        }
        val targetShop = shops[currentIndex]
        val targetStoreId = targetShop.storeId.toLong()
        setCurrentShopSelection(targetStoreId, currentIndex)
        StorageUtil.getInstance().put("lastShopId", targetStoreId)
        syncMinishopState(targetStoreId, targetShop)
        shopManagerService.initializeShopsFromModels(shops, targetStoreId)
    }

    /**
     * 持久化当前店铺索引
     */
    private fun setCurrentShopSelection(storeId: Long, index: Int) {
        val storage = StorageUtil.getInstance()
        // Storage and the manager get the same id, so getStoreId, which reads storage first,
        // agrees with the manager.
        storage.put("currentShopId", storeId)
        storage.put("currentShopIndex", index)
        shopManagerService.currentShopId = storeId
    }

    /**
     * 同步远程店铺选择
     */
    private suspend fun syncSelectedStoreRemote(userId: Long, storeId: Long) {
        // Exceptions and non-200 codes are only logged; the caller gets no result.
        try {
            val remoteRes = httpManager.post<Map<String, Any?>>(
                "user/select/store",
                mapOf(
                    "userId" to userId,
                    "storeId" to storeId
                )
            )
            if (responseCode(remoteRes) != 200) {
                logger.warn("[ShopService] selectShop sync remote status not ok")
            }
        } catch (e: Exception) {
            logger.warn("[ShopService] selectShop sync remote failed", e.message)
        }
    }

    /**
     * sortOrder is the 1-based position in the list, so list order is what gets stored.
     */
    private fun toShopEntities(userId: Long, shops: List<Shop>): List<ShopEntity> {
        return shops.mapIndexed { index, shop ->
            toShopEntity(shop, userId, index + 1)
        }
    }

    private fun parseShopEntity(entity: ShopEntity): Shop? {
        // Blank jsonData gives null, and callers using mapNotNull skip such rows.
        if (entity.jsonData.isBlank()) return null
        return try {
            val rawMap = toMap(JSONObject(entity.jsonData)).toMutableMap()
            // A real boolean sharePrize in the JSON wins. Anything else, such as "1" or a missing
            // key, is replaced by the entity's 1/0 column turned into a boolean.
            if (rawMap["sharePrize"] !is Boolean) {
                rawMap["sharePrize"] = entity.sharePrize == 1
            }
            toShop(rawMap)
        } catch (e: Exception) {
            logger.warn("[ShopService] parse shop json error", e.message)
            null
        }
    }

    private fun extractShopListFromPayload(value: Any?): ParsedShopListResult {
        // A list, or JSON array text, matches even when it is empty or holds no objects, giving
        // matched = true with no shops.
        val directList = asMapListOrNull(value)
        if (directList != null) {
            return ParsedShopListResult(matched = true, shops = directList.map(::toShop))
        }
        val objectValue = asMap(value) ?: return ParsedShopListResult(matched = false, shops = emptyList())
        // Keys are tried in this order, and the first one that holds a list wins, even an empty
        // list.
        val keys = listOf("shops", "stores", "list", "rows")
        for (key in keys) {
            val list = asMapListOrNull(objectValue[key])
            if (list != null) {
                return ParsedShopListResult(matched = true, shops = list.map(::toShop))
            }
        }
        // Recursion goes down only through data and stops at a level that is neither a list nor an
        // object or that has no data key.
        if (objectValue.containsKey("data")) {
            val nested = extractShopListFromPayload(objectValue["data"])
            if (nested.matched) return nested
        }
        return ParsedShopListResult(matched = false, shops = emptyList())
    }

    /**
     * 兼容 stores/getScore 常见返回格式提取评分：
     * 1) number / string
     * 2) { score: ... } / { total: ... } / { value: ... }，以及 data/result/info 嵌套
     * 3) 数组中的第一个可解析数字
     */
    internal fun extractShopScoreOrNull(value: Any?): Double? {
        // Numbers and numeric strings are taken first. Text that starts like JSON falls through,
        // so it can be parsed as an object or array below.
        asScoreDoubleOrNull(value)?.let { return it }

        val objectValue = asMap(value)
        if (objectValue != null) {
            // Score keys are tried before the data, result and info wrappers, each recursively, so
            // { data: { score: "4.5" } } gives 4.5. An object with none of these keys gives null
            // without trying any other key.
            val direct = listOf("score", "total", "value", "shopScore", "storeScore")
            for (key in direct) {
                if (objectValue.containsKey(key)) {
                    extractShopScoreOrNull(objectValue[key])?.let { return it }
                }
            }
            val nestedRoots = listOf("data", "result", "info")
            for (key in nestedRoots) {
                if (objectValue.containsKey(key)) {
                    extractShopScoreOrNull(objectValue[key])?.let { return it }
                }
            }
            return null
        }

        // A list, a JSONArray or JSON array text is scanned in order, and the first item that
        // yields a score wins. Example: [null, "n/a", 3] gives 3.0.
        val listValue = when {
            value is List<*> -> value
            value is JSONArray -> (0 until value.length()).map { index -> value.opt(index) }
            value is String -> {
                val arr = runCatching { JSONArray(value) }.getOrNull()
                if (arr != null) (0 until arr.length()).map { index -> arr.opt(index) } else emptyList()
            }
            else -> emptyList()
        }
        for (item in listValue) {
            extractShopScoreOrNull(item)?.let { return it }
        }
        return null
    }

    private fun extractPermissionRow(value: Any?): Map<String, Any?>? {
        // A top-level object holding sharePrize or storeRole is the row itself. Otherwise data is
        // tried, and if data is not an object the top-level map is returned, so any object yields
        // a non-null row.
        val direct = asMap(value) ?: return null
        if (direct.containsKey("sharePrize") || direct.containsKey("storeRole")) return direct
        return asMap(direct["data"]) ?: direct
    }

    private fun pickBusinessContacts(value: Any?): List<Map<String, Any?>> {
        val valueMap = asMap(value)
        if (valueMap != null) {
            listValue(valueMap, "contacts")?.let { return it }
        }
        return emptyList()
    }
}

val shopService: ShopService = ShopService.getInstance()
@JvmName("getShopServiceCall") fun getShopService() = shopService

// Nested objects searched when a market shop field is missing at the top level.
private val marketShopContainerKeys = listOf("shop", "store", "marketShop", "market_shop", "info")

/**
 * A null patch field keeps the shop's value, so a patch can never set a field to null. Fields not
 * listed here, such as vip, storeNumber and board, are never changed by a patch.
 */
internal fun Shop.applyPatch(patch: ShopLocalPatch): Shop =
    copy(
        uinfo = patch.uinfo ?: uinfo,
        storePortrait = patch.storePortrait ?: storePortrait,
        showSyncStatus = patch.showSyncStatus ?: showSyncStatus,
        wxLive = patch.wxLive ?: wxLive,
        corps = patch.corps ?: corps,
        storeRole = patch.storeRole ?: storeRole,
        storeBg = patch.storeBg ?: storeBg,
        marketPhone = patch.marketPhone ?: marketPhone,
        showXdj = patch.showXdj ?: showXdj,
        stockCount = patch.stockCount ?: stockCount,
        applyAgency = patch.applyAgency ?: applyAgency,
        businessTime = patch.businessTime ?: businessTime,
        showSoldCount = patch.showSoldCount ?: showSoldCount,
        dyLive = patch.dyLive ?: dyLive,
        contactCount = patch.contactCount ?: contactCount,
        storeLocation = patch.storeLocation ?: storeLocation,
        corpLicense = patch.corpLicense ?: corpLicense,
        shopImg = patch.shopImg ?: shopImg,
        storeName = patch.storeName ?: storeName,
        showShop = patch.showShop ?: showShop,
        owner = patch.owner ?: owner,
        businessService = patch.businessService ?: businessService,
        corpName = patch.corpName ?: corpName,
        sharePrize = patch.sharePrize ?: sharePrize,
        companyIntro = patch.companyIntro ?: companyIntro,
        bindCorp = patch.bindCorp ?: bindCorp,
        corpStatus = patch.corpStatus ?: corpStatus,
        ksLive = patch.ksLive ?: ksLive,
        contacts = patch.contacts ?: contacts,
        switchLang = patch.switchLang ?: switchLang,
        exchangeRate = patch.exchangeRate ?: exchangeRate,
        rateAccuracy = patch.rateAccuracy ?: rateAccuracy,
        customsCharges = patch.customsCharges ?: customsCharges,
        chargesType = patch.chargesType ?: chargesType
    )

/**
 * Only keys present in the response are compared, and the values are not trimmed. A present key
 * holding null becomes "" through asString, which counts as a change. Example: corpName null
 * against a cached "X" gives a patch with corpName "".
 */
internal fun Map<String, Any?>.toCorpPatch(target: Shop): ShopLocalPatch? {
    var patch = ShopLocalPatch()
    var changed = false

    if (containsKey("corpName")) {
        val value = asString(this["corpName"])
        if (value != target.corpName) {
            patch = patch.copy(corpName = value)
            changed = true
        }
    }
    if (containsKey("bindCorp")) {
        val value = asString(this["bindCorp"])
        if (value != target.bindCorp) {
            patch = patch.copy(bindCorp = value)
            changed = true
        }
    }
    if (containsKey("corpLicense")) {
        val value = asString(this["corpLicense"])
        if (value != target.corpLicense) {
            patch = patch.copy(corpLicense = value)
            changed = true
        }
    }
    if (containsKey("corpStatus")) {
        val value = asString(this["corpStatus"])
        if (value != target.corpStatus) {
            patch = patch.copy(corpStatus = value)
            changed = true
        }
    }
    if (containsKey("corps")) {
        // corps is compared by list equality after nulls have been dropped.
        val value = this["corps"].asAnyList()
        if (value != target.corps) {
            patch = patch.copy(corps = value)
            changed = true
        }
    }

    // null signals that nothing differs, which callers use to skip the cache write.
    return if (changed) patch else null
}

/**
 * sharePrize is stored as 1 or 0. The full shop also goes into jsonData, so it can be rebuilt
 * through toShop after the JSON text is parsed back into a map.
 */
internal fun Shop.toShopEntity(userId: Long, sortOrder: Int): ShopEntity = ShopEntity(
    userId = userId,
    storeId = storeId.toLong(),
    storeName = storeName,
    storeNumber = storeNumber,
    contactCount = contactCount,
    stockCount = stockCount,
    vipStatus = vipStatus,
    sharePrize = if (sharePrize) 1 else 0,
    sortOrder = sortOrder,
    jsonData = toJsonString()
)

/**
 * Nested models go through their toMap helpers and lists are wrapped in JSONArray. parseShopEntity
 * then reads this text back through JSONObject.toMap and normalizeJsonValue into maps and lists
 * for toShop.
 */
private fun Shop.toJsonString(): String {
    val json = JSONObject(
        mapOf(
            "uinfo" to uinfo.toMap(),
            "storeNumber" to storeNumber,
            "ranklist" to ranklist,
            "carDelete" to carDelete,
            "customPricetag" to customPricetag,
            "hideDj" to hideDj,
            "businessOff" to businessOff,
            "carAddOwner" to carAddOwner,
            "storePortrait" to storePortrait,
            "vip" to vip?.toMap(),
            "showSyncStatus" to showSyncStatus,
            "wxLive" to wxLive,
            "corps" to JSONArray(corps),
            "storeRole" to storeRole,
            "market" to market,
            "marketShop" to marketShop,
            "staffManage" to staffManage,
            "markets" to JSONArray(markets),
            "agencyCar" to agencyCar,
            "storeBg" to storeBg,
            "marketPhone" to marketPhone,
            "popularize" to popularize,
            "hideXdj" to hideXdj,
            "showXdj" to showXdj,
            "businessShow" to businessShow,
            "vipStatus" to vipStatus,
            "stockCount" to stockCount,
            "storeOwner" to storeOwner,
            "applyAgency" to applyAgency,
            "publishBoard" to publishBoard,
            "businessTime" to businessTime,
            "showSoldCount" to showSoldCount,
            "dyLive" to dyLive,
            "contactCount" to contactCount,
            "storeLocation" to storeLocation.toMap(),
            "carAdd" to carAdd,
            "corpLicense" to corpLicense,
            "shopImg" to JSONArray(shopImg),
            "storeName" to storeName,
            "showShop" to showShop,
            "owner" to owner.toMap(),
            "businessService" to JSONArray(businessService.map { it.toMap() }),
            "carRefresh" to carRefresh,
            "adjustPrice" to adjustPrice,
            "corpName" to corpName,
            "sharePrize" to sharePrize,
            "companyIntro" to companyIntro,
            "storeId" to storeId,
            "bindCorp" to bindCorp,
            "corpStatus" to corpStatus,
            "ksLive" to ksLive,
            "board" to board.toMap(),
            "printPricetag" to printPricetag,
            "contacts" to JSONArray(contacts),
            "switchLang" to switchLang,
            "exchangeRate" to exchangeRate,
            "rateAccuracy" to rateAccuracy,
            "customsCharges" to customsCharges,
            "chargesType" to chargesType
        )
    )
    return json.toString()
}

/**
 * A missing field becomes 0 or an empty string; the id is not validated here.
 */
internal fun Map<String, Any?>.toShopInfo(): ShopInfo = ShopInfo(
    storeId = asLong(this["storeId"]),
    storeName = asString(this["storeName"]),
    storeLogo = asString(this["storeLogo"])
)

internal fun Map<String, Any?>.toShopBoardInfo(): ShopBoardInfo = ShopBoardInfo(
    status = asString(this["status"], default = "关闭"),
    content = asString(this["content"])
)

/**
 * isBusinessOff and isBusinessShow are passed through untyped. rawData keeps the whole map for any
 * field that is not copied out.
 */
internal fun Map<String, Any?>.toShopBusinessContact(): ShopBusinessContact = ShopBusinessContact(
    userId = asLong(this["userId"]),
    nickname = asString(this["nickname"]),
    portrait = asString(this["portrait"]),
    phone = asString(this["phone"]),
    wx = asString(this["wx"]),
    customers = asInt(this["customers"]),
    isBusinessOff = this["isBusinessOff"],
    isBusinessShow = this["isBusinessShow"],
    rawData = this
)

/**
 * Each field takes the first alias with a usable value, meaning a non-blank string or a positive
 * number. Example: {"id":0,"shop":{"shop_id":"42"}} finds nothing usable at the top level, so the
 * nested shop map is searched and storeId becomes 42.
 */
internal fun Map<String, Any?>.toMarketShopItem(): MarketShopItem = MarketShopItem(
    storeId = firstMarketLong("storeId", "store_id", "id", "shopId", "shop_id"),
    storeName = firstMarketString("storeName", "store_name", "shopName", "shop_name", "name", "title"),
    storePortrait = firstMarketString(
        "storePortrait",
        "store_portrait",
        "portrait",
        "portraitUrl",
        "portrait_url",
        "logo",
        "storeLogo",
        "store_logo"
    ),
    customers = firstMarketInt(
        "customers",
        "customerCount",
        "customer_count",
        "customerNum",
        "customer_num",
        "serves",
        "serveCount",
        "serve_count"
    ),
    rawData = this
)

/**
 * Top-level keys are tried first in the given order, then each container from
 * marketShopContainerKeys in order, recursing with the same aliases. Recursion ends where no
 * container holds an object, and "" is returned when nothing is found.
 */
private fun Map<String, Any?>.firstMarketString(vararg keys: String): String {
    keys.forEach { key ->
        asString(this[key]).trim().takeIf { it.isNotEmpty() }?.let { return it }
    }
    marketShopContainerKeys.forEach { key ->
        val nested = mapValue(key) ?: return@forEach
        nested.firstMarketString(*keys).takeIf { it.isNotBlank() }?.let { return it }
    }
    return ""
}

/**
 * A zero or negative id counts as missing, so a top-level 0 does not stop the nested search.
 */
private fun Map<String, Any?>.firstMarketLong(vararg keys: String): Long {
    keys.forEach { key ->
        asLong(this[key]).takeIf { it > 0L }?.let { return it }
    }
    marketShopContainerKeys.forEach { key ->
        val nested = mapValue(key) ?: return@forEach
        nested.firstMarketLong(*keys).takeIf { it > 0L }?.let { return it }
    }
    return 0L
}

/**
 * A count of 0 is treated as missing, so a real zero and an absent count both give 0.
 */
private fun Map<String, Any?>.firstMarketInt(vararg keys: String): Int {
    keys.forEach { key ->
        asInt(this[key]).takeIf { it > 0 }?.let { return it }
    }
    marketShopContainerKeys.forEach { key ->
        val nested = mapValue(key) ?: return@forEach
        nested.firstMarketInt(*keys).takeIf { it > 0 }?.let { return it }
    }
    return 0
}

/**
 * userId is read as an Int here, while ids elsewhere in the file are Long.
 */
private fun Map<String, Any?>.toShopUinfo(): ShopUinfo = ShopUinfo(
    wx = asString(this["wx"]),
    phone = asString(this["phone"]),
    portraitUrl = asString(this["portraitUrl"]),
    nickname = asString(this["nickname"]),
    userId = asInt(this["userId"])
)

private fun ShopUinfo.toMap(): Map<String, Any?> = mapOf(
    "wx" to wx,
    "phone" to phone,
    "portraitUrl" to portraitUrl,
    "nickname" to nickname,
    "userId" to userId
)

/**
 * permission is kept untyped; every other field is coerced to a string or an Int.
 */
private fun Map<String, Any?>.toShopVipInfo(): ShopVipInfo = ShopVipInfo(
    vid = asString(this["vid"]),
    vipDays = asInt(this["vipDays"]),
    vinCount = asInt(this["vinCount"]),
    startTime = asString(this["startTime"]),
    endTime = asString(this["endTime"]),
    body = asString(this["body"]),
    status = asString(this["status"]),
    icon = asString(this["icon"]),
    permission = this["permission"],
    id = asInt(this["id"]),
    nextVip = asString(this["nextVip"])
)

private fun ShopVipInfo.toMap(): Map<String, Any?> = mapOf(
    "vid" to vid,
    "vipDays" to vipDays,
    "vinCount" to vinCount,
    "startTime" to startTime,
    "endTime" to endTime,
    "body" to body,
    "status" to status,
    "icon" to icon,
    "permission" to permission,
    "id" to id,
    "nextVip" to nextVip
)

/**
 * A missing or non-object location gives a default ShopLocationInfo.
 */
private fun Map<String, Any?>.toShopLocation(): ShopLocation = ShopLocation(
    address = asString(this["address"]),
    province = asString(this["province"]),
    city = asString(this["city"]),
    location = this["location"].asMap()?.toShopLocationInfo() ?: ShopLocationInfo()
)

private fun ShopLocation.toMap(): Map<String, Any?> = mapOf(
    "address" to address,
    "province" to province,
    "city" to city,
    "location" to location.toMap()
)

/**
 * Both ad_info and adInfo are accepted, and ad_info wins when both are present; toMap writes it
 * back as ad_info.
 */
private fun Map<String, Any?>.toShopLocationInfo(): ShopLocationInfo = ShopLocationInfo(
    address = asString(this["address"]),
    adInfo = (this["ad_info"] ?: this["adInfo"]).asMap()?.toAdInfo() ?: AdInfo(),
    location = this["location"].asMap()?.toShopLocationPoint() ?: ShopLocationPoint(),
    title = asString(this["title"])
)

private fun ShopLocationInfo.toMap(): Map<String, Any?> = mapOf(
    "address" to address,
    "ad_info" to adInfo.toMap(),
    "location" to location.toMap(),
    "title" to title
)

private fun Map<String, Any?>.toAdInfo(): AdInfo = AdInfo(
    province = asString(this["province"]),
    adcode = asString(this["adcode"]),
    city = asString(this["city"]),
    district = asString(this["district"])
)

private fun AdInfo.toMap(): Map<String, Any?> = mapOf(
    "province" to province,
    "adcode" to adcode,
    "city" to city,
    "district" to district
)

private fun Map<String, Any?>.toShopLocationPoint(): ShopLocationPoint = ShopLocationPoint(
    lng = asDouble(this["lng"]),
    lat = asDouble(this["lat"])
)

private fun ShopLocationPoint.toMap(): Map<String, Any?> = mapOf(
    "lng" to lng,
    "lat" to lat
)

private fun Map<String, Any?>.toShopOwner(): ShopOwner = ShopOwner(
    phone = asString(this["phone"]),
    portraitUrl = asString(this["portraitUrl"]),
    identity = asString(this["identity"]),
    nickname = asString(this["nickname"]),
    userId = asInt(this["userId"])
)

private fun ShopOwner.toMap(): Map<String, Any?> = mapOf(
    "phone" to phone,
    "portraitUrl" to portraitUrl,
    "identity" to identity,
    "nickname" to nickname,
    "userId" to userId
)

/**
 * selected defaults to false unless it reads as true through asBoolean.
 */
private fun Map<String, Any?>.toBusinessServiceItem(): BusinessServiceItem = BusinessServiceItem(
    itemName = asString(this["itemName"]),
    sortIndex = asInt(this["sortIndex"]),
    selected = this["selected"].asBoolean()
)

private fun BusinessServiceItem.toMap(): Map<String, Any?> = mapOf(
    "itemName" to itemName,
    "sortIndex" to sortIndex,
    "selected" to selected
)

private fun Map<String, Any?>.toShopBoard(): ShopBoard = ShopBoard(
    content = asString(this["content"]),
    status = asString(this["status"])
)

private fun ShopBoard.toMap(): Map<String, Any?> = mapOf(
    "content" to content,
    "status" to status
)

/**
 * "code" wins, "status" is the fallback, and 0 is used when neither is readable. Example:
 * {"status":"200"} gives 200, and {"code":"x","status":200} also gives 200 because an unreadable
 * code takes the default.
 */
private fun Map<String, Any?>.responseCode(): Int = asInt(this["code"], asInt(this["status"], 0))

/**
 * Accepts a Map (the cast does not check key types), a JSONObject, or JSON object text. Anything
 * else, including text that does not parse, gives null.
 */
@Suppress("UNCHECKED_CAST")
private fun Any?.asMap(): Map<String, Any?>? = when (val value = this) {
    is Map<*, *> -> value as Map<String, Any?>
    is JSONObject -> value.toMap()
    is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
    else -> null
}

private fun Map<String, Any?>.mapValue(key: String): Map<String, Any?>? = this[key].asMap()

/**
 * Never null: a missing key or a non-list value gives an empty list.
 */
private fun Map<String, Any?>.listValue(key: String): List<Map<String, Any?>> =
    this[key].asMapListOrNull().orEmpty()

/**
 * Items that are not objects are dropped, so [1, {...}] gives one map. Input that is not a list
 * gives null, which lets callers tell "no list" apart from an empty list.
 */
internal fun Any?.asMapListOrNull(): List<Map<String, Any?>>? = when (val value = this) {
    is List<*> -> value.mapNotNull { it.asMap() }
    is JSONArray -> (0 until value.length()).mapNotNull { index -> value.opt(index).asMap() }
    is String -> runCatching { JSONArray(value) }.getOrNull()?.asMapListOrNull()
    else -> null
}

private fun asMapList(value: Any?): List<Map<String, Any?>> = value.asMapListOrNull().orEmpty()

/**
 * Nulls are dropped, and JSONArray items are normalized into maps and lists; items of a Kotlin
 * List are kept as they are. A string is not parsed and gives an empty list.
 */
internal fun Any?.asAnyList(): List<Any> = when (val value = this) {
    is List<*> -> value.filterNotNull()
    is JSONArray -> (0 until value.length()).mapNotNull { index -> normalizeJsonValue(value.opt(index)) }
    else -> emptyList()
}

private fun asStringList(value: Any?): List<String> = when (value) {
    is List<*> -> value.map { asString(it) }
    is JSONArray -> (0 until value.length()).map { index -> asString(value.opt(index)) }
    else -> emptyList()
}

/**
 * JSON null counts as missing. Other values use toString, so 12 becomes "12" and a nested map
 * becomes its text form.
 */
private fun asString(value: Any?, default: String = ""): String = when (value) {
    null, JSONObject.NULL -> default
    is String -> value
    else -> value.toString()
}

/**
 * Fractions are cut off by toInt, so 3.9 gives 3. Strings must be whole integers, so "3.9" gives
 * the default. Booleans map to 1 and 0.
 */
private fun asInt(value: Any?, default: Int = 0): Int = when (value) {
    is Number -> value.toInt()
    is String -> value.toIntOrNull() ?: default
    is Boolean -> if (value) 1 else 0
    else -> default
}

/**
 * Same rules as asInt but for Long: a Double is cut off and "12.0" gives the default.
 */
private fun asLong(value: Any?, default: Long = 0L): Long = when (value) {
    is Number -> value.toLong()
    is String -> value.toLongOrNull() ?: default
    is Boolean -> if (value) 1L else 0L
    else -> default
}

/**
 * Strings are trimmed and parsed whole; failing that, the first signed decimal inside is used.
 * Example: "~12.5 km" gives 12.5.
 */
private fun asDouble(value: Any?, default: Double = 0.0): Double = when (value) {
    is Number -> value.toDouble()
    is String -> {
        val text = value.trim()
        text.toDoubleOrNull()
            ?: Regex("-?\\d+(\\.\\d+)?").find(text)?.value?.toDoubleOrNull()
            ?: default
    }
    is Boolean -> if (value) 1.0 else 0.0
    else -> default
}

/**
 * Unlike asDouble, text that starts with { or [ gives null, so extractShopScoreOrNull can parse it
 * as a structure. NaN and infinite values are rejected. Example: "4.8分" gives 4.8, and "NaN" gives
 * null.
 */
internal fun Any?.asScoreDoubleOrNull(): Double? = when (val value = this) {
    is Number -> value.toDouble()
    is String -> {
        val text = value.trim()
        if (text.startsWith("{") || text.startsWith("[")) {
            null
        } else {
            text.toDoubleOrNull() ?: Regex("-?\\d+(\\.\\d+)?").find(text)?.value?.toDoubleOrNull()
        }
    }
    else -> null
}?.takeIf { it.isFinite() }

/**
 * Only "true", "1", "false" and "0" are recognized, ignoring case and surrounding spaces; "yes"
 * gives the default. A number is true when its Int part is non-zero, so 0.5 is false.
 */
private fun Any?.asBoolean(default: Boolean = false): Boolean = when (val value = this) {
    is Boolean -> value
    is Number -> value.toInt() != 0
    is String -> when (value.trim().lowercase()) {
        "true", "1" -> true
        "false", "0" -> false
        else -> default
    }
    else -> default
}

// The readers above in the call form this file's methods use: responseCode(res), mapValue(res, "data").
@JvmName("responseCodeOf") private fun responseCode(map: Map<String, Any?>): Int = map.responseCode()
@JvmName("mapValueOf") private fun mapValue(map: Map<String, Any?>, key: String): Map<String, Any?>? = map.mapValue(key)
@JvmName("listValueOf") private fun listValue(map: Map<String, Any?>, key: String): List<Map<String, Any?>> = map.listValue(key)
@JvmName("asMapOf") private fun asMap(value: Any?): Map<String, Any?>? = value.asMap()
@JvmName("asBooleanOf") private fun asBoolean(value: Any?, default: Boolean = false): Boolean = value.asBoolean(default)
@JvmName("asMapListOrNullOf") private fun asMapListOrNull(value: Any?): List<Map<String, Any?>>? = value.asMapListOrNull()
@JvmName("asAnyListOf") private fun asAnyList(value: Any?): List<Any> = value.asAnyList()
@JvmName("asScoreDoubleOrNullOf") private fun asScoreDoubleOrNull(value: Any?): Double? = value.asScoreDoubleOrNull()
@JvmName("toShopOf") private fun toShop(map: Map<String, Any?>): Shop = map.toShop()
@JvmName("toShopInfoOf") private fun toShopInfo(map: Map<String, Any?>): ShopInfo = map.toShopInfo()
@JvmName("toShopBoardInfoOf") private fun toShopBoardInfo(map: Map<String, Any?>): ShopBoardInfo = map.toShopBoardInfo()
@JvmName("toShopBusinessContactOf") private fun toShopBusinessContact(map: Map<String, Any?>): ShopBusinessContact = map.toShopBusinessContact()
@JvmName("toMarketShopItemOf") private fun toMarketShopItem(map: Map<String, Any?>): MarketShopItem = map.toMarketShopItem()
@JvmName("toCorpPatchOf") private fun toCorpPatch(map: Map<String, Any?>, target: Shop): ShopLocalPatch? = map.toCorpPatch(target)
@JvmName("applyPatchOf") private fun applyPatch(shop: Shop, patch: ShopLocalPatch): Shop = shop.applyPatch(patch)
@JvmName("toShopEntityOf") private fun toShopEntity(shop: Shop, userId: Long, sortOrder: Int): ShopEntity = shop.toShopEntity(userId, sortOrder)
@JvmName("toMapOf") private fun toMap(json: JSONObject): Map<String, Any?> = json.toMap()

/**
 * A linked map keeps the order in which keys() returns the keys. Every value is normalized, so
 * nested objects and arrays become maps and lists.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    keys().forEach { key ->
        result[key] = normalizeJsonValue(opt(key))
    }
    return result
}

/**
 * Recursively turns JSON null into Kotlin null and JSONObject or JSONArray into Map or List.
 * Unlike asAnyList, nulls inside arrays are kept.
 */
private fun normalizeJsonValue(value: Any?): Any? = when (value) {
    null, JSONObject.NULL -> null
    is JSONObject -> value.toMap()
    is JSONArray -> buildList {
        for (index in 0 until value.length()) {
            add(normalizeJsonValue(value.opt(index)))
        }
    }
    else -> value
}
