/*
 * Forwards a route and its parameter map to navigateToChild, together with the page's navigation
 * flag, loaded-tab set, tab index, poster tick and language state holders.
 */
package cn.valrorio.shop.pages.shop.share.shop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.components.ShareLayoutLanguageCode

/**
 * The expression body returns whatever navigateToChild returns. The holders are passed by
 * reference, so any change navigateToChild makes to them is seen by the page.
 */
private fun shopShareShopNavigate(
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
