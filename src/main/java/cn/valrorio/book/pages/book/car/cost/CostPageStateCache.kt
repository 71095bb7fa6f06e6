/*
 * Keeps cost page state in process memory, keyed by string: a saved snapshot plus three flag sets
 * for child navigation, finishing and a one-time total-amount focus request. clear(key) removes
 * that key's entry from all four collections.
 */
package cn.valrorio.book.pages.book.car.cost

internal object CostPageStateCache {
    /**
     * Saving again under the same key replaces the earlier snapshot; only clear removes entries.
     */
    private val snapshots = linkedMapOf<String, CostPageSnapshot>()
    private val childNavigatingKeys = linkedSetOf<String>()
    private val finishingKeys = linkedSetOf<String>()
    private val totalAmountFocusOnReturnKeys = linkedSetOf<String>()

    fun save(key: String, snapshot: CostPageSnapshot) {
        // Blank keys are never stored, so get on a blank key returns null.
        if (key.isBlank()) return
        snapshots[key] = snapshot
    }

    fun get(key: String): CostPageSnapshot? = snapshots[key]

    fun markChildNavigating(key: String) {
        if (key.isNotBlank()) childNavigatingKeys += key
    }

    fun clearChildNavigating(key: String) {
        childNavigatingKeys -= key
    }

    fun isChildNavigating(key: String): Boolean = key in childNavigatingKeys

    fun requestTotalAmountFocusOnReturn(key: String) {
        if (key.isNotBlank()) totalAmountFocusOnReturnKeys += key
    }

    /**
     * remove returns true only if the key was present, so a request is reported once and then
     * dropped.
     */
    fun consumeTotalAmountFocusOnReturn(key: String): Boolean = totalAmountFocusOnReturnKeys.remove(key)

    fun markFinishing(key: String) {
        if (key.isNotBlank()) finishingKeys += key
    }

    fun isFinishing(key: String): Boolean = key in finishingKeys

    fun clear(key: String) {
        snapshots.remove(key)
        childNavigatingKeys -= key
        finishingKeys -= key
        totalAmountFocusOnReturnKeys -= key
    }
}
