/*
 * Shows a scrollable menu of live-data periods under a navigation bar and turns a tap on a row
 * into a navigation request. The page builds a fixed entry list once and draws each entry with
 * LiveMenuRow. Each row's click handler picks one of two route constants: entries flagged total go
 * to the details route with no parameters, and the others go to the statistics route with their
 * type. LiveMenuRow tracks its own press state to swap its background color instead of drawing a
 * ripple.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.live.live

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.shop.R

/**
 * 直播统计页面 - Kotlin/Compose
 * 直播数据入口菜单
 */
@Composable
fun ShopPopularizeStatisticsLivePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    // remember keeps one list instance across recompositions, so the static entries are built only
    // once while this page stays in the composition.
    val menuList = remember { createMenuList() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(
            title = "推广统计",
            titleColor = colorResource(R.color.color_333333),
            backIconColor = colorResource(R.color.color_333333),
            navBackgroundColor = colorResource(R.color.color_FFFFFF),
            onBackClick = onBack
        )

        // weight(1f) gives this scrolling column the height left below the NavBar, so only the
        // menu scrolls and the bar stays in place.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Each handler is remembered with item and onNavigate as keys, so a new onNavigate
            // from the caller yields a new lambda instead of keeping the old callback.
            menuList.forEach { item ->
                val onClick = remember(item, onNavigate) {
                    {
                        // For example, the "今日数据" entry has total=false and sends
                        // LIVE_STATISTICS_ROUTE with {"type": "今日"}. The last entry has total=true
                        // and sends TOTAL_DETAILS_ROUTE with an empty map, so its empty type is
                        // never passed on.
                        if (item.total) {
                            onNavigate(TOTAL_DETAILS_ROUTE, emptyMap())
                        } else {
                            onNavigate(LIVE_STATISTICS_ROUTE, mapOf("type" to item.type))
                        }
                    }
                }
                LiveMenuRow(item = item, onClick = onClick)
            }
        }
    }
}

@Composable
private fun LiveMenuRow(
    item: LiveMenuItem,
    onClick: () -> Unit
) {
    // The same source is passed to clickable and read by collectIsPressedAsState, so pressed
    // reflects touches on this row only.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()

    // indication = null turns off the default ripple, so the pressed background color is the only
    // touch feedback.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(colorResource(if (pressed) R.color.color_pressed else R.color.color_FFFFFF))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // weight(1f) lets the row fill the 55dp height that the 0.5dp divider below leaves free.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the title take all spare width, which pushes the icon to the row's
            // end.
            Text(
                text = item.title,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 15.dp),
                color = colorResource(R.color.color_333333),
                fontSize = displayService.getFontSize(15f).sp,
                fontWeight = FontWeight.Bold
            )

            Icon(
                symbol = "\uEAC3", iconSize = 14f,
                iconColor = colorResource(R.color.color_A9A9A9),
                modifier = Modifier.padding(start = 5.dp, end = 15.dp)
            )
        }

        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
    }
}

/**
 * List order is display order, and only the last entry has total set.
 */
private fun createMenuList() = listOf(
    LiveMenuItem(title = "今日数据", type = "今日", total = false),
    LiveMenuItem(title = "昨日数据", type = "昨日", total = false),
    LiveMenuItem(title = "本月数据", type = "本月", total = false),
    LiveMenuItem(title = "上月数据", type = "上月", total = false),
    LiveMenuItem(title = "今年数据", type = "今年", total = false),
    LiveMenuItem(title = "每辆车的总浏览量", type = "", total = true)
)

/**
 * These strings are passed as the first argument to onNavigate; the caller decides how a route is
 * resolved.
 */
private const val LIVE_STATISTICS_ROUTE = "pages/shop/popularize/statistics/live/statistics/statistics"
private const val TOTAL_DETAILS_ROUTE = "pages/shop/popularize/statistics/details/details"
