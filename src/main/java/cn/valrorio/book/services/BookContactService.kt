package cn.valrorio.book.services

import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.services.getHttpManager

/**
 * 客户端 BookContact 服务
 *
 * 通讯录 (Contact) API, 网络走 "accountBook/get/contacts"。
 *
 * 单例访问:
 * ```
 * BookContactService.getInstance().getContacts()
 * BookContactService.getInstance().getContactsV2()
 * ```
 */
class BookContactService private constructor() {

    companion object {
        @Volatile
        private var instance: BookContactService? = null

        /**
         * 获取单例实例（线程安全）。
         *
         * @return BookContactService 单例
         */
        fun getInstance(): BookContactService {
            // Double-checked locking: the first read skips the lock once the instance exists.
            // @Volatile lets other threads see the assigned instance.
            return instance ?: synchronized(this) {
                instance ?: BookContactService().also { instance = it }
            }
        }
    }

    // ==================== getContacts ====================

    /**
     * 获取账本通讯录。
     *
     * 走 "accountBook/get/contacts"，
     * params 包含 bookId + userId + version: "V2"。
     *
     * @param bookId 账本 ID，默认当前账本 ID
     * @return 与账本关联的用户列表
     */
    suspend fun getContacts(bookId: Long = getBookService().getBookId()): List<BookServiceBookContact> {
        if (bookId <= 0L) return emptyList()
        return requestContacts(
            bookId = bookId,
            params = mapOf(
                "bookId" to bookId,
                "userId" to getUserService().user.userId,
                "version" to "V2",
            ),
        )
    }

    // ==================== getContactsV2 ====================

    /**
     * 获取账本通讯录（V2）。
     * 与 getContacts 相同走 "accountBook/get/contacts"，额外传入 checkOverview。
     *
     * @param bookId                 账本 ID，默认当前账本 ID
     * @param checkOverview          是否检查账本概览，默认 true
     * @return 与账本关联的用户列表
     */
    suspend fun getContactsV2(
        bookId: Long = getBookService().getBookId(),
        checkOverview: Boolean = true,
    ): List<BookServiceBookContact> {
        // An ID of 0 or less returns an empty list with no request. The same happens when no
        // current book is set and the ID is non-positive.
        if (bookId <= 0L) return emptyList()
        return requestContacts(
            bookId = bookId,
            params = mapOf(
                "bookId" to bookId,
                "checkOverview" to checkOverview,
                "version" to "V2",
                "userId" to getUserService().user.userId,
            ),
        )
    }

    // ==================== 共用逻辑 ====================

    /**
     * 统一请求模板：返回值经过 code=200 判断后提取 contacts 字段，
     * 并过滤掉 userId 为 0 的联系人。
     */
    private suspend fun requestContacts(
        bookId: Long,
        params: Map<String, Any?>,
    ): List<BookServiceBookContact> {
        // This check repeats the callers' guard, so a direct call with an ID of 0 or less never
        // sends a request.
        if (bookId <= 0L) return emptyList()
        return try {
            val responseMap = getHttpManager().post("accountBook/get/contacts", params)
            // Any response code other than 200 gives an empty list without reading the body.
            if (responseMap.responseCode() != 200) return emptyList()

            // Entries whose userId converts to 0 are dropped. The other entries keep the order
            // they had in the response.
            extractContacts(responseMap).mapNotNull { contactMap ->
                contactMap.toBookServiceBookContact().takeIf { it.userId != 0L }
            }
        } catch (e: Exception) {
            // Every failure returns an empty list, including a network error, a missing field or a
            // conversion error, so callers cannot tell a failure from a book with no contacts.
            emptyList()
        }
    }
}
