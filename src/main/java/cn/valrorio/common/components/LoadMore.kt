/*
 * Draws a centered list footer row. While loading it shows a small spinner with loading text;
 * otherwise it shows either the VIP prompt or the end-of-list text. Texts come from loadingText by
 * position, with built-in fallbacks, and are sized through the display service. Nothing is drawn
 * when both loading and showNoMore are false.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.R
import cn.valrorio.common.services.getDisplayService

@Composable
fun LoadMore(
    loading: Boolean = false,
    showNoMore: Boolean = true,
    loadingText: List<String> = listOf("正在拼命拉取...", "-- 没有更多了 --"),
    // 是否为非VIP，会显示"开通VIP之后查看全网 >"提示
    noAuth: Boolean = false,
    /** 自定义底部边距（dp），默认为屏幕高度的 15% */
    bottomMarginOverride: Float = -1f,
    /** 自定义文字颜色，默认使用 color_C4C4C4 */
    textColorOverride: androidx.compose.ui.graphics.Color = androidx.compose.ui.graphics.Color.Unspecified
) {
    // With loading and showNoMore both false, nothing is emitted, so noAuth alone never shows the
    // VIP prompt.
    if (!loading && !showNoMore) return

    val screenHeight = LocalConfiguration.current.screenHeightDp
    // A negative override (the default -1) falls back to 15% of screen height: an 800dp screen
    // gives 120dp of bottom padding. An override of zero is kept and gives no margin.
    val bottomMargin = if (bottomMarginOverride >= 0f) bottomMarginOverride else (screenHeight * 0.15f)
    // Unspecified acts as the "not set" marker, so passing Color.Unspecified explicitly also
    // selects the resource color.
    val textColor = if (textColorOverride == androidx.compose.ui.graphics.Color.Unspecified)
        colorResource(R.color.color_C4C4C4) else textColorOverride

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 20.dp, bottom = bottomMargin.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // loading is checked before noAuth, so the VIP prompt appears only after loading ends.
            if (loading) {
                // The spinner color is fixed and does not follow textColorOverride.
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = androidx.compose.ui.graphics.Color(0xFFC4C4C4),
                    strokeWidth = 2.dp
                )
                Spacer(modifier = Modifier.width(6.dp))
                // getOrElse keeps a short or empty loadingText from throwing. Index 0 is the
                // loading text, and index 1 is the end-of-list text used below.
                Text(
                    text = loadingText.getOrElse(0) { "正在拼命拉取..." },
                    color = textColor,
                    fontSize = getDisplayService().getFontSize(13f).sp
                )
            } else if (noAuth) {
                // 非 VIP：展示开通提示
                Text(
                    text = "开通VIP之后查看全网 >",
                    color = textColor,
                    fontSize = getDisplayService().getFontSize(13f).sp
                )
            } else {
                Text(
                    text = loadingText.getOrElse(1) { "-- 没有更多了 --" },
                    color = textColor,
                    fontSize = getDisplayService().getFontSize(13f).sp
                )
            }
        }
    }
}
