/*
 * Keeps the in-memory list of booksets and the selected bookset id in one process-wide singleton,
 * and switches the selection locally before confirming it with the server. A bookset switch first
 * updates local state, resets the book selection on bookManagerService and writes storage. It then
 * notifies registered listeners and fires the switch and reload events. Only after that does it
 * launch a background server sync, whose failure is logged and not rolled back. The initialize
 * methods only replace the list and id, and they notify no one.
 */
package cn.valrorio.common.services

import cn.valrorio.common.models.Bookset
import cn.valrorio.common.models.asInt
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 账套管理服务
 */
class BooksetManagerService private constructor() {
    companion object {
        @Volatile
        private var instance: BooksetManagerService? = null

        /**
         * 获取单例实例
         * @return BooksetManagerService 实例
         */
        fun getInstance(): BooksetManagerService {
            // Double-checked locking: the @Volatile field lets the fast path skip the lock, and
            // the second null check inside the lock stops two racing threads from each creating an
            // instance.
            return instance ?: synchronized(this) {
                instance ?: BooksetManagerService().also { instance = it }
            }
        }
    }

    var booksets: List<Bookset> = emptyList()
        internal set
    var currentBsId: Long = 0
        internal set
    /**
     * Gives Java callers a distinct method name for the same value the property getter returns.
     */
    @JvmName("getCurrentBsIdCall") fun getCurrentBsId() = currentBsId

    private val logger = Logger("BooksetManagerService")
    /**
     * SupervisorJob keeps one failed sync coroutine from cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val booksetChangeListeners = mutableListOf<(Long) -> Unit>()

    /**
     * Falls back to a default Bookset when no id matches, for example while currentBsId is still 0
     * before initialization.
     */
    fun getBookset(): Bookset =
        booksets.firstOrNull { it.bsId == currentBsId } ?: Bookset()
    val bookset: Bookset @JvmName("booksetValue") get() = getBookset()

    /**
     * 注册账套变更监听器
     *
     * @param listener 变更回调，入参为新的 bsId
     * @return 取消监听函数
     */
    fun onBooksetChange(listener: (Long) -> Unit): () -> Unit {
        booksetChangeListeners.add(listener)
        // Removes only one occurrence, so a lambda registered twice needs both returned functions
        // called.
        return { booksetChangeListeners.remove(listener) }
    }

    /**
     * 初始化账套列表
     * @param items 账套列表
     * @param lastBooksetId 上次选中的账套ID
     */
    fun initializeBooksets(items: List<Map<String, Any?>>, lastBooksetId: Long) {
        booksets = items.map { toBookset(it) }
        // The id is not checked against the list; an unknown id just makes getBookset return the
        // default.
        currentBsId = lastBooksetId
    }

    /**
     * 初始化账套列表（Bookset 实例版本）
     * @param items 账套列表
     * @param lastBooksetId 上次选中的账套ID
     */
    fun initializeBooksetsFromModels(items: List<Bookset>, lastBooksetId: Long) {
        booksets = items.map { it.copy() }
        currentBsId = lastBooksetId
    }

    /**
     * 选择账套
     * @param bsId 账套ID
     * @return 是否选择成功
     */
    fun selectBookset(bsId: Long): Boolean {
        // Ids of 0 or below are rejected before any state changes.
        if (bsId <= 0) return false

        currentBsId = bsId
        bookManagerService.showBookset = true
        bookManagerService.currentBookId = 0

        val storage = StorageUtil.getInstance()
        // Storage is written before listeners and events run, so anything reading storage during
        // notification sees the new selection.
        storage.put("booksetVerifiedPwd", "")
        storage.put("lastBooksetId", bsId)
        storage.put("lastType", 1)

        val token = System.currentTimeMillis()
        notifyBooksetChange(bsId)
        EventUtil.fire("bookset.switch", mapOf("token" to token, "bsId" to bsId))
        EventUtil.fire("bookset.reload", mapOf("token" to token, "bsId" to bsId))

        // The method returns true without waiting for this sync.
        scope.launch {
            val ok = selectBooksetOnServer(bsId)
            if (!ok) {
                logger.warn("[BooksetManagerService] selectBookset sync failed", "bsId=$bsId")
            }
        }
        return true
    }

    /**
     * 触发账套变更事件
     *
     * @param bsId 新的账套ID
     */
    private fun notifyBooksetChange(bsId: Long) {
        // Iterating over a copy lets a listener unsubscribe during the loop, and runCatching keeps
        // one throwing listener from skipping the rest.
        booksetChangeListeners.toList().forEach { listener ->
            runCatching { listener.invoke(bsId) }
        }
    }

    private suspend fun selectBooksetOnServer(bsId: Long): Boolean {
        return try {
            val userId = authService.getUserId()
            // Without a positive user id the server call is skipped and the selection counts as
            // synced.
            if (userId <= 0) return true

            @Suppress("UNCHECKED_CAST")
            val resp = httpManager.post<Map<String, Any?>>(
                "user/select/bookset",
                mapOf("userId" to userId, "bsId" to bsId)
            ) as Map<String, Any?>

            // Reads "code", passing "status" as the second argument to asInt.
            val code = asInt(resp["code"], asInt(resp["status"]))
            if (code != 200) return false
            // A newer selection made while the request ran wins, so this stale reply does not
            // overwrite its storage.
            if (currentBsId != bsId) return true

            val storage = StorageUtil.getInstance()
            storage.put("lastBooksetId", bsId)
            storage.put("lastType", 1)
            true
        } catch (exception: Exception) {
            logger.error("[BooksetManagerService] selectBookset error", exception.message)
            false
        }
    }
}
