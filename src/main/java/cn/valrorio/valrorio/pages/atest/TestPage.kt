/*
 * Builds a scrollable menu of test pages from a fixed list of title and route pairs. Each entry is
 * drawn as a card that wraps one full-width button. A tap hands the entry's route name and an
 * empty argument map to the caller's onNavigate, while the nav bar's back action calls onBack. The
 * page keeps no state of its own beyond the remembered scroll position, and the three resource
 * colors are read once per composition and passed down to each card.
 */
package cn.valrorio.valrorio.pages.atest

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
 * List order is the on-screen order, top to bottom; each routeName goes to onNavigate unchanged,
 * so the caller must be able to resolve every route listed here.
 */
private val testPageEntries = listOf(
    TestPageEntry("主题显示", "pages/atest/display_demo"),
    TestPageEntry("图标库", "pages/atest/icon_demo"),
    TestPageEntry("原生支付", "pages/atest/payment_demo"),
    TestPageEntry("API接口", "pages/atest/api_demo"),
    TestPageEntry("加密解密", "pages/atest/encrypt_demo"),
    TestPageEntry("三方分享", "pages/atest/share_demo"),
    TestPageEntry("系统推送", "pages/atest/push_demo"),
    TestPageEntry("系统定位", "pages/atest/location_demo"),
    TestPageEntry("系统扫码", "pages/atest/scan_demo"),
    TestPageEntry("系统蓝牙", "pages/atest/bluetooth_demo"),
    TestPageEntry("音频播放", "pages/atest/audio_demo"),
    TestPageEntry("视频生成", "pages/atest/f_fmpeg_demo"),
    TestPageEntry("Prompt提示", "pages/atest/prompt_demo"),
    TestPageEntry("自定义键盘", "pages/atest/keyboard_demo"),
    TestPageEntry("生物认证与口令", "pages/atest/fingerprint_demo"),
    TestPageEntry("天地图", "pages/atest/tiandi_map_demo"),
    TestPageEntry("骨架屏", "pages/atest/skeleton_demo"),
    TestPageEntry("其他组件", "pages/atest/other_components_demo"),
    TestPageEntry("公共页面", "pages/atest/common_demo"),
    TestPageEntry("调试", "pages/atest/debug_demo"),
)

@Composable
fun TestPage(
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    val F0F0F0 = colorResource(R.color.color_F0F0F0)
    val FFFFFF = colorResource(R.color.color_FFFFFF)
    val DCDCDC = colorResource(R.color.color_DCDCDC)

    // NavBar sits in the outer column, which does not scroll, so it stays fixed while only the
    // inner column scrolls.
    Column(modifier = Modifier.fillMaxSize().background(F0F0F0)) {
        NavBar(title = "功能测试", onBackClick = onBack)
        Column(
            modifier = Modifier.fillMaxSize().background(F0F0F0).verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            testPageEntries.forEach { entry ->
                TestPageCard(backgroundColor = FFFFFF, borderColor = DCDCDC) {
                    // The lambda captures its own entry, so each button opens its own route; no
                    // entry passes arguments.
                    TestPageButton(entry.title) { onNavigate(entry.routeName, emptyMap()) }
                }
            }
            // Leaves 200dp of blank space after the last card so it can scroll up clear of the
            // bottom edge.
            Spacer(modifier = Modifier.height(200.dp))
        }
    }
}

@Composable
private fun TestPageCard(
    backgroundColor: Color,
    borderColor: Color,
    content: @Composable () -> Unit,
) {
    // Modifier order matters: the first padding lies outside shadow, background and border, so it
    // acts as a margin, and the last padding insets the content inside the border. Cards get a
    // 15dp top margin and none at the bottom, so neighbouring cards sit 15dp apart.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, top = 15.dp, end = 15.dp)
            .shadow(10.dp, RoundedCornerShape(12.dp))
            .background(backgroundColor, RoundedCornerShape(12.dp))
            .border(1.dp, borderColor, RoundedCornerShape(12.dp))
            .padding(15.dp),
    ) {
        content()
    }
}

@Composable
private fun TestPageButton(title: String, onClick: () -> Unit) {
    // The container color is fixed in code, unlike the card colors, which come from resources.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(44.dp),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFF1677FF),
        ),
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The font size is passed through getFontSize before it is turned into sp.
            Text(text = title, color = Color.White, fontSize = getDisplayService().getFontSize(16f).sp)
        }
    }
}
