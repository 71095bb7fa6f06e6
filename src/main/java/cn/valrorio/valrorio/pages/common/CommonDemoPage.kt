/*
 * Builds a scrolling screen with one button per entry in a fixed list. Tapping a button passes
 * that entry's route and parameter map to the caller's onNavigate callback. The page keeps no
 * state beyond its scroll position and leaves both navigation and back handling to the two lambdas
 * it receives.
 */
package cn.valrorio.valrorio.pages.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.valrorio.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService

/**
 * List order is the on-screen button order. Each entry pairs a label with a route string and,
 * optionally, an argument map that is handed unchanged to onNavigate. Entries built with two
 * arguments rely on the constructor to supply params.
 */
private val commonDemoEntries = listOf(
    CommonDemoEntry("蓝牙页面", "pages/common/bluetooth/bluetooth"),
    CommonDemoEntry("车型选择", "pages/common/carsystem/carsystem", mapOf("level" to 3, "selectAll" to true, "any" to true, "selectCartype" to true)),
    CommonDemoEntry(
        "图片裁剪",
        "pages/common/cropper/cropper",
        mapOf(
            "url" to "https://download.sample-host.example/test/1.png",
            "width" to 1080,
            "height" to 1080,
            "showWholeImage" to false
        )
    ),
    CommonDemoEntry(
        "图片预览",
        "pages/common/image_preview/image_preview",
        mapOf(
            "urls" to listOf("https://download.sample-host.example/test/1.png", "https://download.sample-host.example/app/example2.jpg"),
            "index" to 0,
            "showDownload" to true,
            "mode" to "full"
        )
    ),
    CommonDemoEntry("地区选择", "pages/common/location/location", mapOf("location" to mapOf("province" to "江苏", "city" to "南京"), "hideNationwide" to false)),
    CommonDemoEntry("协议页面", "pages/common/protocol/protocol", mapOf("index" to 1)),
    CommonDemoEntry("签字页面", "pages/common/signature/signature"),
    CommonDemoEntry("视频预览", "pages/common/video/video", mapOf("url" to "https://download.sample-host.example/video/1602386948195110.mp4")),
    CommonDemoEntry("网页页面", "pages/common/webpage/webpage", mapOf("url" to "https://www.sample-host.example", "title" to "百度"))
)

/**
 * onNavigate receives the tapped entry's routeName and params, and onBack is wired only to the nav
 * bar.
 */
@Composable
fun CommonDemoPage(onBack: () -> Unit, onNavigate: (String, Map<String, Any?>) -> Unit) {
    // These colors are resolved once per composition and shared by every card.
    val pageBackground = colorResource(id = R.color.color_F0F0F0)
    val cardBackground = colorResource(id = R.color.color_FFFFFF)
    val cardBorder = colorResource(id = R.color.color_DCDCDC)

    Column(modifier = Modifier.fillMaxSize().background(pageBackground)) {
        NavBar(title = "公共页面", onBackClick = onBack)
        // Only this inner column scrolls, so the nav bar stays fixed above the list.
        Column(
            modifier = Modifier.fillMaxSize().background(pageBackground).verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            commonDemoEntries.forEach { entry ->
                CommonDemoCard(backgroundColor = cardBackground, borderColor = cardBorder) {
                    // Each lambda captures its own entry, so the nine entries give nine buttons,
                    // each navigating with its own route and params.
                    CommonDemoButton(title = entry.title) { onNavigate(entry.routeName, entry.params) }
                }
            }
            // The trailing space lets the last card scroll up clear of the bottom edge.
            Spacer(Modifier.height(200.dp))
        }
    }
}

@Composable
private fun CommonDemoCard(
    backgroundColor: Color,
    borderColor: Color,
    content: @Composable () -> Unit,
) {
    // Modifier order sets the layout. The outer padding has no bottom side, so it leaves a 15dp
    // gap above each card only. Shadow, background and border then share the 12dp shape, and the
    // final padding insets the content inside the border. Moving the first padding after the
    // shadow would place the shadow and border around the gap.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, top = 15.dp, end = 15.dp)
            .shadow(10.dp, RoundedCornerShape(12.dp))
            .background(backgroundColor, RoundedCornerShape(12.dp))
            .border(1.dp, borderColor, RoundedCornerShape(12.dp))
            .padding(15.dp)
    ) { content() }
}

@Composable
private fun CommonDemoButton(title: String, onClick: () -> Unit) {
    // The label size passes 16 through getDisplayService().getFontSize before it becomes sp, so
    // the text follows whatever scaling that service applies. The Box centers the text across the
    // full 44dp height.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(44.dp),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = androidx.compose.ui.graphics.Color(0xFF1677FF)
        )
    ) { Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(text = title, color = androidx.compose.ui.graphics.Color.White, fontSize = getDisplayService().getFontSize(16f).sp) } }
}
