/*
 * Fetches a book's custom item lists from the server and keeps them in memory, one entry per book,
 * type, status and parent combination. Each named getter only fixes the type and, for car, newCar
 * and daily, a status, then defers to getItems. getItems serves the cached list unless a refresh
 * is forced, posts the request, hands the payload to extractCustomItems and stores the result.
 * invalidateItems drops one entry so the next call refetches it.
 */
package cn.valrorio.book.services

import cn.valrorio.common.services.userService
import cn.valrorio.core.services.HttpRequestGuardOptions
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

class BookItemsService private constructor() {
    private val logger = Logger("BookItemsService")
    /**
     * Keyed by cacheKey output; entries are written only after a successful extraction and removed
     * only by invalidateItems.
     */
    private val cache = mutableMapOf<String, List<BookCustomItem>>()

    companion object {
        @Volatile private var instance: BookItemsService? = null

        fun getInstance(): BookItemsService {
            // Double-checked locking: the volatile read skips the lock once the instance exists,
            // and the second check inside the lock stops two threads from each building one.
            return instance ?: synchronized(this) {
                instance ?: BookItemsService().also { instance = it }
            }
        }
    }

    /**
     * Joins the parts with a pipe, so bookId 7, type car, status "支出" and an empty parent give
     * "7|car|支出|".
     */
    private fun cacheKey(bookId: Long, type: String, status: String, parent: String): String {
        return listOf(bookId.toString(), type, status, parent).joinToString("|")
    }

    /**
     * Defaults match getItems, so passing only bookId and type removes the entry cached under the
     * default status and parent; types fetched with an explicit status need that status passed
     * here too.
     */
    fun invalidateItems(bookId: Long, type: String, status: String = "全部", parent: String = "") {
        if (bookId <= 0 || type.isBlank()) return
        cache.remove(cacheKey(bookId, type, status, parent))
    }

    suspend fun getCarCostItems(bookId: Long, forceRefresh: Boolean = false): List<BookCustomItem> =
        getItems(bookId, "car", "支出", forceRefresh = forceRefresh)

    suspend fun getCarSaleItems(bookId: Long, forceRefresh: Boolean = false): List<BookCustomItem> =
        getItems(bookId, "car", "收入", forceRefresh = forceRefresh)

    suspend fun getNewCarCostItems(bookId: Long, forceRefresh: Boolean = false): List<BookCustomItem> =
        getItems(bookId, "newCar", "支出", forceRefresh = forceRefresh)

    suspend fun getNewCarSaleItems(bookId: Long, forceRefresh: Boolean = false): List<BookCustomItem> =
        getItems(bookId, "newCar", "收入", forceRefresh = forceRefresh)

    suspend fun getDailyCostItems(bookId: Long, forceRefresh: Boolean = false): List<BookCustomItem> =
        getItems(bookId, "daily", "支出", forceRefresh = forceRefresh)

    suspend fun getDailySaleItems(bookId: Long, forceRefresh: Boolean = false): List<BookCustomItem> =
        getItems(bookId, "daily", "收入", forceRefresh = forceRefresh)

    suspend fun getCarChannelItems(bookId: Long, forceRefresh: Boolean = false): List<BookCustomItem> =
        getItems(bookId, "carChannel", forceRefresh = forceRefresh)

    suspend fun getCustomerSourceItems(bookId: Long, forceRefresh: Boolean = false): List<BookCustomItem> =
        getItems(bookId, "customerSource", forceRefresh = forceRefresh)

    suspend fun getCarportItems(bookId: Long, forceRefresh: Boolean = false): List<BookCustomItem> =
        getItems(bookId, "carport", forceRefresh = forceRefresh)

    suspend fun getLoanCompanyItems(bookId: Long, forceRefresh: Boolean = false): List<BookCustomItem> =
        getItems(bookId, "loanCompany", forceRefresh = forceRefresh)

    suspend fun getPayTypeItems(bookId: Long, forceRefresh: Boolean = false): List<BookCustomItem> =
        getItems(bookId, "payType", forceRefresh = forceRefresh)

    suspend fun getLabelItems(bookId: Long, forceRefresh: Boolean = false): List<BookCustomItem> =
        getItems(bookId, "label", forceRefresh = forceRefresh)

    suspend fun getKaipiaoItems(bookId: Long, forceRefresh: Boolean = false): List<BookCustomItem> =
        getItems(bookId, "kaipiao", forceRefresh = forceRefresh)

    suspend fun getItems(
        bookId: Long,
        type: String,
        status: String = "全部",
        parent: String = "",
        forceRefresh: Boolean = false,
    ): List<BookCustomItem> {
        // Non-positive ids return at once without a request and without touching the cache.
        if (bookId <= 0) return emptyList()

        val key = cacheKey(bookId, type, status, parent)
        if (!forceRefresh) {
            cache[key]?.let { return it }
        }

        // Any exception from the request or parsing is logged and answered with the cached list
        // for this key, or an empty list if there is none.
        return runCatching {
            // Status is not sent; it only steers extractCustomItems toward costItems or saleItems,
            // yet it stays in the cache key so each side is cached separately.
            val response = httpManager.post<Map<String, Any?>>(
                "customItem/get/items",
                mapOf(
                    "userId" to userService.user.userId,
                    "bookId" to bookId,
                    "itemType" to type,
                    "parent" to parent,
                ),
                HttpRequestGuardOptions(),
            )

            // This return leaves getItems directly because runCatching is inline; a non-200 reply
            // falls back to the last cached list without overwriting it.
            if (response.responseCode() != 200) return cache[key] ?: emptyList()
            extractCustomItems(response["data"], type, status).also { cache[key] = it }
        }.onFailure { error ->
            logger.error("[BookItemsService] getItems failed type=$type status=$status", error.message)
        }.getOrDefault(cache[key] ?: emptyList())
    }
}
