package cn.valrorio.discover.pages.discover.report_records.components.maintain

object MaintainReturnCache {
    private val states = mutableMapOf<Long, MaintainReturnState>()

    // Set by clear() so that saves are ignored until the next restore()
    private var discardSaves = false

    /**
     * Restoring re-enables saves that a clear() turned off.
     */
    fun restore(bookId: Long): MaintainReturnState? {
        discardSaves = false
        return states[bookId]
    }

    fun save(bookId: Long, state: MaintainReturnState) {
        if (!discardSaves) {
            states[bookId] = state
        }
    }

    /**
     * Later saves are dropped until the next restore, so a pending save cannot bring back cleared
     * state.
     */
    fun clear() {
        states.clear()
        discardSaves = true
    }
}
