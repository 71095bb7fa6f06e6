/*
 * Holds page snapshots in memory, keyed by string, so that each saved snapshot can be read back at
 * most once through take.
 */
package cn.valrorio.book.pages.book.car.battery_report

internal object BatteryReportPageStateCache {
    private val snapshots = mutableMapOf<String, BatteryReportPageSnapshot>()

    fun save(key: String, snapshot: BatteryReportPageSnapshot) {
        // Blank keys are ignored, and saving under an existing key replaces the earlier snapshot.
        if (key.isNotBlank()) {
            snapshots[key] = snapshot
        }
    }

    // Returns the stored snapshot and removes it from the cache
    fun take(key: String): BatteryReportPageSnapshot? {
        return snapshots.remove(key)
    }

    fun clear(key: String) {
        snapshots.remove(key)
    }
}
