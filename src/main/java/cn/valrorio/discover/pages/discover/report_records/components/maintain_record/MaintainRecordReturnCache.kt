/*
 * Keeps per-book list state in memory so a page can be restored on return. clear() drops all
 * entries and blocks saves until restore() is called.
 */
package cn.valrorio.discover.pages.discover.report_records.components.maintain_record

internal object MaintainRecordReturnCache {
    private val states = mutableMapOf<Long, MaintainRecordReturnState>()

    // Set by clear(); saves are ignored until the next restore().
    private var discardSaves = false

    /**
     * Restoring turns saves back on even when this book has no stored state, in which case it
     * returns null.
     */
    fun restore(bookId: Long): MaintainRecordReturnState? {
        discardSaves = false
        return states[bookId]
    }

    fun save(bookId: Long, state: MaintainRecordReturnState) {
        if (!discardSaves) states[bookId] = state
    }

    fun clear() {
        states.clear()
        discardSaves = true
    }
}
