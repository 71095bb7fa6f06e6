/*
 * Pairs one raw car record with its parsed detail and builds a list key from it.
 */
package cn.valrorio.discover.pages.discover.wholesale.wholesale

import cn.valrorio.discover.pages.discover.wholesale.wholesale.components.item.WholesaleBillDetail

/**
 * 单个车型行及其车源详情。
 */
data class WholesaleCarRow(
    val id: Long = 0L,
    val raw: Map<String, Any?> = emptyMap(),
    val detail: WholesaleBillDetail = WholesaleBillDetail()
) {
    /**
     * Ids of zero or below fall back to the raw map's hash, so rows with equal maps get the same
     * key.
     */
    fun stableKey(): String = if (id > 0L) "wholesale_item_$id" else "wholesale_item_${raw.hashCode()}"
}
