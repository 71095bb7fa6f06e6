/*
 * Builds the list's navigation callback. It routes each route and params pair through
 * navigatePreservingPage with the page and scroll state, and multiPane decides clearSelections.
 */
package cn.valrorio.shop.pages.home

import androidx.compose.foundation.ScrollState

internal fun navigateFromList(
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
