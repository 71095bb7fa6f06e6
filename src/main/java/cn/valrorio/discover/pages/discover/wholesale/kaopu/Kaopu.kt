/*
 * Two composables render the shared wholesale score list screen with fixed labels, passing params
 * and the back callback straight through.
 */
package cn.valrorio.discover.pages.discover.wholesale.kaopu

import androidx.compose.runtime.Composable
import cn.valrorio.discover.pages.discover.wholesale.common.WholesaleScoreListScreen

@Composable
fun DiscoverWholesaleKaopuPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {}
) {
    WholesaleScoreListScreen(params, "靠谱", "TA的靠谱评分", onBack)
}

@Composable
fun KaopuPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {}
) {
    // Delegates with the same arguments, so both entry points show identical screens.
    DiscoverWholesaleKaopuPage(params, onBack)
}
