/*
 * Refreshes the main tab bar from readMainTabs, recomputes whether the current minishop is a
 * market, restores the selection, then hands the new state to scheduleHomeClipboardVinCheck.
 */
package cn.valrorio.valrorio.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.book.pages.home.BookPageState
import cn.valrorio.valrorio.router.Navigator
import cn.valrorio.shop.pages.home.ShopPageState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Reloads the tabs and keeps the selected tab by its title, falling back to the old index.
internal suspend fun reloadMainTabs(
    latestMainTabs: State<List<TabItem>>,
    latestSelectedTab: State<Int>,
    mainTabs: MutableState<List<TabItem>>,
    currentShopIsMarket: MutableState<Boolean>,
    selectedTab: MutableIntState,
    coroutineScope: CoroutineScope,
    clipboardVinCheckJob: MutableState<Job?>,
    navigator: Navigator,
    bookPageState: BookPageState,
    shopPageState: ShopPageState
) {
    // This is read before mainTabs is replaced, so it names the tab that was showing; an
    // out-of-range index yields the first default tab text.
    val currentTabTitle = latestMainTabs.value.getOrNull(latestSelectedTab.value)?.title ?: defaultMainTabTexts.first()
    val nextMainTabs = readMainTabs()
    mainTabs.value = nextMainTabs
    currentShopIsMarket.value = isCurrentMinishopMarket()
    // Example: old tabs [A, B, C] with index 2 selected ("C") and new tabs [A, B]; no "C" is
    // found, so index 2 is clamped to 1.
    selectedTab.intValue = nextMainTabs.indexOfFirst { it.title == currentTabTitle }.let { index ->
        if (index >= 0) index else latestSelectedTab.value.coerceIn(0, nextMainTabs.lastIndex)
    }
    // This runs last, so the scheduled check gets the new tabs, selection and market flag.
    scheduleHomeClipboardVinCheck(
        coroutineScope,
        clipboardVinCheckJob,
        mainTabs,
        selectedTab,
        navigator,
        bookPageState,
        shopPageState,
        currentShopIsMarket,
        800L
    )
}
