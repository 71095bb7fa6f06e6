/*
 * Holds one list snapshot per book set and type in process memory, so a list can be restored
 * later; clear drops every stored snapshot.
 */
package cn.valrorio.finance.pages.bookset.stat.vouchers_book.components.items

import kotlin.ranges.coerceAtLeast

internal object VoucherBookItemsStateCache {
    private val snapshots = mutableMapOf<String, VoucherBookItemsSnapshot>()

    fun get(bsId: Long, type: Int): VoucherBookItemsSnapshot? = snapshots[cacheKey(bsId, type)]

    fun save(bsId: Long, type: Int, snapshot: VoucherBookItemsSnapshot) {
        // Replaces any earlier snapshot stored under the same key.
        snapshots[cacheKey(bsId, type)] = snapshot
    }

    fun clear() {
        snapshots.clear()
    }

    /**
     * Negative ids collapse to 0, so bsId -5 with type 2 shares the key "0:2" with bsId 0.
     */
    private fun cacheKey(bsId: Long, type: Int): String = "${bsId.coerceAtLeast(0L)}:$type"
}
