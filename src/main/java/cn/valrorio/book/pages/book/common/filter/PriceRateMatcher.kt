/*
 * Predicate for marking the selected price-range entry; it reads priceRate on every call, and a
 * whitespace-only value also matches 不限.
 */
package cn.valrorio.book.pages.book.common.filter

import androidx.compose.runtime.MutableState

/** PriceRateMatcher 判断当前选中的价格区间是否与给定条目匹配。 */
internal class PriceRateMatcher(
    private val filter: MutableState<CommonFilterState>,
) : (String) -> Boolean {

    /** 判断指定价格区间文案是否为当前选中值，未选时视为「不限」。 */
    override fun invoke(it: String): Boolean {
        val priceRate = readFilter(filter).priceRate.ifBlank { "不限" }
        return priceRate == it
    }
}
