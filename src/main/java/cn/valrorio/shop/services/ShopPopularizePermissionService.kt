/*
 * Loads a store's contacts and switches two per-user store permissions by posting userId and
 * storeId. getContacts logs failures and returns an empty list for both a non-200 response and an
 * exception, never null. Both permission setters share toggle, which turns the outcome into a
 * PermissionToggleResult. It carries the server's msg, or a fallback passed to asString, on a
 * non-200 response, and a fixed network message on an exception. The single instance is created
 * lazily by getInstance.
 */
package cn.valrorio.shop.services

import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

class ShopPopularizePermissionService private constructor() {
    private val logger = Logger("ShopPopularizePermissionService")

    suspend fun getContacts(
        userId: Long,
        storeId: Long,
    ): List<PopularizePermissionContact> {
        return try {
            val response = httpManager.post<Map<String, Any?>>("stores/get/contacts", mapOf("userId" to userId, "storeId" to storeId))
            if (response.responseCode() != 200) {
                logger.warn("[ShopPopularizePermissionService] getContacts failed", response["msg"])
                emptyList()
            } else {
                // If data is absent, the safe call and orEmpty give an empty list. After
                // conversion, contacts whose userId is 0 or negative are dropped.
                response.mapValue("data")?.pickContacts().orEmpty()
                    .map { it.toPermissionContact() }
                    .filter { it.userId > 0L }
            }
        } catch (error: Exception) {
            logger.error("[ShopPopularizePermissionService] getContacts error", error.message)
            emptyList()
        }
    }

    suspend fun setRanklistPermission(userId: Long, storeId: Long): PermissionToggleResult =
        toggle("stores/set/ranklist/permission", userId, storeId)

    suspend fun setPopularizePermission(userId: Long, storeId: Long): PermissionToggleResult =
        toggle("stores/set/popularize/permission", userId, storeId)

    /**
     * A 200 response gives ok true with no message. Any other code gives ok false.
     */
    private suspend fun toggle(url: String, userId: Long, storeId: Long): PermissionToggleResult =
        try {
            val response = httpManager.post<Map<String, Any?>>(url, mapOf("userId" to userId, "storeId" to storeId))
            if (response.responseCode() == 200) {
                PermissionToggleResult(ok = true)
            } else {
                // The literal is handed to asString as its default for the msg field.
                PermissionToggleResult(ok = false, msg = response["msg"].asString("修改失败"))
            }
        } catch (error: Exception) {
            logger.error("[ShopPopularizePermissionService] toggle error", error.message)
            PermissionToggleResult(ok = false, msg = "网络异常，请稍后再试")
        }

    companion object {
        @Volatile
        private var instance: ShopPopularizePermissionService? = null

        /**
         * Double-checked locking on the volatile field builds at most one instance across threads.
         */
        fun getInstance(): ShopPopularizePermissionService =
            instance ?: synchronized(this) {
                instance ?: ShopPopularizePermissionService().also { instance = it }
            }
    }
}
