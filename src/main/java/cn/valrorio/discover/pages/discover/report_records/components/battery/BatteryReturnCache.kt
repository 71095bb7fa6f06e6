/*
 * Keeps page states in memory per bookId for the life of the process. clear() empties the map and
 * blocks later saves until the next restore() call allows them again.
 */
package cn.valrorio.discover.pages.discover.report_records.components.battery

/**
 * BatteryReturnCache — 返回状态暂存仓库
 */
object BatteryReturnCache {
    private val states = mutableMapOf<Long, BatteryReturnState>()
    /**
     * Is set by clear(), so a save that arrives after clearing does not put the old state back.
     */
    private var discardSaves = false

    fun restore(bookId: Long): BatteryReturnState? {
        // Reading a state turns saving back on.
        discardSaves = false
        return states[bookId]
    }

    fun save(bookId: Long, state: BatteryReturnState) {
        if (!discardSaves) {
            states[bookId] = state
        }
    }

    fun clear() {
        states.clear()
        discardSaves = true
    }
}
