/*
 * Predicate that tells whether a car-age option is the current one; a stored "全部" is matched as
 * "不限", so that option shows as selected.
 */
package cn.valrorio.book.pages.book.common.filter

import androidx.compose.runtime.MutableState

private class CarAgeMatches(
    private val filter: MutableState<CommonFilterState>
) : (String) -> Boolean {
    override fun invoke(item: String): Boolean {
        val carAge = readFilter(filter).carAge
        val selected = if (carAge == "全部") "不限" else carAge
        return selected == item
    }
}
