/*
 * Predicate that marks a sort option as selected only when it exactly equals the stored sort, with
 * no default value substituted.
 */
package cn.valrorio.book.pages.book.common.filter

import androidx.compose.runtime.MutableState

private class SortMatches(
    private val filter: MutableState<CommonFilterState>
) : (String) -> Boolean {
    override fun invoke(option: String): Boolean {
        return readFilter(filter).sort == option
    }
}
