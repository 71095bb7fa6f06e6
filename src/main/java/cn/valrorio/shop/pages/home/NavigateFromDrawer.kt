/*
 * Builds the drawer's navigation callback. Each route and params pair is handed to
 * navigatePreservingPage along with the page state and scroll state, and multiPane is passed
 * through as clearSelections.
 */
package cn.valrorio.shop.pages.home

import androidx.compose.foundation.ScrollState

internal fun navigateFromDrawer(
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
