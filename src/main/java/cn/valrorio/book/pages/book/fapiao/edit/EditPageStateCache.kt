/*
 * Keeps edit-page snapshots and a set of keys marked as leaving for a child page, both indexed by
 * the same string key. A caller calls markChildNavigating and save before leaving, then
 * takeForChildReturn on coming back to get the snapshot.
 */
package cn.valrorio.book.pages.book.fapiao.edit

internal object EditPageStateCache {
    private val snapshots = linkedMapOf<String, EditPageSnapshot>()
    private val childNavigatingKeys = linkedSetOf<String>()

    // A saved snapshot is only handed back when returning from a child page; otherwise it is discarded.
    fun takeForChildReturn(key: String): EditPageSnapshot? {
        // Both entries are removed on every call, so a second call for the same key returns null
        // until the key is marked and saved again.
        if (!childNavigatingKeys.remove(key)) {
            snapshots.remove(key)
            return null
        }
        return snapshots.remove(key)
    }

    fun save(key: String, snapshot: EditPageSnapshot) {
        snapshots[key] = snapshot
    }

    fun markChildNavigating(key: String) {
        childNavigatingKeys += key
    }

    fun finishChildReturn(key: String) {
        snapshots.remove(key)
        childNavigatingKeys.remove(key)
    }

    fun isChildNavigating(key: String): Boolean = childNavigatingKeys.contains(key)

    fun clear(key: String) {
        snapshots.remove(key)
        childNavigatingKeys.remove(key)
    }
}
