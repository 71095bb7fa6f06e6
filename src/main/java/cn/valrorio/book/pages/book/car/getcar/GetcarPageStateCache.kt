/*
 * Keeps at most one page snapshot process-wide and hands it back once, and only for a matching
 * route key.
 */
package cn.valrorio.book.pages.book.car.getcar

object GetcarPageStateCache {
    private var snapshot: GetcarPageSnapshot? = null
    private var routeKey: String = ""

    fun save(value: GetcarPageSnapshot) {
        routeKey = value.routeState.cacheKey()
        snapshot = value
    }

    /**
     * An empty slot or a wrong key returns null and leaves the slot as it is. A match empties the
     * slot, so a second call returns null.
     */
    fun consume(key: String): GetcarPageSnapshot? {
        val current = snapshot ?: return null
        if (routeKey != key) return null
        snapshot = null
        routeKey = ""
        return current
    }

    fun clear() {
        snapshot = null
        routeKey = ""
    }
}
