/*
 * Keeps each user's shop order in three places: memory fields, a local cache through userService,
 * and the server. The order is a JSON array of type, id and sort entries. load and
 * refreshFromServer read such a string, and mergeCurrentItems lays it over the shops in
 * shopManagerService. submit and applyMemoryOrder write a new order into memory and the pending
 * fields. submit then saves it in the background, one save at a time under saveMutex, and
 * refreshFromServer returns a pending order for the same user instead of the server data.
 */
package cn.valrorio.shop.pages.shop.common.shop_sort

import cn.valrorio.common.services.shopManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/** 店铺排序的内存、本地与远程存储。 */
object ShopSortStore {

    private const val GET_URL = "user/get/shopSorts"
    private const val SAVE_URL = "user/set/shopSorts"

    /**
     * Owner of memorySorts; stays 0 until rememberSorts gets a positive id.
     */
    @Volatile
    private var memoryUserId = 0L
    /**
     * SupervisorJob keeps one failed save from cancelling the scope for later saves.
     */
    private val saveScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serializes saves so the local and remote writes of successive submits do not interleave.
     */
    private val saveMutex = Mutex()

    @Volatile
    private var memorySorts = ""
    /**
     * Order set by submit or applyMemoryOrder whose save has not finished; blank when there is
     * none.
     */
    @Volatile
    private var pendingSorts = ""
    @Volatile
    private var pendingUserId = 0L

    /** 构建当前排序条目列表。 */
    fun buildCurrentItems(): List<ShopSortItem> {
        return shopManagerService.shops.mapNotNull { shop ->
            val id = shop.storeId.toLong().takeIf { it > 0 } ?: return@mapNotNull null
            ShopSortItem(
                type = if (shop.market) "market" else "shop",
                id = id,
                name = shop.storeName,
                shop = shop.copy()
            )
        }
    }

    /** 按已保存顺序合并当前排序条目列表。 */
    fun mergeCurrentItems(raw: String): List<ShopSortItem> {
        val currentItems = buildCurrentItems()
        val configs = parseConfig(raw)
        if (configs.isEmpty()) {
            return currentItems
        }

        // Lookups below only match when ShopSortItem.key has the same "type:id" form built for
        // configs.
        val itemMap = currentItems.associateBy { it.key }
        val usedKeys = LinkedHashSet<String>()
        val mergedItems = ArrayList<ShopSortItem>()

        // Example: configs shop:7 sort 2 and shop:3 sort 1, current shops 3, 5, 7. The first pass
        // gives 3, 7. Configs for missing shops are skipped, and usedKeys drops repeated keys.
        configs.sortedBy { it.sort }.forEach { config ->
            val key = "${config.type}:${config.id}"
            itemMap[key]
                ?.takeIf { usedKeys.add(key) }
                ?.let(mergedItems::add)
        }
        // Shops absent from the config follow in their current order, so the example ends 3, 7, 5.
        currentItems.forEach { item ->
            if (usedKeys.add(item.key)) {
                mergedItems.add(item)
            }
        }
        return mergedItems
    }

    /** 加载本地排序数据；内存中已有当前用户的顺序时直接返回内存顺序。 */
    suspend fun load(): List<ShopSortItem> {
        val userId = userService.runtimeUserId
        // rememberSorts stores "[]" for blank input, so an empty saved order still counts as a
        // memory hit.
        val activeSorts = if (memoryUserId == userId && memorySorts.isNotBlank()) {
            memorySorts
        } else {
            null
        }
        if (activeSorts != null) {
            return mergeCurrentItems(activeSorts)
        }
        // On a miss the local value is remembered, so the next load skips the local read.
        val cachedSorts = userService.getLocalShopSort(userId)
        rememberSorts(userId, cachedSorts)
        return mergeCurrentItems(cachedSorts)
    }

    /** 拉取服务器排序并更新本地缓存；存在待保存顺序时直接按其合并返回，不写入本地。 */
    suspend fun refreshFromServer(): List<ShopSortItem> {
        val userId = userService.runtimeUserId
        if (userId <= 0) {
            return buildCurrentItems()
        }
        val response = httpManager.post<Map<String, Any?>>(GET_URL, mapOf("userId" to userId))
        // Any response without code or status 200 throws with the server msg.
        if (responseCode(response) != 200) {
            throw IllegalStateException(responseMessage(response, "排序刷新失败"))
        }
        // Checked after the request returns, so a submit made while it was in flight still wins;
        // local cache and memory are left unchanged.
        val activeSorts = if (pendingUserId == userId && pendingSorts.isNotBlank()) {
            pendingSorts
        } else {
            null
        }
        if (activeSorts != null) {
            return mergeCurrentItems(activeSorts)
        }
        val sorts = responseSortsToJson(response["data"])
        // Memory is updated only after the local write succeeds.
        if (!userService.saveLocalShopSort(userId, sorts)) {
            throw IllegalStateException("排序本地缓存失败")
        }
        rememberSorts(userId, sorts)
        return mergeCurrentItems(sorts)
    }

    /** 更新内存和待保存数据，再异步保存到本地和远程。 */
    fun submit(
        items: List<ShopSortItem>,
        onSuccess: () -> Unit = {},
        onFailure: (Throwable) -> Unit = {}
    ) {
        val userId = userService.runtimeUserId
        if (userId <= 0) {
            onFailure(IllegalStateException("用户信息错误"))
            return
        }
        val sorts = toSortsJson(items)
        // Memory is set before launching, so a load right after sees the new order.
        rememberSorts(userId, sorts)
        pendingUserId = userId
        pendingSorts = sorts
        // UNDISPATCHED runs the body on the calling thread up to its first suspension.
        saveScope.launch(start = CoroutineStart.UNDISPATCHED) {
            val result = runCatching { saveMutex.withLock { save(userId, sorts) } }
            // Cleared after success or failure, but only when no newer order has replaced it in
            // the meantime.
            if (pendingSorts == sorts) {
                pendingSorts = ""
            }
            // Callbacks run on the main thread; exactly one of them fires.
            withContext(Dispatchers.Main.immediate) {
                if (result.isSuccess) {
                    onSuccess()
                }
                result.exceptionOrNull()?.let(onFailure)
            }
        }
    }

    /** 只更新内存和待保存顺序，不触发保存。 */
    fun applyMemoryOrder(items: List<ShopSortItem>): List<ShopSortItem> {
        // Unlike submit there is no user check: with an id of 0 or less memory is untouched, but
        // the pending fields are still set.
        val userId = userService.runtimeUserId
        val sorts = toSortsJson(items)
        rememberSorts(userId, sorts)
        pendingUserId = userId
        pendingSorts = sorts
        return mergeCurrentItems(sorts)
    }

    /** 同时保存到本地缓存和服务器，任一失败则抛出异常。 */
    private suspend fun save(userId: Long, sorts: String) {
        // Both writes run at once; if one throws, the scope cancels the other and rethrows.
        coroutineScope {
            val localSaved = async { userService.saveLocalShopSort(userId, sorts) }
            val saveResponse = async {
                httpManager.post<Map<String, Any?>>(SAVE_URL, mapOf(
                    "userId" to userId,
                    "sorts" to sorts
                ))
            }
            // The server result is checked first, so a server error is reported even when the
            // local write also failed.
            val response = saveResponse.await()
            if (responseCode(response) != 200) {
                throw IllegalStateException(responseMessage(response, "排序保存失败"))
            }
            if (!localSaved.await()) {
                throw IllegalStateException("排序本地缓存失败")
            }
        }
    }

    /** 将当前排序条目列表转换为标准 JSON。 */
    private fun toSortsJson(items: List<ShopSortItem>): String {
        val array = JSONArray()
        items.forEachIndexed { index, item ->
            val element = JSONObject()
                .put("type", item.type)
                .put("id", item.id)
                .put("sort", index + 1)
            array.put(element)
        }
        return array.toString()
    }

    /** 将当前序列记录为内存基准数据。 */
    private fun rememberSorts(userId: Long, sorts: String) {
        if (userId <= 0) {
            return
        }
        memoryUserId = userId
        memorySorts = sorts.ifBlank { "[]" }
    }

    /** 从响应数据里取出标准序列字符串；无法识别的数据统一返回空数组。 */
    private fun responseSortsToJson(data: Any?): String {
        // Map and JSONObject are unwrapped through their "sorts" field.
        return when (data) {
            is String -> data.ifBlank { "[]" }
            is List<*> -> JSONArray(data).toString()
            is Map<*, *> -> responseSortsToJson(data["sorts"])
            is JSONObject -> responseSortsToJson(data.opt("sorts"))
            is JSONArray -> data.toString()
            else -> "[]"
        }
    }

    /** 解析 sorts 配置为临时数据列表；解析失败时返回空列表。 */
    private fun parseConfig(raw: String): List<ShopSortConfigItem> {
        if (raw.isBlank()) {
            return emptyList()
        }
        return runCatching {
            val array = JSONArray(raw)
            val configs = ArrayList<ShopSortConfigItem>()
            for (i in 0 until array.length()) {
                // Non-object entries are skipped, as are entries with a missing or non-positive
                // id.
                val item = array.optJSONObject(i) ?: continue
                val id = item.optLong("id")
                if (id <= 0) {
                    continue
                }
                // Any type other than "market" is treated as "shop".
                val type = if (item.optString("type") == "market") "market" else "shop"
                // A missing or non-positive sort falls back to the position, e.g. index 2 gives 3.
                val sort = item.optInt("sort").takeIf { it > 0 } ?: (i + 1)
                configs.add(ShopSortConfigItem(type, id, sort))
            }
            configs
        }.getOrElse { emptyList() }
    }

    /** 读取响应中的状态码。 */
    private fun responseCode(map: Map<String, Any?>): Int {
        // Numbers are read first, then strings such as "200"; a missing code gives 0, which fails
        // the 200 check.
        return (map["code"] as? Number)?.toInt()
            ?: (map["status"] as? Number)?.toInt()
            ?: map["code"]?.toString()?.toIntOrNull()
            ?: map["status"]?.toString()?.toIntOrNull()
            ?: 0
    }

    /** 读取响应中的 msg。 */
    private fun responseMessage(map: Map<String, Any?>, fallback: String): String {
        return map["msg"]?.toString()?.takeIf { it.isNotBlank() } ?: fallback
    }
}
