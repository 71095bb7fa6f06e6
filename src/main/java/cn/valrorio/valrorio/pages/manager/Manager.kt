/*
 * Shows a management screen with a nav bar, a two-tab bar and a content area that switches between
 * a book or bookset view and a shop management page. The starting tab comes from route params,
 * where setLive or setLang force the shop tab and an "index" entry can pick a tab, combined with
 * file-level variables that remember the last route identity and the last tab. Tab clicks go
 * through selectManagerTab, which updates both the Compose state and the remembered tab, so a
 * later resolveManagerInitialTab call sees the user's latest choice.
 */
package cn.valrorio.valrorio.pages.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

import cn.valrorio.book.pages.book.manage.manage.BookManageComponent
import cn.valrorio.valrorio.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.StandardTabItem
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.finance.pages.bookset.manage.manage.BooksetManageComponent
import cn.valrorio.shop.pages.shop.manage.manage.ShopManageShopManagePage

/*
 * 管理企业主页面
 */

private const val MANAGER_TAB_BOOK = 0
private const val MANAGER_TAB_SHOP = 1
/**
 * Shared by every ManagerPage call and compared by reference (===), not by equals.
 */
private var lastManagerRouteIdentity: Any? = null
/**
 * Written both when an initial tab is resolved and on each tab click.
 */
private var lastManagerTabIndex: Int = MANAGER_TAB_BOOK

@Composable
fun ManagerPage(params: Map<String, Any?> = emptyMap(), routeIdentity: Any? = null, onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }) {
    // Recomputed only when a different params map is passed; null means the params make no
    // explicit request.
    val requestedTabValue = remember(params) { resolveManagerRequestedTab(params) }
    // A new routeIdentity creates fresh state and re-runs resolution, which also records that
    // identity; recompositions with the same identity keep this state and leave the file-level
    // variables alone.
    var currentTabState = remember(routeIdentity) {
        val initialTab = resolveManagerInitialTab(routeIdentity, requestedTabValue)
        mutableIntStateOf(initialTab)
    }
    Column(
        modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(
            title = "管理企业",
            titleColor = colorResource(R.color.color_333333),
            rightText = "我的客服",
            onBackClick = onBack,
            onRightClick = { onNavigate("pages/user/services/services", emptyMap()) }
        )
        // Keyed on the state object so the lambda stays the same instance, which lets the tab
        // items' remember(onTabSelected) keep their click lambdas.
        val onChangeTab = remember(currentTabState) {
            { index: Int ->
                selectManagerTab(currentTabState, index)
            }
        }
        ManagerTabBar(currentTabState.intValue, onChangeTab)
        Box(
            modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0)),
            contentAlignment = Alignment.TopStart
        ) {
            if (currentTabState.intValue == MANAGER_TAB_BOOK) {
                // Within the book tab, the service's showBookset flag chooses the bookset view
                // over the book view.
                if (bookManagerService.showBookset) {
                    BooksetManageComponent(params = params, onBack = onBack, onNavigate = onNavigate)
                } else {
                    BookManageComponent(params = params as Map<String, Any>, onBack = onBack, onNavigate = onNavigate)
                }
            } else {
                ShopManageShopManagePage(params = params, onBack = onBack, onNavigate = onNavigate)
            }
        }
    }
}

// Re-entering the same route instance restores the last selected tab; otherwise the requested tab wins.
private fun resolveManagerInitialTab(routeIdentity: Any?, requestedTabIndex: Int?): Int {
    // For example, if the same route object returns after the shop tab (1) was chosen, this gives
    // 1 even when params ask for 0; a null identity never matches.
    return if (routeIdentity != null && lastManagerRouteIdentity === routeIdentity) {
        lastManagerTabIndex
    } else {
        // A new identity with no usable index, for example, falls back to the last tab, such as 1.
        requestedTabIndex ?: lastManagerTabIndex
    }.also { targetTab ->
        lastManagerRouteIdentity = routeIdentity
        lastManagerTabIndex = targetTab
    }
}

@Composable
private fun ManagerTabBar(
    currentTabIndex: Int,
    onTabSelected: (Int) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().height(35.dp).background(colorResource(R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        StandardTabItem(
            title = "账本账套",
            selected = currentTabIndex == MANAGER_TAB_BOOK,
            indicatorWidth = 45.dp,
            startPadding = 15.dp,
            onClick = remember(onTabSelected) { { onTabSelected(MANAGER_TAB_BOOK) } },
            first = true
        )
        StandardTabItem(
            title = "管理店铺",
            selected = currentTabIndex == MANAGER_TAB_SHOP,
            indicatorWidth = 45.dp,
            startPadding = 5.dp,
            onClick = remember(onTabSelected) { { onTabSelected(MANAGER_TAB_SHOP) } },
            first = false
        )
    }
}

private fun resolveManagerRequestedTab(params: Map<String, Any?>): Int? {
    // These flags take precedence over index: setLive="yes" with index=0 still gives the shop tab.
    val setLive = parseRouteBoolean(params["setLive"])
    val setLang = parseRouteBoolean(params["setLang"])
    if (setLive || setLang) {
        return MANAGER_TAB_SHOP
    }
    // A missing key returns null so the remembered tab applies, while an explicit index=0
    // resolves to the book tab through the check below.
    if (!params.containsKey("index")) {
        return null
    }
    val indexValue = parseRouteIndex(params["index"])
    // Out-of-range values like 5 or -1 map to null rather than the book tab, so the remembered
    // tab is kept.
    return indexValue.takeIf { it == MANAGER_TAB_SHOP || it == MANAGER_TAB_BOOK }
}

/**
 * Examples: 1.9 truncates to 1, " 1 " gives 1, "abc" and null give 0, true gives 1; other numbers
 * such as 5 are returned as they are and filtered by the caller.
 */
private fun parseRouteIndex(value: Any?): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull() ?: MANAGER_TAB_BOOK
        is Boolean -> if (value) MANAGER_TAB_SHOP else MANAGER_TAB_BOOK
        else -> MANAGER_TAB_BOOK
    }
}

/**
 * Examples: " TRUE " is true, 2.5 truncates to 2 and is true, 0.5 truncates to 0 and is false;
 * strings such as "on" are false.
 */
private fun parseRouteBoolean(value: Any?): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> {
            val normalized = value.trim().lowercase()
            normalized == "1" || normalized == "true" || normalized == "yes"
        }
        else -> false
    }
}

private fun selectManagerTab(
    currentTabState: MutableIntState,
    targetTab: Int
) {
    // Keeps the index within the two tabs: 3 becomes 1 and -2 becomes 0.
    val clampedIndex = targetTab.coerceIn(MANAGER_TAB_BOOK, MANAGER_TAB_SHOP)
    currentTabState.intValue = clampedIndex
    // Recording the choice here is what lets a later re-entry with the same route restore this
    // tab.
    lastManagerTabIndex = clampedIndex
}
