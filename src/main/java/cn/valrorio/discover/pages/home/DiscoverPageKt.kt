/*
 * Builds the tappable cell groups of the discover home page as Compose column content. Each cell
 * is pressed while the shared selectedTab value equals its label, and its tap hands that same
 * label to navigateWithTransition, or to openWholesale, openCitywide, openMarket or onVinInput.
 * Every tap also shares one lastClickTime, scrollState, debounce value and coroutine scope.
 * SectionBlock wraps a group in a white, full-width column, and SectionLine draws the indented
 * dividers between cells.
 */
package cn.valrorio.discover.pages.home

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import cn.valrorio.discover.R
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import cn.valrorio.common.components.DividerLine

// Car report cells; when vinOnly is set only the VIN lookup cell is shown.
@Composable
internal fun ColumnScope.carServiceSection(
    vinOnly: Boolean,
    pageState: DiscoverPageState,
    scrollState: ScrollState,
    debounceMillis: Long,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    selectedTab: MutableState<String>,
    lastClickTime: MutableLongState,
) {
    // With vinOnly true, the three report cells and their dividers are skipped, so the divider
    // before the VIN cell becomes the first thing drawn in the column.
    if (!vinOnly) {
        // The tap lambda is keyed on pageState, scrollState, debounceMillis, scope and onNavigate
        // only. If a caller swaps in different selectedTab or lastClickTime objects while those
        // keys stay equal, the remembered lambda keeps the objects it first captured. This cell
        // always shows the hot mark, while the others ask hasHot with a keyword.
        DiscoverCell(
            icon = R.drawable.maintain_icon,
            text = "查出险记录", rightText = "24小时即查即得",
            navigationPressed = selectedTab.value == "查出险记录", showHot = true,
            tip = "车信盟报告",
            onTap = remember(pageState, scrollState, debounceMillis, scope, onNavigate) {
                { navigateWithTransition(lastClickTime, pageState, scrollState, debounceMillis, selectedTab, scope, onNavigate, tab = "查出险记录", route = "pages/discover/car_maintain/car_maintain/car_maintain") }
            })
        // The divider sits inside the flag check, so turning maintainRecord off removes both the
        // cell and its line and leaves no doubled divider.
        if (pageState.config.maintainRecord) {
            SectionLine()
            DiscoverCell(
                icon = R.drawable.maintenance_icon,
                text = "查维保记录", rightText = "24小时即查即得",
                navigationPressed = selectedTab.value == "查维保记录", showHot = hasHot(pageState.config, "查维保"),
                tip = "车信盟报告",
                onTap = remember(pageState, scrollState, debounceMillis, scope, onNavigate) {
                    { navigateWithTransition(lastClickTime, pageState, scrollState, debounceMillis, selectedTab, scope, onNavigate, tab = "查维保记录", route = "pages/discover/car_maintain_record/car_maintain_record/car_maintain_record") }
                })
        }
        // This cell shows a 59dp-wide right icon in place of the tip text the two cells above use.
        // Like the maintenance cell, it appears only when its config flag is set.
        if (pageState.config.batteryReport) {
            SectionLine()
            DiscoverCell(
                icon = R.drawable.battery_battery,
                text = "新能源车电池报告", rightText = "24小时即查即得",
                navigationPressed = selectedTab.value == "新能源车电池报告", showHot = hasHot(pageState.config, "新能源"),
                rightIconRes = R.drawable.common_xin, rightIconWidth = 59.dp,
                onTap = remember(pageState, scrollState, debounceMillis, scope, onNavigate) {
                    { navigateWithTransition(lastClickTime, pageState, scrollState, debounceMillis, selectedTab, scope, onNavigate, tab = "新能源车电池报告", route = "pages/discover/battery_report/battery_report/battery_report") }
                })
        }
    }
    SectionLine()
    // The route here is not fixed. onVinInput receives a callback taking a route and params, and
    // that callback forwards both through navigateWithTransition under this cell's tab label.
    DiscoverCell(
        icon = R.drawable.vin_icon,
        iconSize = 19.5.dp,
        text = "车架号查车型", rightText = "免费",
        navigationPressed = selectedTab.value == "车架号查车型", showHot = hasHot(pageState.config, "车架号"),
        onTap = remember(pageState, scope, scrollState, debounceMillis, onNavigate) {
            { onVinInput(pageState, scope = scope, onNavigate = { route, params ->
                navigateWithTransition(lastClickTime, pageState, scrollState, debounceMillis, selectedTab, scope, onNavigate, tab = "车架号查车型", route = route, params = params)
            }) }
        })
}

// Dealer network cells: nationwide wholesale, peer network and peer purchase requests.
@Composable
internal fun ColumnScope.wholesaleSection(
    pageState: DiscoverPageState,
    scrollState: ScrollState,
    debounceMillis: Long,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    selectedTab: MutableState<String>,
    lastClickTime: MutableLongState,
) {
    // This cell pairs the suffixed fields pendingCount2 and newCar2. The red dot appears only when
    // the car name has non-blank text, and the play mark appears only when the preview is a video.
    DiscoverCell(
        icon = R.drawable.wholesale_icon,
        text = "全国批发", tip = "安全急速批发",
        navigationPressed = selectedTab.value == "全国批发", showHot = hasHot(pageState.config, "全国批发"),
        badgeCount = pageState.pendingCount2,
        rightText = pageState.newCar2.name,
        rightTextWidth = 130.dp,
        rightIconUrl = newCarPreview(pageState.newCar2),
        showRightRedDot = pageState.newCar2.name.isNotBlank(),
        showRightPlay = pageState.newCar2.isVideo,
        onTap = remember(pageState, scrollState, debounceMillis, scope, onNavigate) { { openWholesale(pageState, scope, onNavigate, lastClickTime, scrollState, debounceMillis, selectedTab) } })
    SectionLine()
    // Same layout as the wholesale cell, but it reads the unsuffixed pendingCount and newCar, so
    // the two counters and previews must not be swapped.
    DiscoverCell(
        icon = R.drawable.citywide_icon,
        text = "同行内网", tip = "同行车源共享共销",
        navigationPressed = selectedTab.value == "同行内网", showHot = hasHot(pageState.config, "同行合作"),
        badgeCount = pageState.pendingCount,
        rightText = pageState.newCar.name,
        rightTextWidth = 130.dp,
        rightIconUrl = newCarPreview(pageState.newCar),
        showRightRedDot = pageState.newCar.name.isNotBlank(),
        showRightPlay = pageState.newCar.isVideo,
        onTap = remember(pageState, scrollState, debounceMillis, scope, onNavigate) { { openCitywide(pageState, scope, onNavigate, lastClickTime, scrollState, debounceMillis, selectedTab) } })
    SectionLine()
    // The purchase-request cell has no badge, right text or preview, only the label, tip and hot
    // mark.
    DiscoverCell(
        icon = R.drawable.market_icon,
        text = "同行求购", tip = "同行合作互惠共赢",
        navigationPressed = selectedTab.value == "同行求购", showHot = hasHot(pageState.config, "车源求购"),
        onTap = remember(pageState, scrollState, debounceMillis, scope, onNavigate) { { openMarket(pageState, scope, onNavigate, lastClickTime, scrollState, debounceMillis, selectedTab) } })
}

/**
 * Unlike the sections above, onTap is not wrapped in remember, so a new lambda is built on every
 * recomposition. The time parameter fills the same pageKey argument that the other sections fill
 * with debounceMillis.
 */
@Composable
internal fun ColumnScope.breakRulesCell(
    pageState: DiscoverPageState,
    scrollState: ScrollState,
    time: Long,
    scope: CoroutineScope,
    onTransition: (String, Map<String, Any?>) -> Unit,
    query: MutableState<String>,
    clickTime: MutableLongState
) {
    // The pressed color shows only while the query holds exactly this cell's title string.
    DiscoverCell(
        icon = R.drawable.break_rules_icon,
        text = "违章查询",
        navigationPressed = query.value == "违章查询",
        showHot = hasHot(pageState.config, "违章"),
        rightText = "此功能由第三方提供",
        onTap = {
            navigateWithTransition(
                navigationRequestId = clickTime,
                state = pageState,
                scrollState = scrollState,
                pageKey = time,
                selectedTab = query,
                scope = scope,
                onNavigate = onTransition,
                tab = "违章查询",
                route = "pages/discover/break_rules2/break_rules"
            )
        }
    )
}

// The entry id changes on every call so each opening is treated as a new calculator entry.
internal fun calculatorRouteParams(index: Int): Map<String, Any> {
    // Example: index 2 when System.nanoTime returns 123456 gives index 2 and calculatorEntryId
    // "123456_2". nanoTime counts from an arbitrary origin, so the id only separates calls and
    // carries no date.
    return mapOf(
        "index" to index,
        "calculatorEntryId" to "${System.nanoTime()}_$index"
    )
}
/**
 * Composable content for a section is laid out top to bottom and start-aligned.
 */
@Composable
internal fun SectionBlock(
    top: Dp = 0.dp,
    bottom: Dp = 0.dp,
    content: @Composable ColumnScope.() -> Unit
) {
    // Padding comes before background in the modifier chain, so the top and bottom gaps show
    // whatever lies behind the column, and only the inner area is white.
    Column(
        modifier = Modifier
            .padding(top = top, bottom = bottom)
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content
    )
}

/**
 * Every divider in this file uses the 55dp default.
 */
@Composable
internal fun SectionLine(leftPadding: Dp = 55.dp) {
    DividerLine(paddingLeft = leftPadding)
}
