/*
 * Keeps page snapshots in memory, keyed by string, so a page's state can be restored when a child
 * screen returns. A snapshot is handed back only if its key was first marked with
 * markChildNavigating. Otherwise, taking it just drops it. Blank keys are never stored.
 */
package cn.valrorio.book.pages.book.daily.create

internal object DailyCreatePageStateCache {
    private val snapshots = mutableMapOf<String, DailyCreatePageSnapshot>()
    private val childNavigatingKeys = mutableSetOf<String>()

    fun takeForChildReturn(key: String): DailyCreatePageSnapshot? {
        // Removing the mark consumes it, so a second take for the same key returns null.
        if (!childNavigatingKeys.remove(key)) {
            snapshots.remove(key)
            return null
        }
        return snapshots.remove(key)
    }

    fun save(key: String, snapshot: DailyCreatePageSnapshot) {
        if (key.isNotBlank()) snapshots[key] = snapshot
    }

    fun saveIfAbsent(key: String, snapshot: DailyCreatePageSnapshot) {
        if (key.isNotBlank() && !snapshots.containsKey(key)) snapshots[key] = snapshot
    }

    fun markChildNavigating(key: String) {
        if (key.isNotBlank()) childNavigatingKeys += key
    }

    fun discardChildSnapshot(key: String) {
        snapshots.remove(key)
        childNavigatingKeys.remove(key)
    }

    fun isChildNavigating(key: String): Boolean = key in childNavigatingKeys

    fun clear(key: String) {
        snapshots.remove(key)
        childNavigatingKeys.remove(key)
    }
}
