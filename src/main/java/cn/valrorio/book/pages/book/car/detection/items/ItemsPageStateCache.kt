/*
 * Keeps page snapshots in one shared map keyed by string, and take hands each saved snapshot back
 * only once.
 */
package cn.valrorio.book.pages.book.car.detection.items

object ItemsPageStateCache {
    /**
     * A later save under the same key replaces the earlier snapshot.
     */
    private val snapshots = mutableMapOf<String, ItemsPageSnapshot>()

    fun save(key: String, snapshot: ItemsPageSnapshot) {
        // Snapshots are never stored under a blank key, so take on a blank key returns null.
        if (key.isBlank()) return
        snapshots[key] = snapshot
    }

    fun take(key: String): ItemsPageSnapshot? {
        // Removing on read makes a second take with the same key return null until it is saved
        // again.
        return snapshots.remove(key)
    }

    fun clear(key: String) {
        snapshots.remove(key)
    }
}
