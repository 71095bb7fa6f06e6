/*
 * Predicate for carport options; a blank stored carport counts as "全部", so that option shows as
 * selected by default.
 */
package cn.valrorio.book.pages.book.common.filter

import androidx.compose.runtime.MutableState

private class CarportMatches(
    private val filter: MutableState<CommonFilterState>
) : (String) -> Boolean {
    override fun invoke(item: String): Boolean {
        val selected = readFilter(filter).carport.ifBlank { "全部" }
        return selected == item
    }
}
