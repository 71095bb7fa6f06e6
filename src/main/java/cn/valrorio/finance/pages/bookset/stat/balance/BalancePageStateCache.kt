/*
 * Holds at most one page snapshot in memory, shared by every caller of this object.
 */
package cn.valrorio.finance.pages.bookset.stat.balance

internal object BalancePageStateCache {
    private var snapshot: BalancePageSnapshot? = null

    fun get(bsId: Long): BalancePageSnapshot? {
        val cached = snapshot ?: return null
        // A different bsId returns null but leaves the stored snapshot in place until save or
        // clear replaces it.
        return if (cached.bsId == bsId) cached else null
    }

    fun save(snapshot: BalancePageSnapshot) {
        this.snapshot = snapshot
    }

    fun clear() {
        snapshot = null
    }
}
