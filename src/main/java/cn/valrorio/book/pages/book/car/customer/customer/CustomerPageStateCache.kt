/*
 * Keeps in-memory page snapshots and two flag sets, child-navigating and finishing, all keyed by a
 * cache key string that lives as long as the process. The save and mark calls ignore blank keys,
 * while get, the checks, clearChildNavigating and clear accept any key.
 */
package cn.valrorio.book.pages.book.car.customer.customer

internal object CustomerPageStateCache {
    private val snapshots = mutableMapOf<String, CustomerPageSnapshot>()
    private val childNavigatingKeys = mutableSetOf<String>()
    private val finishingKeys = mutableSetOf<String>()

    fun save(key: String, snapshot: CustomerPageSnapshot) {
        if (key.isBlank()) return
        snapshots[key] = snapshot
    }

    fun get(key: String): CustomerPageSnapshot? {
        return snapshots[key]
    }

    fun markChildNavigating(key: String) {
        if (key.isBlank()) return
        childNavigatingKeys += key
    }

    fun clearChildNavigating(key: String) {
        childNavigatingKeys -= key
    }

    fun isChildNavigating(key: String): Boolean {
        return childNavigatingKeys.contains(key)
    }

    fun markFinishing(key: String) {
        if (key.isBlank()) return
        finishingKeys += key
    }

    fun isFinishing(key: String): Boolean {
        return finishingKeys.contains(key)
    }

    /**
     * Removing the key from all three collections means a later page with the same key starts with
     * no saved state and no flags.
     */
    fun clear(key: String) {
        snapshots.remove(key)
        childNavigatingKeys -= key
        finishingKeys -= key
    }
}
