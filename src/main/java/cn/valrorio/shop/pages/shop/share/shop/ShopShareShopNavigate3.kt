/*
 * Turns a route and a parameter map into a navigateToChild call, along with the page state holders
 * that call needs: navigation flag, tabs, poster tick and language.
 */
package cn.valrorio.shop.pages.shop.share.shop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.components.ShareLayoutLanguageCode

/**
 * This has a single-expression body and returns the callee's result unchanged. The MutableState
 * and MutableIntState objects are shared rather than copied, so updates made inside are visible
 * outside.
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
