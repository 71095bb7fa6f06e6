/*
 * Keeps the user's ordering of books and booksets and combines a saved order with the lists
 * currently held by the book and bookset managers. A saved order is a JSON array of type, id and
 * sort entries. It is cached in memory per user id, read from local storage on load, fetched from
 * the server on refresh, and written both locally and remotely on submit. mergeCurrentItems is the
 * shared path: it applies a saved order to the current items and appends any item the order does
 * not mention. A submitted order stays pending until its save finishes, so a refresh during that
 * time returns the submitted order instead of the server copy.
 */
package cn.valrorio.book.pages.book.common.book_sort

import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object BookSortStore {
    private const val GET_URL = "user/get/bookSorts"
    private const val SAVE_URL = "user/set/bookSorts"

    /**
     * SupervisorJob keeps one failed save from cancelling the scope, so later submits can still
     * launch.
     */
    private val saveScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * These three fields are written both by callers and by the IO save coroutine. Volatile makes
     * each single write visible, but the three are not updated together atomically.
     */
    @Volatile
    private var memoryUserId = 0L

    @Volatile
    private var memorySorts = ""

    @Volatile
    private var pendingSorts = ""

    /**
     * Books come first, then booksets, each in the order its manager holds them.
     */
    fun buildCurrentItems(): List<BooksSortItem> {
        val result = mutableListOf<BooksSortItem>()
        bookManagerService.books.forEach { book ->
            result.add(
                BooksSortItem(
                    type = "book",
                    id = book.bookId,
                    name = book.bookName,
                    overview = book.bookType == "总览账本",
                    book = book.copy(),
                )
            )
        }
        booksetManagerService.booksets.forEach { bookset ->
            result.add(
                BooksSortItem(
                    type = "bookset",
                    id = bookset.bsId,
                    name = bookset.name,
                    bookset = bookset.copy(),
                )
            )
        }
        return result
    }

    /**
     * Config entries are matched by key against the type:id string built from each entry. Entries
     * for items that no longer exist are skipped, and a repeated key keeps only its first
     * position. Example: config [bookset 3 sort 1, book 7 sort 2] with current [book 7, book 9,
     * bookset 3] gives bookset 3, book 7, then book 9. Blank or unparsable input returns the
     * current order.
     */
    fun mergeCurrentItems(raw: String): List<BooksSortItem> {
        val current = buildCurrentItems()
        val config = parseConfig(raw)
        if (config.isEmpty()) return current
        val currentByKey = current.associateBy { it.key }
        val ordered = LinkedHashSet<String>()
        val result = mutableListOf<BooksSortItem>()
        // sortedBy is stable, so entries with equal sort values keep their array order.
        config.sortedBy { it.sort }.forEach { item ->
            val key = "${item.type}:${item.id}"
            val target = currentByKey[key] ?: return@forEach
            if (ordered.add(key)) result.add(target)
        }
        // Items missing from the saved order keep their current position at the end
        current.forEach { item ->
            if (ordered.add(item.key)) result.add(item)
        }
        return result
    }

    /**
     * The memory cache is used only when it belongs to this user and is non-blank. Otherwise local
     * storage is read and cached, but rememberSorts skips user ids of zero or less, so those ids
     * read local storage on every call.
     */
    suspend fun load(): List<BooksSortItem> {
        val userId = userService.getRuntimeUserId()
        val memory = memorySorts.takeIf { memoryUserId == userId && it.isNotBlank() }
        if (memory != null) {
            return mergeCurrentItems(memory)
        }
        val localRaw = userService.getLocalBookSort(userId)
        rememberSorts(userId, localRaw)
        return mergeCurrentItems(localRaw)
    }

    suspend fun refreshFromServer(): List<BooksSortItem> {
        val userId = userService.getRuntimeUserId()
        // Without a positive user id, the current lists are returned and neither the server nor
        // the cache is touched.
        if (userId <= 0L) return buildCurrentItems()

        val resp = httpManager.post<Map<String, Any?>>(
            GET_URL,
            mapOf("userId" to userId),
        )
        if (responseCode(resp) != 200) {
            throw IllegalStateException(responseMessage(resp, "排序刷新失败"))
        }

        val data = responseSortsToJson(resp["data"])
        // An unsaved local submission takes precedence over the server copy
        val memory = pendingSorts.takeIf { memoryUserId == userId && it.isNotBlank() }
        if (memory != null) {
            return mergeCurrentItems(memory)
        }

        // Local storage is written before memory, so a failed write throws and leaves the memory
        // cache unchanged.
        val saveLocal = userService.saveLocalBookSort(userId, data)
        if (!saveLocal) {
            throw IllegalStateException("排序本地缓存失败")
        }
        rememberSorts(userId, data)
        return mergeCurrentItems(data)
    }

    /**
     * Memory is updated before the save starts, so load returns the new order at once. Both
     * callbacks run on the main dispatcher after the save.
     */
    fun submit(
        items: List<BooksSortItem>,
        onSuccess: () -> Unit = {},
        onFailure: (Throwable) -> Unit = {},
    ) {
        val userId = userService.getRuntimeUserId()
        if (userId <= 0L) {
            onFailure(IllegalStateException("用户信息错误"))
            return
        }
        val sorts = toSortsJson(items)
        rememberSorts(userId, sorts)
        pendingSorts = sorts
        saveScope.launch {
            val result = runCatching { save(userId, sorts) }
            // Pending is cleared only if no newer submit has replaced it, so a later submission
            // stays pending until its own save ends.
            if (pendingSorts == sorts) {
                pendingSorts = ""
            }
            withContext(Dispatchers.Main.immediate) {
                if (result.isSuccess) onSuccess()
                result.exceptionOrNull()?.let(onFailure)
            }
        }
    }

    /**
     * Updates only the memory cache, without writing locally or to the server.
     */
    fun applyMemoryOrder(items: List<BooksSortItem>): List<BooksSortItem> {
        val userId = userService.getRuntimeUserId()
        val sorts = toSortsJson(items)
        rememberSorts(userId, sorts)
        return mergeCurrentItems(sorts)
    }

    /**
     * Local and remote writes run concurrently. A server error is reported before a local failure,
     * and an exception from either one cancels the other through coroutineScope.
     */
    private suspend fun save(userId: Long, sorts: String) {
        coroutineScope {
            val local = async {
                userService.saveLocalBookSort(userId, sorts)
            }
            val remote = async {
                httpManager.post<Map<String, Any?>>(
                    SAVE_URL,
                    mapOf(
                        "userId" to userId,
                        "sorts" to sorts,
                    ),
                )
            }
            val resp = remote.await()
            if (responseCode(resp) != 200) {
                throw IllegalStateException(responseMessage(resp, "排序保存失败"))
            }
            if (!local.await()) {
                throw IllegalStateException("排序本地缓存失败")
            }
        }
    }

    /**
     * sort is the 1-based list position, so the third item gets sort 3.
     */
    private fun toSortsJson(items: List<BooksSortItem>): String {
        val result = JSONArray()
        items.forEachIndexed { index, item ->
            result.put(
                JSONObject()
                    .put("type", item.type)
                    .put("id", item.id)
                    .put("sort", index + 1)
            )
        }
        return result.toString()
    }

    private fun rememberSorts(userId: Long, sorts: String) {
        // A blank order is stored as "[]" so that the non-blank check in load still treats an
        // empty order as cached.
        if (userId <= 0L) return
        memoryUserId = userId
        memorySorts = sorts.ifBlank { "[]" }
    }

    /**
     * Accepts a raw string, a list, or a nested sorts field inside a map or JSONObject. Anything
     * else becomes an empty array.
     */
    private fun responseSortsToJson(data: Any?): String {
        return when (data) {
            is String -> data.ifBlank { "[]" }
            is List<*> -> JSONArray(data).toString()
            is Map<*, *> -> responseSortsToJson(data["sorts"])
            is JSONObject -> responseSortsToJson(data.opt("sorts"))
            is JSONArray -> data.toString()
            else -> "[]"
        }
    }

    private fun parseConfig(raw: String): List<BookSortConfigItem> {
        if (raw.isBlank()) return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    val type = item.optString("type").trim()
                    val id = item.optLong("id")
                    // optLong gives 0 for a missing id, so such entries are dropped together with
                    // unknown types.
                    if ((type != "book" && type != "bookset") || id <= 0L) {
                        continue
                    }
                    // A missing or non-positive sort falls back to the 1-based array position. Any
                    // parse error yields an empty list, and mergeCurrentItems then keeps the
                    // current order.
                    val sort = item.optInt("sort").takeIf { it > 0 } ?: (index + 1)
                    add(BookSortConfigItem(type = type, id = id, sort = sort))
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * A numeric code is preferred, then a numeric status, then either one parsed from a string. If
     * none is found the result is 0, which callers treat as failure.
     */
    private fun responseCode(resp: Map<String, Any?>): Int {
        when (val code = resp["code"]) {
            is Number -> return code.toInt()
        }
        when (val status = resp["status"]) {
            is Number -> return status.toInt()
        }
        resp["code"]?.toString()?.toIntOrNull()?.let { return it }
        resp["status"]?.toString()?.toIntOrNull()?.let { return it }
        return 0
    }

    private fun responseMessage(resp: Map<String, Any?>, fallback: String): String {
        // A missing or blank msg uses the fallback text.
        return resp["msg"]?.toString()?.takeIf { it.isNotBlank() } ?: fallback
    }
}
