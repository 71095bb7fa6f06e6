/*
 * Shows a sample battery report as one long remote image under a nav bar titled "样例", with the
 * image scrolling vertically inside the space left below the bar. A remembered loadFailed flag is
 * set and cleared by the image loader's callbacks. While the flag is set, a grey failure message
 * is drawn centred on top of the scroll area. The back button calls onBack.
 */
package cn.valrorio.discover.pages.discover.battery_report.example

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.discover.R
import coil.compose.AsyncImage

/**
 * The image source is this fixed constant, so params has no effect on what is shown.
 */
private const val EXAMPLE_IMAGE_URL = "https://download.example/app/example/battery-report.png"

/** 电池报告样例页：电池报告查询页“查看样例”打开，只展示样例长图。 */
@Composable
fun DiscoverBatteryReportExamplePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Starts false, so no failure text appears while the first load is still in progress. The
    // image's onError sets it, and its onSuccess clears it.
    var loadFailed by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF))) {
        NavBar(title = "样例", titleColor = colorResource(R.color.color_000000), onBackClick = onBack)
        // weight(1f) gives this box all the height below the nav bar. Its centre alignment applies
        // only to the failure text, because the scroll column fills the box.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                // FillWidth scales the image to the screen width and keeps its aspect ratio, so a
                // tall report grows past the screen and scrolls.
                AsyncImage(
                    model = EXAMPLE_IMAGE_URL,
                    contentDescription = "电池报告样例",
                    modifier = Modifier.fillMaxWidth(),
                    contentScale = ContentScale.FillWidth,
                    onSuccess = { loadFailed = false },
                    onError = { loadFailed = true }
                )
            }
            // Declared after the scroll column in the same Box, so the message draws over the
            // image area rather than pushing it down.
            if (loadFailed) {
                Text(
                    text = "图片加载失败",
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = getDisplayService().getFontSize(14f).sp
                )
            }
        }
    }
}
