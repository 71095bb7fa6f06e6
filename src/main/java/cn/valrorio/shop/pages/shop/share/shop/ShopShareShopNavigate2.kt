/*
 * Routes a navigation request to navigateToChild, passing the route, its parameters and the page's
 * mutable navigation, tab, poster and language holders.
 */
package cn.valrorio.shop.pages.shop.share.shop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.components.ShareLayoutLanguageCode

/**
 * Only the argument order differs from the call, since every argument is named. The result is
 * navigateToChild's result, and writes to the shared holders reach the caller's state.
 */
private fun ShopShareShopNavigate(
    route: String,
    param: Map<String, Any>,
    navigatingToChild: MutableState<Boolean>,
    onNavigate: (String, Map<String, Any>) -> Unit,
    loadedTabs: MutableSet<Int>,
    currentTabIndex: MutableIntState,
    posterRefreshTick: MutableIntState,
    showLang: MutableState<Boolean>,
    shareLanguageCode: MutableState<ShareLayoutLanguageCode>
) = navigateToChild(
    navigatingToChild = navigatingToChild,
    onNavigate = onNavigate,
    loadedTabs = loadedTabs,
    currentTabIndex = currentTabIndex,
    posterRefreshTick = posterRefreshTick,
    showLang = showLang,
    shareLanguageCode = shareLanguageCode,
    route = route,
    param = param
)
