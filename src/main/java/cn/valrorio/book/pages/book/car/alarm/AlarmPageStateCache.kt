/*
 * Keeps at most one saved page snapshot and a child-navigation flag in process-wide mutable state.
 */
package cn.valrorio.book.pages.book.car.alarm

internal object AlarmPageStateCache {
    private var snapshot: AlarmPageSnapshot? = null
    private var childNavigating: Boolean = false

    fun save(nextSnapshot: AlarmPageSnapshot) {
        snapshot = nextSnapshot
    }

    /**
     * Returns the snapshot only once: reading it also clears the snapshot and the flag, so a
     * second call yields null.
     */
    fun consume(): AlarmPageSnapshot? {
        val result = snapshot
        snapshot = null
        childNavigating = false
        return result
    }

    fun markChildNavigating() {
        childNavigating = true
    }

    fun isChildNavigating(): Boolean = childNavigating

    fun clear() {
        snapshot = null
        childNavigating = false
    }
}
