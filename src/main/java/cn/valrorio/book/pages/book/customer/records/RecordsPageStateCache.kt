/*
 * Keeps snapshots and two flag sets per page key in process-wide memory, so a page can save its
 * state when disposed and restore it later under the same key.
 */
package cn.valrorio.book.pages.book.customer.records

internal object RecordsPageStateCache {
    private val snapshots = linkedMapOf<String, RecordsPageSnapshot>()
    private val childNavigatingKeys = linkedSetOf<String>()
    private val finishingKeys = linkedSetOf<String>()

    fun save(key: String, snapshot: RecordsPageSnapshot) {
        // Blank keys are never stored, so get on a blank key returns null.
        if (key.isBlank()) return
        snapshots[key] = snapshot
    }

    fun get(key: String): RecordsPageSnapshot? = snapshots[key]

    fun markChildNavigating(key: String) {
        // Blank keys are ignored here and in markFinishing, so the is-checks return false for
        // them.
        if (key.isNotBlank()) childNavigatingKeys.add(key)
    }

    fun clearChildNavigating(key: String) {
        childNavigatingKeys.remove(key)
    }

    fun isChildNavigating(key: String): Boolean = childNavigatingKeys.contains(key)

    fun markFinishing(key: String) {
        if (key.isNotBlank()) finishingKeys.add(key)
    }

    fun isFinishing(key: String): Boolean = finishingKeys.contains(key)

    /**
     * Drops the key from all three collections; the dispose effect calls this for finishing pages.
     */
    fun clear(key: String) {
        snapshots.remove(key)
        childNavigatingKeys.remove(key)
        finishingKeys.remove(key)
    }
}
