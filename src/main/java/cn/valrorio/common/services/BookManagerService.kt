/*
 * Holds the process-wide book list and selected book id, which either initializer sets together;
 * getBook looks the id up and falls back to an empty Book. selectBook changes local state first,
 * notifies subscribed listeners, clears the stored verification mark, then syncs the choice
 * through userService on a background coroutine.
 */
package cn.valrorio.common.services

import cn.valrorio.common.models.Book
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 账本管理服务
 */
 class BookManagerService private constructor() {
    
    /**
     * SupervisorJob keeps one failed sync from cancelling later launches on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val bookChangeListeners = mutableListOf<(Long) -> Unit>()

    
    var currentBookId: Long = 0
        internal set
    @JvmName("getCurrentBookIdCall") fun getCurrentBookId() = currentBookId
    
    var showBookset: Boolean = false
        internal set
    
    // 保存所有账本数据
    var books: List<Book> = emptyList()
        private set

    internal val logger = Logger("BookManagerService")

    
    /**
     * 获取当前账本数据
     */
    fun getBook(): Book = books.firstOrNull { it.bookId == currentBookId } ?: Book()

    @get:JvmName("getBookValue") val book: Book get() = getBook()
    
    /**
     * 账本切换监听：返回取消订阅函数。
     */
    fun onBookChange(listener: (Long) -> Unit): () -> Unit {
        bookChangeListeners.add(listener)
        return { bookChangeListeners.remove(listener) }
    }

    /**
     * 初始化账本数据
     */
    fun initializeBooks(items: List<Map<String, Any?>>, lastBookId: Long, showBookset: Boolean, userId: Long = 0L) {
        // Replaces the whole list and sets the id; unlike selectBook, listeners are not notified.
        books = items.map { it.toBook(userId).ensureHomeDateDefaults() }
        currentBookId = lastBookId
        this.showBookset = showBookset
    }

    fun initializeBooksFromModels(items: List<Book>, lastBookId: Long, showBookset: Boolean) {
        books = items.map { it.copy().ensureHomeDateDefaults() }
        currentBookId = lastBookId
        this.showBookset = showBookset
    }

    
    /**
     * 切换账本
     */
    fun selectBook(bookId: Long): Boolean {
        // Ids of 0 or below are rejected with no state change, so selectBook(0) returns false.
        if (bookId <= 0L) return false
        currentBookId = bookId
        showBookset = false
        notifyBookChange(bookId)

        // 切换账本后，清空账本权限已验证标记，下次访问需要重新验证
        StorageUtil.getInstance().put("booksetVerifiedPwd", "")

        // The local switch is already applied and returned; a failed server sync is only logged,
        // not rolled back.
        scope.launch {
            val ok = userService.selectBook(bookId)
            if (!ok) {
                logger.warn("[BookManagerService] selectBook sync failed", "bookId=$bookId")
            }
        }
        return true
    }

    private fun notifyBookChange(bookId: Long) {
        // Iterating a copy lets a listener unsubscribe during the call, and runCatching stops one
        // throwing listener from skipping the rest.
        bookChangeListeners.toList().forEach { listener ->
            runCatching { listener(bookId) }
        }
    }

    
    companion object {
        @Volatile
        private var instance: BookManagerService? = null
        
        fun getInstance(): BookManagerService {
            // Checking again inside the lock stops two racing threads from each creating an
            // instance.
            return instance ?: synchronized(this) {
                instance ?: BookManagerService().also { instance = it }
            }
        }
    }
}
