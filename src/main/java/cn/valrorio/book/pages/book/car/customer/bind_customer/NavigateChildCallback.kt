/*
 * Adapts navigateChild to a function of route and params, binding the cache key, the page's tab,
 * target id, book list and selected book holders, and the navigate callback state. The holders
 * themselves are passed rather than their values, so each call sees the current state.
 */
package cn.valrorio.book.pages.book.car.customer.bind_customer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class NavigateChildCallback(
    private val cacheKey: String,
    private val currentTab: MutableIntState,
    private val targetId: MutableState<Long>,
    private val books: MutableState<List<BindCustomerBookInfo>>,
    private val book: MutableState<BindCustomerBookInfo>,
    private val latestOnNavigate: State<(String, Map<String, Any>) -> Unit>,
) : (String, Map<String, Any>) -> Unit {
    override fun invoke(route: String, params: Map<String, Any>) {
        navigateChild(
            cacheKey,
            currentTab,
            targetId,
            books,
            book,
            latestOnNavigate,
            route,
            params
        )
    }
}
