/*
 * Passes a navigation request, meaning a route plus parameters, to navigateToChild together with
 * the page's navigation, tab, poster refresh and language state holders.
 */
package cn.valrorio.shop.pages.shop.share.shop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.components.ShareLayoutLanguageCode

/**
 * This adds no logic of its own, and every parameter goes through by name. Since the holders are
 * shared objects, navigateToChild can change the page state the caller reads.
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
