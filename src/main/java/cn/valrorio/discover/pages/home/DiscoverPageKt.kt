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
private fun ColumnScope.carServiceSection(
    vinOnly: Boolean,
    pageState: DiscoverPageState,
    scrollState: ScrollState,
    debounceMillis: Long,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any>) -> Unit,
    selectedTab: MutableState<String>,
    lastClickTime: MutableLongState,
) {
    // Only the VIN lookup cell below stays visible when vinOnly is set; the three report cells and
    // their dividers are skipped.
    if (!vinOnly) {
        // The hot mark is fixed on here, while the other cells ask hasHot with a keyword that is
        // not always the same as their title.
        DiscoverCell(
            iconRes = R.drawable.maintain_icon,
            title = "查出险记录", subtitle = "24小时即查即得",
            isSelected = currentTab(selectedTab) == "查出险记录", isHot = true,
            badge = "车信盟报告",
            onClick = remember(pageState, scrollState, debounceMillis, scope, onNavigate) {
                { navigateWithTransition(lastClickTime, pageState, scrollState, debounceMillis, selectedTab, scope, onNavigate, title = "查出险记录", route = "pages/discover/car_maintain/car_maintain/car_maintain") }
            })
        // Each divider sits inside its config check so that a hidden cell leaves no extra divider
        // behind.
        if (pageState.config.maintainRecord) {
            SectionLine()
            DiscoverCell(
                iconRes = R.drawable.maintenance_icon,
                title = "查维保记录", subtitle = "24小时即查即得",
                isSelected = currentTab(selectedTab) == "查维保记录", isHot = hasHot(pageState.config, "查维保"),
                badge = "车信盟报告",
                onClick = remember(pageState, scrollState, debounceMillis, scope, onNavigate) {
                    { navigateWithTransition(lastClickTime, pageState, scrollState, debounceMillis, selectedTab, scope, onNavigate, title = "查维保记录", route = "pages/discover/car_maintain_record/car_maintain_record/car_maintain_record") }
                })
        }
        if (pageState.config.batteryReport) {
            SectionLine()
            DiscoverCell(
                iconRes = R.drawable.battery_battery,
                title = "新能源车电池报告", subtitle = "24小时即查即得",
                isSelected = currentTab(selectedTab) == "新能源车电池报告", isHot = hasHot(pageState.config, "新能源"),
                tagIconRes = R.drawable.common_xin, tagWidth = 59.dp,
                onClick = remember(pageState, scrollState, debounceMillis, scope, onNavigate) {
                    { navigateWithTransition(lastClickTime, pageState, scrollState, debounceMillis, selectedTab, scope, onNavigate, title = "新能源车电池报告", route = "pages/discover/battery_report/battery_report/battery_report") }
                })
        }
    }
    // This divider is drawn in both modes, so the VIN cell is always preceded by one.
    SectionLine()
    // onVinInput chooses the route and params and passes them to the inner callback, which adds
    // the tab selection, debounce and transition that the other cells get.
    DiscoverCell(
        iconRes = R.drawable.vin_icon,
        iconWidth = 19.5.dp,
        title = "车架号查车型", subtitle = "免费",
        isSelected = currentTab(selectedTab) == "车架号查车型", isHot = hasHot(pageState.config, "车架号"),
        onClick = remember(pageState, scope, scrollState, debounceMillis, onNavigate) {
            { onVinInput(pageState, scope = scope, onNavigate = { route, params ->
                navigateWithTransition(lastClickTime, pageState, scrollState, debounceMillis, selectedTab, scope, onNavigate, title = "车架号查车型", route = route, params = params)
            }) }
        })
}

// Dealer network cells: nationwide wholesale, peer network and peer purchase requests.
@Composable
private fun ColumnScope.wholesaleSection(
    pageState: DiscoverPageState,
    scrollState: ScrollState,
    debounceMillis: Long,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any>) -> Unit,
    selectedTab: MutableState<String>,
    lastClickTime: MutableLongState,
) {
    // This cell reads pendingCount2 and newCar2, while the peer network cell below reads
    // pendingCount and newCar. The new mark shows only for a non-blank car name.
    DiscoverCell(
        iconRes = R.drawable.wholesale_icon,
        title = "全国批发", badge = "安全急速批发",
        isSelected = currentTab(selectedTab) == "全国批发", isHot = hasHot(pageState.config, "全国批发"),
        count = pageState.pendingCount2,
        subtitle = pageState.newCar2.name,
        subtitleWidth = 130.dp,
        preview = newCarPreview(pageState.newCar2),
        isNew = pageState.newCar2.name.isNotBlank(),
        isVideo = pageState.newCar2.isVideo,
        onClick = remember(pageState, scrollState, debounceMillis, scope, onNavigate) { { navigateWholesale(pageState, lastClickTime, scrollState, debounceMillis, selectedTab, scope, onNavigate) } })
    SectionLine()
    // The click lambda is remembered on the page state, scroll, debounce, scope and navigator.
    // lastClickTime and selectedTab are not keys because the lambda reads them through their
    // holders when clicked.
    DiscoverCell(
        iconRes = R.drawable.citywide_icon,
        title = "同行内网", badge = "同行车源共享共销",
        isSelected = currentTab(selectedTab) == "同行内网", isHot = hasHot(pageState.config, "同行合作"),
        count = pageState.pendingCount,
        subtitle = pageState.newCar.name,
        subtitleWidth = 130.dp,
        preview = newCarPreview(pageState.newCar),
        isNew = pageState.newCar.name.isNotBlank(),
        isVideo = pageState.newCar.isVideo,
        onClick = remember(pageState, scrollState, debounceMillis, scope, onNavigate) { { navigateCitywide(pageState, lastClickTime, scrollState, debounceMillis, selectedTab, scope, onNavigate) } })
    SectionLine()
    DiscoverCell(
        iconRes = R.drawable.market_icon,
        title = "同行求购", badge = "同行合作互惠共赢",
        isSelected = currentTab(selectedTab) == "同行求购", isHot = hasHot(pageState.config, "车源求购"),
        onClick = remember(pageState, scrollState, debounceMillis, scope, onNavigate) { { navigatePurchase(lastClickTime, pageState, scrollState, debounceMillis, selectedTab, scope, onNavigate) } })
}

@Composable
private fun ColumnScope.breakRulesCell(
    pageState: DiscoverPageState,
    scrollState: ScrollState,
    time: Long,
    scope: CoroutineScope,
    onTransition: (String, String) -> Unit,
    query: MutableState<String>,
    clickTime: MutableLongState
) {
    // The red dot shows only while the query holds exactly this cell's title string.
    DiscoverCell(
        iconRes = R.drawable.break_rules_icon,
        title = "违章查询",
        showRedDot = query.value == "违章查询",
        showHotBadge = hasHot(pageState.config, text = "违章"),
        subtitle = "此功能由第三方提供",
        onClick = {
            navigateWithTransition(
                clickTime = clickTime,
                pageState = pageState,
                scrollState = scrollState,
                time = time,
                query = query,
                scope = scope,
                onTransition = onTransition,
                route = "违章查询",
                title = "pages/discover/break_rules2/break_rules"
            )
        }
    )
}

// The entry id changes on every call so each opening is treated as a new calculator entry.
private fun calculatorRouteParams(index: Int): Map<String, Any> {
    // With index 3 the id looks like "123456789012_3"; the nanoTime prefix makes repeated openings
    // of the same index differ.
    return mapOf(
        "index" to index,
        "calculatorEntryId" to "${System.nanoTime()}_$index"
    )
}
@Composable
private fun SectionBlock(
    top: Dp = 0.dp,
    bottom: Dp = 0.dp,
    content: @Composable ColumnScope.() -> Unit
) {
    // Padding comes before background, so the top and bottom gaps stay outside the white fill and
    // show whatever lies behind the block.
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

@Composable
private fun SectionLine(leftPadding: Dp = 55.dp) {
    DividerLine(start = leftPadding)
}
