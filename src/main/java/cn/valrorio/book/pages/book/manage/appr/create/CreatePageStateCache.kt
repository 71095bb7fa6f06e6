/*
 * Keeps page snapshots in memory per key and lets one survive only a trip to a child page. Callers
 * save a snapshot and mark the key before navigating. takeForChildReturn then consumes both, and a
 * take without the mark discards the snapshot.
 */
package cn.valrorio.book.pages.book.manage.appr.create

internal object CreatePageStateCache {
    private val snapshots = mutableMapOf<String, CreatePageSnapshot>()
    /**
     * Keys whose page has left for a child page; each mark is removed by the next take, finish or
     * clear.
     */
    private val childNavigatingKeys = mutableSetOf<String>()

    // Hands back the saved snapshot only when coming back from a child page; otherwise drops it
    fun takeForChildReturn(key: String): CreatePageSnapshot? {
        if (!childNavigatingKeys.remove(key)) {
            snapshots.remove(key)
            return null
        }
        return snapshots.remove(key)
    }

    fun save(key: String, snapshot: CreatePageSnapshot) {
        snapshots[key] = snapshot
    }

    fun markChildNavigating(key: String) {
        childNavigatingKeys.add(key)
    }

    /**
     * Has the same effect as clear: it drops both the snapshot and the mark.
     */
    fun finishChildReturn(key: String) {
        snapshots.remove(key)
        childNavigatingKeys.remove(key)
    }

    fun isChildNavigating(key: String): Boolean = key in childNavigatingKeys

    fun clear(key: String) {
        snapshots.remove(key)
        childNavigatingKeys.remove(key)
    }
}
