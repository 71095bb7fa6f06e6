/*
 * Renders the shared citywide score list for one fixed score type, passing params and onBack
 * through unchanged and supplying a default title.
 */
package cn.valrorio.discover.pages.discover.citywide.kaopu

import androidx.compose.runtime.Composable
import cn.valrorio.discover.pages.discover.citywide.common.CitywideScoreListScreen

@Composable
fun DiscoverCitywideKaopuPage(params: Map<String, Any> = emptyMap(), onBack: () -> Unit = {}) {
    CitywideScoreListScreen(
        params = params,
        scoreType = "靠谱",
        defaultTitle = "靠谱评分",
        onBack = onBack
    )
}

/**
 * Alias that forwards both arguments, so either name shows the same screen.
 */
@Composable fun KaopuPage(params: Map<String, Any> = emptyMap(), onBack: () -> Unit = {}) = DiscoverCitywideKaopuPage(params, onBack)
