/*
 * A two-argument callable that captures the navigation callback, return-state key, pager state and
 * tab entries. On each call it passes them, along with the given key and data, to navigateChild.
 */
package cn.valrorio.discover.pages.discover.books.bills

import androidx.compose.foundation.pager.PagerState

import kotlin.enums.EnumEntries

internal class NavigateChildAction(
    val onNavigate: (String, Map<String, Any?>) -> Unit,
    val returnStateKey: String,
    val pagerState: PagerState,
    val tabs: EnumEntries<BillsTab>,
) : (String, Map<String, Any>) -> Unit {
    override fun invoke(key: String, data: Map<String, Any>) {
        navigateChild(onNavigate, returnStateKey, pagerState, tabs, key, data)
    }
}
