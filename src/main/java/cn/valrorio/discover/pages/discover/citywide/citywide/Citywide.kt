/*
 * Renders a discover page with a navigation bar, an optional scrolling announcement board and a
 * car list from CitywideCars. On first composition it loads the board text from configService and
 * records a page visit with systemService. On disposal it reports leaving the page. It clears
 * CitywideCarsReturnCache unless the page is being left for a child page. The navigatingToChild
 * flag links the navigation callback to that disposal step.
 */
package cn.valrorio.discover.pages.discover.citywide.citywide

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import cn.valrorio.common.components.BoardMarquee
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.systemService
import cn.valrorio.common.utils.ThemeUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.configService
import cn.valrorio.discover.pages.discover.citywide.citywide.components.cars.CitywideCars
import cn.valrorio.discover.pages.discover.citywide.citywide.components.cars.CitywideCarsReturnCache
import cn.valrorio.discover.services.asMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private val CitywideBoardRed = Color(0xFFC40000)

/**
 * This entry point and the two below are identical wrappers around CitywideScreen, so any of the
 * three names shows the same page.
 */
@Composable
fun DiscoverCitywideCitywidePage(params: Map<String, Any?> = emptyMap(), onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }) {
    CitywideScreen(params, onBack, onNavigate)
}

@Composable
fun DiscoverCitywideCitywideCitywidePage(params: Map<String, Any?> = emptyMap(), onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }) {
    CitywideScreen(params, onBack, onNavigate)
}

@Composable
fun CitywidePage(params: Map<String, Any?> = emptyMap(), onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }) {
    CitywideScreen(params, onBack, onNavigate)
}

@Composable
private fun CitywideScreen(params: Map<String, Any?>, onBack: () -> Unit, onNavigate: (String, Map<String, Any?>) -> Unit) {
    // Uses a map nested under "data" first, then one under "params", and otherwise the raw params.
    // For example, {"data": {"id": 5}} yields {"id": 5}. The value is recomputed only when params
    // changes.
    val pageParams = remember(params) { asMap(params["data"]) ?: asMap(params["params"]) ?: params }
    var marketBoard by remember { mutableStateOf("") }
    var pageVisitId by remember { mutableIntStateOf(0) }
    var navigatingToChild by remember { mutableStateOf(false) }
    // Computed once per composition: a current timestamp if the cache holds a pending shake,
    // otherwise 0, and passed to CitywideCars as returnShakeSignal.
    val initialRefreshTime = remember {
        if (CitywideCarsReturnCache.hasPendingShake()) System.currentTimeMillis() else 0L
    }

    // Runs once when the screen enters composition. pageVisitId stays 0 until visitPage returns,
    // which later decides whether leavePage is sent.
    LaunchedEffect(Unit) {
        marketBoard = configService.getConfig().marketBoard
        pageVisitId = systemService.visitPage(3)
        systemService.reportBehaviorLog("查看", "同行内网")
    }

    DisposableEffect(Unit) {
        onDispose {
            // The return cache is kept only while a child page is open
            if (!navigatingToChild) {
                CitywideCarsReturnCache.clearOnPageExit()
            }
            // The id is copied before launching because the composition scope is gone at this
            // point, so the report runs in a new IO scope. An id of 0 means the visit was never
            // recorded, so nothing is sent.
            val leavingPageId = pageVisitId
            if (leavingPageId > 0) CoroutineScope(Dispatchers.IO).launch { systemService.leavePage(leavingPageId) }
        }
    }

    Column(Modifier.fillMaxSize().background(citywideThemeColor("#FFFFFF")), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The back button clears the cache directly, since a back press is always a real exit and
        // not a move to a child page.
        NavBar("同行内网", navBackgroundColor = citywideThemeColor("#FFFFFF"), titleColor = citywideThemeColor("#333333"), backIconColor = citywideThemeColor("#333333"), onBackClick = {
            CitywideCarsReturnCache.clearOnPageExit()
            onBack()
        })
        if (marketBoard.isNotBlank()) {
            Row(Modifier.fillMaxWidth().height(26.dp).background(citywideThemeColor("#F0F0F0")).clickable {
                // Splits on the full-width colon at most once. "Title：Body" shows "Title" as the
                // heading and "Body" as the content. Text without that colon uses the fixed
                // default heading and shows the whole text.
                val board = marketBoard.split("：", limit = 2)
                Uni.showModal(title = if (board.size == 1) "公告" else board[0], content = if (board.size == 1) board[0] else board[1], showCancel = false, confirmText = "确定")
            }.padding(horizontal = 10.dp)) {
                BoardMarquee(marketBoard, true, 6f, -1, true, fontColor = CitywideBoardRed, fontSize = 14f, fontWeight = FontWeight.Bold, heightValue = 26f)
            }
        }
        // weight(1f) gives the list all height left below the bar and board.
        CitywideCars(
            returnShakeSignal = initialRefreshTime,
            routeParam = pageParams,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            onNavigate = { url, navParams ->
                navigatingToChild = true
                onNavigate(url, navParams ?: emptyMap())
            }
        )
    }
}

@Composable
internal fun citywideThemeColor(hex: String): Color {
    val darkMode = displayService.isDarkMode().collectAsState().value
    return ThemeUtil.getComposeColor(hex, darkMode)
}
