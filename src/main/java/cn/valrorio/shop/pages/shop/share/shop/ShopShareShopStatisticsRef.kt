/*
 * Builds a callback that, when invoked, calls onStatistics with the coroutine scope and the page's
 * navigation, tab, poster and language state holders.
 */
package cn.valrorio.shop.pages.shop.share.shop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.components.ShareLayoutLanguageCode

import kotlinx.coroutines.CoroutineScope

/**
 * Calling this function runs nothing. The returned lambda captures the holders by reference, so
 * onStatistics sees their values at the moment of each invocation, and each invocation calls
 * onStatistics again.
 */
private fun shopShareShopStatisticsRef(
    scope: CoroutineScope,
    navigatingToChild: MutableState<Boolean>,
    onNavigate: (String, Map<String, Any>) -> Unit,
    loadedTabs: MutableSet<Int>,
    currentTabIndex: MutableIntState,
    posterRefreshTick: MutableIntState,
    showLang: MutableState<Boolean>,
    shareLanguageCode: MutableState<ShareLayoutLanguageCode>
): () -> Unit = {
    onStatistics(
        scope = scope,
        navigatingToChild = navigatingToChild,
        onNavigate = onNavigate,
        loadedTabs = loadedTabs,
        currentTabIndex = currentTabIndex,
        posterRefreshTick = posterRefreshTick,
        showLang = showLang,
        shareLanguageCode = shareLanguageCode
    )
}
