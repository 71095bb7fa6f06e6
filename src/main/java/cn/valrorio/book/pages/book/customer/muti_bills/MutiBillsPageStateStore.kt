/*
 * In-memory map of page snapshots, shared across the process by the object, keyed by caller-chosen
 * strings.
 */
package cn.valrorio.book.pages.book.customer.muti_bills

object MutiBillsPageStateStore {
    private val snapshots = mutableMapOf<String, MutiBillsPageSnapshot>()

    fun get(key: String): MutiBillsPageSnapshot? {
        return snapshots[key]
    }

    fun save(key: String, snapshot: MutiBillsPageSnapshot) {
        // Blank keys are never stored, so get on a blank key returns null.
        if (key.isBlank()) return
        // Saving an existing key replaces its earlier snapshot.
        snapshots[key] = snapshot
    }

    fun clear(key: String) {
        snapshots.remove(key)
    }
}
