/*
 * Holds one return snapshot across screen disposal, with a flag that can cancel exactly one
 * following save.
 */
package cn.valrorio.discover.pages.discover.report_records

internal object ReportRecordsReturnCache {
    private var state: ReportRecordsReturnState? = null
    private var discardNextSave = false

    /**
     * Restoring also cancels a pending skip, so a save after restore is stored even if clear() ran
     * earlier.
     */
    fun restore(): ReportRecordsReturnState? {
        discardNextSave = false
        return state
    }

    fun save(nextState: ReportRecordsReturnState) {
        // For example, clear() then save(a) keeps state null, and a second save(b) stores b.
        if (discardNextSave) {
            discardNextSave = false
            return
        }
        state = nextState
    }

    // Drops the cached state and makes the next save() a no-op.
    fun clear() {
        state = null
        discardNextSave = true
    }
}
