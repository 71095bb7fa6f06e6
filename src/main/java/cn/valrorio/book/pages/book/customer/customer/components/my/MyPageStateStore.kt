/*
 * Caches one MyPageState per user and book, dropping the least recently accessed entry beyond 16;
 * non-positive ids get a fresh, uncached state.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem

/**
 * 我的页面 - 状态管理
 */
internal object MyPageStateStore {
    private const val MAX_STATE_COUNT: Int = 16
    /**
     * The true flag orders iteration by access, so each get moves its entry last and the first
     * entry is the least recently used.
     */
    private val states = LinkedHashMap<String, MyPageState>(MAX_STATE_COUNT, 0.75f, true)

    @Synchronized
    fun get(
        userId: Long,
        bookId: Long,
        initialDataList: List<CustomerListItem>,
    ): MyPageState {
        if (userId <= 0L || bookId <= 0L) return MyPageState(initialDataList = initialDataList)
        val key = "$userId:$bookId"
        val existing = states[key]
        // A cached state is returned as-is; initialDataList only seeds new states.
        if (existing != null) return existing

        val created = MyPageState(initialDataList = initialDataList)
        states[key] = created
        // 超出上限时淘汰最久未访问的状态
        while (states.size > MAX_STATE_COUNT) {
            val first = states.entries.firstOrNull() ?: break
            val firstKey = first.key ?: break
            states.remove(firstKey)
        }
        return created
    }

    @Synchronized
    fun clear(
        userId: Long,
        bookId: Long,
    ) {
        if (userId <= 0L || bookId <= 0L) return
        states.remove("$userId:$bookId")
    }
}
