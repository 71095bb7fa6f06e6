/*
 * Keeps one wholesale page snapshot between page instances; after clearOnPageExit, the next save
 * wipes it instead of storing it, unless restore runs first.
 */
package cn.valrorio.discover.pages.discover.wholesale.wholesale

internal object WholesaleReturnStateStore {
    private var snapshot: WholesaleReturnSnapshot? = null
    private var discardNextSave: Boolean = false

    @Synchronized
    fun restore(userId: Long): WholesaleReturnSnapshot? {
        discardNextSave = false
        val current = snapshot ?: return null
        // A snapshot saved for another user is not returned, but it stays stored.
        return current.takeIf { it.userId == userId }
    }

    @Synchronized
    fun save(snapshotValue: WholesaleReturnSnapshot) {
        if (discardNextSave) {
            discardNextSave = false
            snapshot = null
            return
        }
        snapshot = snapshotValue
    }

    @Synchronized
    fun clearOnPageExit() {
        snapshot = null
        discardNextSave = true
    }
}
