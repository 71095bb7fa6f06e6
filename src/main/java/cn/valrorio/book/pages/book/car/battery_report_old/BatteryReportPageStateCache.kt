/*
 * Keeps page snapshots in memory by string key; saving again under a key replaces the old
 * snapshot, and take removes what it returns, so each saved snapshot is handed back at most once.
 */
package cn.valrorio.book.pages.book.car.battery_report_old

object BatteryReportPageStateCache {
    private val snapshots = mutableMapOf<String, BatteryReportPageSnapshot>()

    fun save(key: String, snapshot: BatteryReportPageSnapshot) {
        // Blank keys are ignored, so nothing is stored for an empty or whitespace key and a later
        // take with it returns null.
        if (key.isNotBlank()) {
            snapshots[key] = snapshot
        }
    }

    fun take(key: String): BatteryReportPageSnapshot? {
        return snapshots.remove(key)
    }

    fun clear(key: String) {
        snapshots.remove(key)
    }
}
