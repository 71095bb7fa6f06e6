/*
 * Keeps snapshots and two key sets (child-navigating and finishing) in a singleton, keyed by
 * string; writes ignore blank keys, and clear removes a key from all three.
 */
package cn.valrorio.book.pages.book.car.customer.records

internal object RecordsPageStateCache {
    /**
     * Holds one snapshot per key; saving again under the same key replaces the earlier one.
     */
    private val snapshots = mutableMapOf<String, RecordsPageSnapshot>()
    private val childNavigatingKeys = mutableSetOf<String>()
    private val finishingKeys = mutableSetOf<String>()

    fun save(key: String, snapshot: RecordsPageSnapshot) {
        // Blank keys are never stored, so get with a blank key returns null.
        if (key.isBlank()) return
        snapshots[key] = snapshot
    }

    fun get(key: String): RecordsPageSnapshot? {
        return snapshots[key]
    }

    fun markChildNavigating(key: String) {
        if (key.isBlank()) return
        childNavigatingKeys.add(key)
    }

    fun clearChildNavigating(key: String) {
        childNavigatingKeys.remove(key)
    }

    fun isChildNavigating(key: String): Boolean {
        return childNavigatingKeys.contains(key)
    }

    fun markFinishing(key: String) {
        if (key.isBlank()) return
        finishingKeys.add(key)
    }

    fun isFinishing(key: String): Boolean {
        return finishingKeys.contains(key)
    }

    /**
     * Finishing keys are removed only here, so a key stays marked finishing until clear runs.
     */
    fun clear(key: String) {
        snapshots.remove(key)
        childNavigatingKeys.remove(key)
        finishingKeys.remove(key)
    }
}
