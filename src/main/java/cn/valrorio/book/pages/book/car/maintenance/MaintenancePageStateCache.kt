/*
 * Keeps page snapshots in memory by string key; take hands a snapshot back once and removes it, so
 * a second take returns null.
 */
package cn.valrorio.book.pages.book.car.maintenance

internal object MaintenancePageStateCache {
    private val snapshots = linkedMapOf<String, MaintenancePageSnapshot>()

    fun save(key: String, snapshot: MaintenancePageSnapshot) {
        // Blank keys are ignored, so nothing is stored for them.
        if (key.isBlank()) return
        snapshots[key] = snapshot
    }

    fun take(key: String): MaintenancePageSnapshot? {
        return snapshots.remove(key)
    }

    fun clear(key: String) {
        snapshots.remove(key)
    }
}
