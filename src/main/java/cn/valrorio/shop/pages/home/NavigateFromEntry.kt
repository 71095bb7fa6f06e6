/*
 * Builds the entry's navigation callback. It forwards each route and params pair to
 * navigatePreservingPage with the page state and scroll state, and sets clearSelections from
 * multiPane.
 */
package cn.valrorio.shop.pages.home

import androidx.compose.foundation.ScrollState

internal fun navigateFromEntry(
    state: ShopPageState,
    scrollState: ScrollState,
    multiPane: Boolean,
    onNavigate: (String, Map<String, Any?>) -> Unit
): (String, Map<String, Any?>) -> Unit = { route, params ->
    navigatePreservingPage(
        state = state,
        scrollState = scrollState,
        clearSelections = multiPane,
        navigate = onNavigate,
        url = route,
        params = params
    )
}
