/*
 * Keeps at most one page snapshot in memory, and each save replaces the previous one.
 */
package cn.valrorio.finance.pages.bookset.stat.subledger

object SubledgerPageStateCache {
    private var snapshot: SubledgerPageSnapshot? = null

    fun get(bsId: Long): SubledgerPageSnapshot? {
        // A snapshot saved for a different bsId is ignored and gives null.
        return snapshot?.takeIf { it.bsId == bsId }
    }

    fun save(snapshot: SubledgerPageSnapshot) {
        this.snapshot = snapshot
    }

    fun clear() {
        snapshot = null
    }
}
