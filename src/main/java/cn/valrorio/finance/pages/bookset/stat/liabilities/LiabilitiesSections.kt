/*
 * Groups liabilities report rows into five lists (assetFllow, debtFllow, assetFllowNot,
 * debtFllowNot, owner), each empty by default.
 */
package cn.valrorio.finance.pages.bookset.stat.liabilities

import cn.valrorio.finance.pages.bookset.stat.liabilities.components.item.LiabilitiesItemData

internal data class LiabilitiesSections(
    val assetFllow: List<LiabilitiesItemData> = emptyList(),
    val debtFllow: List<LiabilitiesItemData> = emptyList(),
    val assetFllowNot: List<LiabilitiesItemData> = emptyList(),
    val debtFllowNot: List<LiabilitiesItemData> = emptyList(),
    val owner: List<LiabilitiesItemData> = emptyList()
) {
    /**
     * True whenever assetFllow has no rows, whatever the other four lists hold.
     */
    val isEmpty: Boolean
        get() = assetFllow.isEmpty()
}
