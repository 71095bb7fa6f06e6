/*
 * Renders the shared citywide score list for one fixed score type, passing params and onBack
 * through unchanged and supplying a default title.
 */
package cn.valrorio.discover.pages.discover.citywide.fuwu

import androidx.compose.runtime.Composable
import cn.valrorio.discover.pages.discover.citywide.common.CitywideScoreListScreen

@Composable
fun DiscoverCitywideFuwuPage(params: Map<String, Any> = emptyMap(), onBack: () -> Unit = {}) {
    CitywideScoreListScreen(
        params = params,
        scoreType = "诚信服务",
        defaultTitle = "诚信服务评分",
        onBack = onBack
    )
}

/**
 * Alias that forwards both arguments, so either name shows the same screen.
 */
@Composable fun FuwuPage(params: Map<String, Any> = emptyMap(), onBack: () -> Unit = {}) = DiscoverCitywideFuwuPage(params, onBack)
