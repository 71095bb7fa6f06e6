/*
 * Shows the cars statistics page full-screen on a white background under a nav bar. It passes that
 * page a copy of the caller's params with "allData" set to true, and fills "userId" from
 * userService.runtimeUserId when the caller gave none. The back and navigate callbacks go
 * unchanged to both the bar and the inner page. When the page leaves composition it calls
 * EventUtil.off for "popularize.brand".
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.details

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.shop.R
import cn.valrorio.shop.pages.shop.popularize.statistics.cars.ShopPopularizeStatisticsCarsPage

@Composable
fun ShopPopularizeStatisticsDetailsPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    // Request the full data set, defaulting to the current user when none is given
    val newParams = params.toMutableMap()
    // This writes to the copy made by toMutableMap, so the caller's map is untouched, but any
    // "allData" value the caller passed is replaced.
    newParams["allData"] = true
    if (!newParams.containsKey("userId")) {
        newParams["userId"] = userService.runtimeUserId
    }

    // The Unit key starts the effect once per entry into composition, so the off call runs only on
    // disposal and not on recomposition.
    DisposableEffect(Unit) {
        onDispose {
            EventUtil.off("popularize.brand")
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(
            title = "店铺总浏览量统计",
            navBackgroundColor = colorResource(R.color.color_FFFFFF),
            titleColor = colorResource(R.color.color_333333),
            backIconColor = colorResource(R.color.color_333333),
            onBackClick = onBack
        )
        // weight(1f) gives this box all the height left below the nav bar.
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f)
        ) {
            ShopPopularizeStatisticsCarsPage(
                params = newParams,
                onBack = onBack,
                onNavigate = onNavigate
            )
        }
    }
}
