package cn.valrorio.discover.pages.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.services.getUserService
import cn.valrorio.discover.R
import kotlinx.coroutines.flow.distinctUntilChanged

private const val BATTERY_REPORT_ROUTE = "pages/discover/battery_report/battery_report/battery_report"
private const val BREAK_RULES_ROUTE = "pages/discover/break_rules2/break_rules"
private const val CALCULATOR_ROUTE = "pages/discover/calculator/calculator"

@Composable
fun rememberDiscoverPageState(): DiscoverPageState = remember { DiscoverPageState() }

@Composable
fun DiscoverPage(
    state: DiscoverPageState = rememberDiscoverPageState(),
    multiPane: Boolean = false,
    detailVisible: Boolean = false,
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    // Read through this holder so the effect keyed only on state sees the current multiPane
    // without restarting.
    val multiPaneState = rememberUpdatedState(multiPane)
    val userId = getUserService().user.userId
    // Restore the scroll position: the in-memory value first, then the per-user cache.
    val initialScroll = remember(userId) {
        // A stored value of 0 counts as unset, so a page scrolled to the very top falls back to
        // the per-user cache.
        state.scrollValue.takeIf { it > 0 } ?: DiscoverScrollPositionCache.read(userId)
    }
    // rememberScrollState reads the initial value only when the scroll state is first created, so
    // a later change of userId does not move the scroll.
    val scrollState = rememberScrollState(initialScroll)
    val backgroundColor = colorResource(R.color.color_F0F0F0)
    val hideTrade = getUserService().user.hideTrade
    // An empty string means no navigation entry is pressed.
    val navigationPressedKey = remember { mutableStateOf("") }
    val detailLockUntil = remember { mutableLongStateOf(0L) }

    LaunchedEffect(state) {
        // The flag lives on the state object, so reload runs once per state rather than each time
        // the page re-enters composition.
        if (!state.initialized) {
            reload(state, scope)
            state.initialized = true
        }
    }
    // Keyed on userId so each position is written to the cache of the user who is signed in now;
    // every distinct value is written.
    LaunchedEffect(scrollState, userId) {
        snapshotFlow { scrollState.value }
            .distinctUntilChanged()
            .collect { value ->
                state.scrollValue = value
                DiscoverScrollPositionCache.write(userId, value)
            }
    }
    // Clear the pressed navigation key once no detail pane is shown beside the list.
    LaunchedEffect(multiPane, detailVisible) {
        if (!multiPane || !detailVisible) {
            navigationPressedKey.value = ""
        }
    }
    // Keyed only on state, so userId and the other values are captured when the effect starts and
    // are not updated while it runs.
    DisposableEffect(state) {
        discoverPageEffect(state, scope, detailLockUntil, multiPaneState, navigationPressedKey, scrollState, userId)
    }

    Column(modifier = Modifier
        .fillMaxSize()
        .background(backgroundColor)) {
        Column(modifier = Modifier
            .fillMaxSize()
            .verticalScroll(state = scrollState)
            .background(backgroundColor)) {
            Spacer(modifier = Modifier
                .statusBarsPadding()
                .height(44.dp))
            if (state.config.living) {
                SectionBlock(bottom = 10.dp) {
                    LivingSection(state, scrollState, userId, scope, onNavigate, navigationPressedKey, detailLockUntil)
                }
            }
            SectionBlock {
                ToolsSection(hideTrade, state, scrollState, userId, scope, onNavigate, navigationPressedKey, detailLockUntil)
            }
            SectionBlock(top = 10.dp) {
                ToolGroupsSection(state, scrollState, userId, scope, onNavigate, navigationPressedKey, detailLockUntil)
            }
            // Hidden when either the user hides trade or the config turns the section off.
            if (!hideTrade && state.config.qimoyiBuy) {
                SectionBlock(top = 10.dp) {
                    QimoyiBuySection(state, scrollState, userId, scope, onNavigate, navigationPressedKey, detailLockUntil)
                }
            }
            if (state.config.shopUrl.isNotBlank()) {
                SectionBlock(top = 10.dp) {
                    ShopSection(state, scrollState, userId, scope, onNavigate, navigationPressedKey, detailLockUntil)
                }
            }
            SectionBlock(top = 10.dp) {
                ServicesSection(state, scrollState, userId, scope, onNavigate, navigationPressedKey, detailLockUntil)
            }
            if (state.config.breakrules) {
                SectionBlock(top = 10.dp) {
                    BreakRulesSection(state, scrollState, userId, scope, onNavigate, navigationPressedKey, detailLockUntil)
                }
            }
            Spacer(modifier = Modifier.height(25.dp))
        }
    }
}
