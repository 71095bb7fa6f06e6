package cn.valrorio.common.services

import cn.valrorio.common.models.BoardInfo
import cn.valrorio.common.models.Book
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.database.entities.BookEntity
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

/**
 * 账本服务
 */
class BookService private constructor() {

    private val logger = Logger("BookService")

    /**
     * 账本列表项
     */
    data class BookServiceBookItem(
        val bookId: Long = 0L,
        val bookName: String = "",
        val bookType: String = "",
        val status: String = "",
        val createTime: String = "",
        val bookRole: String = "",
        val managerRole: Boolean = false,
        val roleName: String = "",
        val userId: Long = 0L,
        val raw: Map<String, Any?> = emptyMap()
    )

    /**
     * 账本成员的展示信息
     */
    data class BookUserInfo(
        val userId: Long = 0L,
        val name: String = "",
        val portrait: String = ""
    )

    /**
     * 账本权限刷新结果
     */
    data class PermissionRefreshResult(val success: Boolean)

    // ==================== 当前账本与账本列表（本地） ====================

    fun getBookId(): Long = bookManagerService.getCurrentBookId()

    val bookId: Long @JvmName("bookIdValue") get() = getBookId()

    fun getCurrentBookId(): Long = getBookId()

    fun getBooks(): List<Book> = bookManagerService.books

    val books: List<Book> @JvmName("booksValue") get() = getBooks()

    fun getBookList(): List<Book> = getBooks()

    /**
     * 内存中的账本，不在列表中时为 null
     */
    fun getBook(bookId: Long = getBookId()): Book? = getBooks().firstOrNull { it.bookId == bookId }

    fun getBookInfo(bookId: Long): Book? = getBook(bookId)

    fun getBookRole(bookId: Long): String = getBook(bookId)?.bookRole.orEmpty()

    /**
     * 本地库中的账本实体
     */
    suspend fun getBookById(bookId: Long): BookEntity? = dbManager.getBookEntity(bookId)

    suspend fun getCurrentBook(): BookEntity? = getBookById(getBookId())

    fun isOverview(): Boolean = getBook()?.bookType == "总览账本"

    val isOverview: Boolean @JvmName("isOverviewValue") get() = isOverview()

    /**
     * 总览账本仅可查看：账本为总览账本时返回 false
     */
    fun overviewAuth(bookId: Long = getBookId()): Boolean = getBook(bookId)?.bookType != "总览账本"

    /**
     * 只改本地账本名称（内存与本地库）
     */
    suspend fun syncBookNameLocal(bookId: Long, bookName: String): Boolean {
        getBook(bookId)?.bookName = bookName
        val entity = getBookById(bookId) ?: return false
        return dbManager.saveBook(entity.copy(bookName = bookName))
    }

    // ==================== 账本列表与权限（远端） ====================

    /**
     * 从接口刷新账本列表并替换本地缓存；当前账本不在新列表时改选第一个账本
     * POST `accountBook/get`，请求参数：userId
     */
    suspend fun refreshBooks(): Boolean {
        val userId = userService.runtimeUserId
        if (userId <= 0L) return false
        return try {
            val res = httpManager.post<Map<String, Any?>>("accountBook/get", mapOf("userId" to userId))
            if (res.code() != 200L) return false
            val items = res["data"].asMapListOrNull().orEmpty()
            dbManager.replaceBookEntities(userId, items.mapIndexed { index, item -> item.toBookEntity(userId, index + 1) })
            val keep = bookManagerService.showBookset || items.any { it["bookId"].asLong() == bookManagerService.currentBookId }
            val currentBookId = if (keep) bookManagerService.currentBookId else items.firstOrNull()?.get("bookId").asLong()
            bookManagerService.initializeBooks(items, currentBookId, bookManagerService.showBookset, userId)
            true
        } catch (e: Exception) {
            logger.error("[BookService] refreshBooks error", e.message)
            false
        }
    }

    // 同步账本列表，检查是否加入成功
    suspend fun checkBooks(): Boolean = refreshBooks()

    /**
     * 重新拉取账本信息与权限，写回本地库和内存中的账本；失败时返回 null
     * POST `accountBook/getBook`，请求参数：userId、bookId
     */
    suspend fun refreshPermissions(bookId: Long = getBookId()): BookEntity? {
        val userId = userService.runtimeUserId
        if (userId <= 0L || bookId <= 0L) return null
        return try {
            val res = httpManager.post<Map<String, Any?>>("accountBook/getBook", mapOf("userId" to userId, "bookId" to bookId))
            val data = res.valueMap("data")
            if (res.code() != 200L || data.isEmpty()) return null
            val local = getBookById(bookId)
            // Server fields win; fields the server leaves out (such as this user's role) keep the local value.
            val merged = local?.jsonData?.parseJsonMap().orEmpty() + data + ("bookId" to bookId)
            val entity = merged.toBookEntity(userId, local?.sortOrder ?: 0)
            dbManager.saveBook(entity)
            getBook(bookId)?.let { book ->
                book.applyPermissionJson(merged)
                book.bookName = entity.bookName
                book.bookRole = entity.bookRole
                book.roleName = entity.roleName
                book.managerRole = entity.managerRole == 1
            }
            entity
        } catch (e: Exception) {
            logger.error("[BookService] refreshPermissions error", e.message)
            null
        }
    }

    suspend fun refreshPermissionsWithStatus(bookId: Long = getBookId()): PermissionRefreshResult =
        PermissionRefreshResult(refreshPermissions(bookId) != null)

    suspend fun refreshCashbookPermissions(bookId: Long = getBookId()): PermissionRefreshResult = refreshPermissionsWithStatus(bookId)

    suspend fun refreshCurrentBookInfo(bookId: Long = getBookId()) {
        refreshPermissions(bookId)
    }

    /**
     * 刷新后的账本；失败时为空账本（bookId 0）
     */
    suspend fun refreshBookPermissions(bookId: Long): Book =
        refreshPermissions(bookId)?.let { getBook(bookId) ?: it.toBookModel() } ?: Book()

    /**
     * 校验账本 VIP 状态：账本 VIP 已过期时，成员只看到受限提示，创建人再向接口确认 VIP 状态，均返回 false；
     * 没有当前账本时按接口给出的用户 VIP 状态决定。
     */
    suspend fun verifyVIP(userId: Long): Boolean {
        return try {
            if (userId <= 0L) return false
            val book = getBook()
            val vipStatus = (book?.vip as? Map<*, *>)?.get("status").asText()
            // As with shops, only a book whose once-opened VIP has expired is blocked.
            if (book != null && (vipStatus == "未开通" || book.vipStatus != "已过期")) return true
            if (book != null && book.owner?.userId != userId) {
                Uni.showModal(
                    content = "尊敬的用户您好！您在此账本/店铺内的使用权限已经受到限制，请联系此账本/店铺的创建人/管理员处理；如有其他疑问可联系客服咨询，车商记助您高效办公提高综合竞争力！",
                    showCancel = false,
                    confirmText = "确定"
                )
                return false
            }
            val res = httpManager.post<Map<String, Any?>>("user/check/vipStatus", mapOf("userId" to userId))
            val usable = res.code() == 200L && res["data"].asText() == "true"
            if (!usable) {
                Uni.showModal(
                    content = "尊敬的用户您好！您的账本/店铺成员总人数已经超限，您的VIP已经过期！并已影响账本/店铺内其他成员的正常使用！请购买VIP之后再操作，或删除账本/店铺成员之后即可正常使用免费版；如有其他疑问可联系客服咨询，车商记助您高效办公提高综合竞争力！",
                    showCancel = false,
                    confirmText = "确定"
                )
            }
            book == null && usable
        } catch (e: Exception) {
            logger.error("[BookService] verifyVIP error", e.message)
            false
        }
    }

    // ==================== 成员 ====================

    /**
     * POST `accountBook/get/contacts`，请求参数：bookId、userId、version；从 data.contacts 读取
     */
    suspend fun getBookContacts(bookId: Long): List<Map<String, Any?>> =
        requestList("accountBook/get/contacts", bookId, "contacts", mapOf("version" to "V2"))

    suspend fun getNotactiveContacts(bookId: Long): List<Map<String, Any?>> =
        requestList("accountBook/get/notactive/contacts", bookId, "contacts")

    suspend fun getHistoryContacts(bookId: Long): List<Map<String, Any?>> =
        requestList("accountBook/get/history/contacts", bookId, "contacts")

    suspend fun getApplyList(bookId: Long): List<Map<String, Any?>> = requestList("accountBook/get/applys", bookId, "list")

    /**
     * 用账本成员资料补齐名称和头像；找不到成员时原样返回
     */
    suspend fun getMemberInfo(bookId: Long, user: BookUserInfo): BookUserInfo {
        val member = getBookContacts(bookId).firstOrNull { it["userId"].asLong() == user.userId } ?: return user
        return user.copy(name = member.displayName().ifBlank { user.name }, portrait = member.portraitText().ifBlank { user.portrait })
    }

    // ==================== 其他账本接口 ====================

    suspend fun getBookLinks(bookId: Long): List<BookServiceBookItem> =
        requestList("accountBook/get/links", bookId, "links").map { it.toBookServiceBookItem() }

    /**
     * POST `accountBook/get/board`，请求参数：bookId
     */
    suspend fun getBoard(bookId: Long): BoardInfo? {
        if (bookId <= 0L) return null
        return try {
            val res = httpManager.post<Map<String, Any?>>("accountBook/get/board", mapOf("bookId" to bookId))
            if (res.code() == 200L) res.valueMap("data").toBoardInfo() else null
        } catch (e: Exception) {
            logger.error("[BookService] getBoard error", e.message)
            null
        }
    }

    suspend fun deleteBook(bookId: Long): Map<String, Any?> =
        httpManager.post("accountBook/delete/book", mapOf("userId" to userService.runtimeUserId, "bookId" to bookId))

    suspend fun setContractPermission(params: Map<String, Any?>): Map<String, Any> =
        httpManager.post("accountBook/set/contract/permission", params)

    suspend fun requestBookApi(api: String, payload: Map<String, Any?>): Map<String, Any?> = httpManager.post(api, payload)

    /**
     * 记录当前账本的操作日志
     */
    suspend fun recordBookOpLog(content: String): Map<String, Any?> = httpManager.post(
        "accountBook/add/opLog",
        mapOf("userId" to userService.runtimeUserId, "bookId" to getBookId(), "content" to content)
    )

    /**
     * 带 userId、bookId 的列表请求；data 为数组或含 [key] 数组的对象，失败时为空列表
     */
    private suspend fun requestList(
        url: String,
        bookId: Long,
        key: String,
        extra: Map<String, Any?> = emptyMap()
    ): List<Map<String, Any?>> {
        if (bookId <= 0L) return emptyList()
        return try {
            val res = httpManager.post<Map<String, Any?>>(url, mapOf("bookId" to bookId, "userId" to userService.runtimeUserId) + extra)
            if (res.code() != 200L) return emptyList()
            res["data"].asMapListOrNull() ?: res.valueMap("data")[key].asMapListOrNull().orEmpty()
        } catch (e: Exception) {
            logger.error("[BookService] $url error", e.message)
            emptyList()
        }
    }

    private fun Map<String, Any?>.code(): Long = this["code"].asLong(this["status"].asLong())

    companion object {
        @Volatile
        private var instance: BookService? = null

        fun getInstance(): BookService {
            return instance ?: synchronized(this) {
                instance ?: BookService().also { instance = it }
            }
        }
    }
}
