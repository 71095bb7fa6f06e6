/*
 * Keeps one CustomerTipPageState per user and book pair, capped at 16, so tab and list state
 * survive leaving the page; get creates it on first use and clear discards it.
 */
package cn.valrorio.book.pages.book.customer.customer_tip

internal object CustomerTipPageStateStore {
    private const val MAX_STATE_COUNT = 16

    // Access-ordered, so the least recently used state is dropped once the limit is exceeded.
    private val states = object : LinkedHashMap<String, CustomerTipPageState>(MAX_STATE_COUNT, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CustomerTipPageState>?): Boolean {
            return size > MAX_STATE_COUNT
        }
    }

    /**
     * Synchronized because a get on an access-ordered map reorders entries, so even lookups change
     * the map.
     */
    @Synchronized
    fun get(userId: Long, bookId: Long): CustomerTipPageState {
        return states.getOrPut(key(userId, bookId)) { CustomerTipPageState() }
    }

    @Synchronized
    fun clear(userId: Long, bookId: Long) {
        states.remove(key(userId, bookId))
    }

    /**
     * User 7 and book 3 give the key "7:3".
     */
    private fun key(userId: Long, bookId: Long): String = "$userId:$bookId"
}
