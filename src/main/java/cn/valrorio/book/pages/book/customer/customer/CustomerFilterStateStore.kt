/*
 * Keeps filter snapshots in a process-wide concurrent map keyed by user, book and tab. Calls with
 * a non-positive user or book id are ignored.
 */
package cn.valrorio.book.pages.book.customer.customer

import java.util.concurrent.ConcurrentHashMap

object CustomerFilterStateStore {
    private val snapshots = ConcurrentHashMap<String, CustomerFilterSnapshot>()

    fun get(userId: Long, bookId: Long, tabType: Int): CustomerFilterSnapshot? {
        if (userId <= 0L || bookId <= 0L) return null
        return snapshots[key(userId, bookId, tabType)]
    }

    fun put(userId: Long, bookId: Long, tabType: Int, snapshot: CustomerFilterSnapshot) {
        if (userId <= 0L || bookId <= 0L) return
        snapshots[key(userId, bookId, tabType)] = snapshot
    }

    /**
     * Dotted, so it never equals a map key; invalid ids yield an empty string.
     */
    fun callbackKey(userId: Long, bookId: Long, tabType: Int, slot: String = "filter"): String {
        if (userId <= 0L || bookId <= 0L) return ""
        return "customer.filter.$userId.$bookId.$tabType.$slot"
    }

    fun clear(userId: Long, bookId: Long) {
        if (userId <= 0L || bookId <= 0L) return
        // The trailing colon keeps user 1 book 2 from matching book 23, and every tab of that pair
        // is removed.
        val prefix = "$userId:$bookId:"
        snapshots.keys.removeAll { key -> key.startsWith(prefix) }
    }

    private fun key(userId: Long, bookId: Long, tabType: Int): String = "$userId:$bookId:$tabType"
}
