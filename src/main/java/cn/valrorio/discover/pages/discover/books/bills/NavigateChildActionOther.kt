/*
 * Binds the navigate callback, return-state key, pager state and tab list at construction. Each
 * invocation hands these, plus the incoming key and data map, straight to navigateChild.
 */
package cn.valrorio.discover.pages.discover.books.bills

import androidx.compose.foundation.pager.PagerState

import kotlin.enums.EnumEntries

internal class NavigateChildActionOther(
    val onNavigate: (String, Map<String, Any?>) -> Unit,
    val returnStateKey: String,
    val pagerState: PagerState,
    val tabs: EnumEntries<BillsTab>,
) : (String, Map<String, Any>) -> Unit {
    override fun invoke(key: String, data: Map<String, Any>) {
        navigateChild(onNavigate, returnStateKey, pagerState, tabs, key, data)
    }
}
