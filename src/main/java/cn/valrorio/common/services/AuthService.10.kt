package cn.valrorio.common.services

import cn.valrorio.common.models.UserInfo
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.database.entities.BookEntity
import cn.valrorio.core.database.entities.BooksetEntity
import cn.valrorio.core.database.entities.ShopEntity
import cn.valrorio.core.utils.Logger
import org.json.JSONArray

class AuthService {

    private val logger = Logger("AuthService")

    // ------------------------------------------------------------------
    // Extended Login Data
    // ------------------------------------------------------------------

    private suspend fun trySaveExtendedLoginData(resultMap: Map<String, Any?>): Boolean {
        return try {
            // A response with no "user" map counts as success: there is nothing to save, so the
            // caller is not told it failed.
            val userMap = resultMap.mapValue("user") ?: return true
            val userId = userMap["userId"].asLong()
            if (userId <= 0L) return false

            val books = resultMap.listValue("accountBook").mapIndexed { index, map ->
                (map as Map<String, Any?>).toBookEntity(userId, index + 1)
            }
            val booksets = resultMap.listValue("booksets").mapIndexed { index, map ->
                (map as Map<String, Any?>).toBooksetEntity(userId, index + 1)
            }
            val shops = resultMap.listValue("shops").mapIndexed { index, map ->
                (map as Map<String, Any?>).toShopEntity(userId, index + 1)
            }

            // Each table is replaced only when its key is present, so a missing key keeps the
            // stored rows, while a present but empty list clears them.
            if (resultMap.containsKey("accountBook")) dbManager.replaceBookEntities(userId, books)
            if (resultMap.containsKey("booksets")) dbManager.replaceBooksetEntities(userId, booksets)
            if (resultMap.containsKey("shops")) dbManager.replaceShopEntities(userId, shops)

            // The entity lists are built before anything is written, so a malformed entry throws
            // before the first replace and nothing is saved.
            saveLastSelections(resultMap, books, booksets, shops)
            initializeBookManager(resultMap, userId, books)
            initializeBooksetManager(resultMap, booksets)
            initializeShopManager(resultMap, shops)

            true
        } catch (e: Exception) {
            logger.error("[AuthService] trySaveExtendedLoginData error", e.message)
            false
        }
    }

    private fun saveLastSelections(
        resultMap: Map<String, Any?>,
        books: List<BookEntity>,
        booksets: List<BooksetEntity>,
        shops: List<ShopEntity>
    ) {
        val storage = requireStorage()
        val lastBookId = resultMap["lastBookId"].asLong()
        // A remembered book that no longer exists among the returned books falls back to 0 rather
        // than pointing at a removed book.
        val currentBookId = lastBookId.takeIf { id -> books.any { it.bookId == id } } ?: 0L

        val lastBooksetId = resultMap["lastBooksetId"].asLong()
        val currentBooksetId = lastBooksetId.takeIf { id -> booksets.any { it.bsId == id } } ?: 0L

        val lastStoreId = resultMap["lastStoreId"].asLong()
        // The shop falls back to index 0, so with shops present the first shop is selected, and
        // with none the index stays 0 and the id becomes 0.
        val currentShopIndex = shops.indexOfFirst { it.storeId == lastStoreId }.takeIf { it >= 0 } ?: 0
        val currentShopId = shops.getOrNull(currentShopIndex)?.storeId ?: 0L

        storage.put("lastBookId", currentBookId)
        storage.put("lastBooksetId", currentBooksetId)
        storage.put("lastShopId", currentShopId)
        storage.put("currentShopId", currentShopId)
        storage.put("currentShopIndex", currentShopIndex)
        // When "lastType" is absent, 2 is stored. The book manager treats only 1 as its flag.
        storage.put("lastType", resultMap["lastType"].asInt(2))
    }

    private fun initializeBookManager(
        resultMap: Map<String, Any?>,
        userId: Long,
        books: List<BookEntity>
    ) {
        val booksList = resultMap.listValue("accountBook")
        val lastBookId = resultMap["lastBookId"].asLong()
        val currentBookId = lastBookId.takeIf { id -> books.any { it.bookId == id } } ?: 0L
        val lastType = resultMap["lastType"].asInt(2)
        bookManagerService.initializeBooks(booksList, currentBookId, lastType == 1, userId)
    }

    private fun initializeBooksetManager(
        resultMap: Map<String, Any?>,
        booksets: List<BooksetEntity>
    ) {
        val booksetsList = resultMap.listValue("booksets")
        val lastBooksetId = resultMap["lastBooksetId"].asLong()
        val currentBooksetId = lastBooksetId.takeIf { id -> booksets.any { it.bsId == id } } ?: 0L
        booksetManagerService.initializeBooksets(booksetsList, currentBooksetId)
    }

    private fun initializeShopManager(
        resultMap: Map<String, Any?>,
        shops: List<ShopEntity>
    ) {
        val shopsList = resultMap.listValue("shops")
        val lastStoreId = resultMap["lastStoreId"].asLong()
        // This repeats the shop choice in saveLastSelections, first matching store, then first
        // shop, then 0. Keep the two in step or the stored id and the manager will disagree.
        val currentShopId = lastStoreId.takeIf { id -> shops.any { it.storeId == id } }
            ?: shops.firstOrNull()?.storeId
            ?: 0L
        shopManagerService.initializeShops(shopsList, currentShopId)
    }

    // ------------------------------------------------------------------
    // Tabbar Sync
    // ------------------------------------------------------------------

    private fun syncUserTabbars(user: UserInfo) {
        val key = "Tabbar-${user.userId}"
        // Only a list of exactly five entries is stored. Any other size deletes the saved key.
        if (user.tabbars.size == 5) {
            requireStorage().put(key, JSONArray(user.tabbars).toString())
        } else {
            requireStorage().delete(key)
        }
        // The reload event fires after either branch, so listeners always see the current stored
        // state.
        EventUtil.fire("main.tabbar.reload", mapOf("userId" to user.userId))
    }
}
