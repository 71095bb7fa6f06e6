/*
 * Builds the bottom strip of a share page and reports how tall it is. ShareLayout draws an
 * optional language row above a horizontally scrolling row of ShareLayoutActionItem entries.
 * getShareLayoutTotalHeight adds up the same two height constants, so the strip and the space a
 * page reserves for it stay in step. The chosen language lives in ShareLayout's own remembered
 * state; a tap updates that state and then calls onLanguageChange. Each item's tap calls that
 * item's own onClick.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.R
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.displayService

/**
 * 分享页底部的一个分享入口：图标、文字与点击动作，showBadge 时图标右上角带红点。
 */
data class ShareLayoutActionItem(
    val key: String,
    val iconRes: Int,
    val text: String,
    val onClick: () -> Unit,
    val showBadge: Boolean = false,
    val widthDp: Float = 60f,
    val iconPaddingHorizontal: Float = 0f,
    val iconPaddingVertical: Float = 0f,
    val maxLines: Int = 2,
)

/**
 * These are dp values used both for the row heights below and by getShareLayoutTotalHeight, so
 * changing one changes both. Example: with the language bar shown and bottomPadding 20, the total
 * is 90 + 40 + 20 = 150.
 */
private const val SHARE_LAYOUT_ACTION_HEIGHT = 90f
private const val SHARE_LAYOUT_LANGUAGE_HEIGHT = 40f

/**
 * 分享栏的总高度（dp 数值），页面据此在内容下方留白。
 */
fun getShareLayoutTotalHeight(bottomPadding: Float, showLanguageBar: Boolean): Float =
    SHARE_LAYOUT_ACTION_HEIGHT + (if (showLanguageBar) SHARE_LAYOUT_LANGUAGE_HEIGHT else 0f) + bottomPadding

/**
 * 分享页底部栏：可选的分享语言行（中文/英文与设置入口）和一行可横向滚动的分享入口。
 */
@Composable
fun ShareLayout(
    items: List<ShareLayoutActionItem>,
    modifier: Modifier = Modifier,
    bottomPaddingPx: Dp = 0.dp,
    itemSpacing: Dp = 0.dp,
    showLanguageRow: Boolean = false,
    carType: String = "私家车",
    shop: Shop? = null,
    onLanguageChange: (ShareLayoutLanguageCode) -> Unit = {},
    onManage: () -> Unit = {},
) {
    // The state is remembered without a key and always starts at Zh, so no parameter can preset or
    // reset it; only a tap in the row below changes it.
    var language by remember { mutableStateOf(ShareLayoutLanguageCode.Zh) }
    // The bottom padding comes after the background, so the white background also fills the padded
    // area under the rows.
    Column(
        modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(bottom = bottomPaddingPx)
    ) {
        // When the row is hidden, only the 90 dp action row is drawn, which matches
        // getShareLayoutTotalHeight with showLanguageBar false.
        if (showLanguageRow) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(SHARE_LAYOUT_LANGUAGE_HEIGHT.dp)
                    .padding(horizontal = 15.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("分享语言", color = colorResource(R.color.color_333333), fontSize = displayService.getFontSize(13f).sp)
                Spacer(Modifier.width(10.dp))
                // Each pair ties a code to its label; a label takes the highlight colour only
                // while its code equals the remembered language.
                listOf(ShareLayoutLanguageCode.Zh to "中文", ShareLayoutLanguageCode.En to "英文").forEach { (code, label) ->
                    Text(
                        label,
                        color = if (language == code) Color(0xFFC40000) else colorResource(R.color.color_606060),
                        fontSize = displayService.getFontSize(13f).sp,
                        modifier = Modifier
                            .clickable {
                                // The local state changes before the callback runs, so the
                                // highlight moves even if the caller ignores the change.
                                language = code
                                onLanguageChange(code)
                            }
                            .padding(horizontal = 8.dp, vertical = 6.dp)
                    )
                }
                // The weighted spacer pushes the settings text to the right end of the row.
                Spacer(Modifier.weight(1f))
                // A null shop, or any shop whose market is not true, gets the car-type label. For
                // example, carType 卡车货车 gives 卡车货车设置.
                Text(
                    if (shop?.market == true) "市场设置" else "${carType}设置",
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = displayService.getFontSize(12f).sp,
                    modifier = Modifier.clickable { onManage() }.padding(vertical = 6.dp)
                )
            }
        }
        // The padding comes after horizontalScroll, so the 10 dp side margins scroll with the
        // items. Gaps between items come from itemSpacing, which is 0 by default.
        Row(
            Modifier
                .fillMaxWidth()
                .height(SHARE_LAYOUT_ACTION_HEIGHT.dp)
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(itemSpacing),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each entry is a fixed-width column (60 dp by default) whose whole area, icon and
            // text, calls the item's onClick.
            items.forEach { item ->
                Column(
                    Modifier
                        .width(item.widthDp.dp)
                        .clickable { item.onClick() },
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The Box lets the badge be drawn over the icon.
                    Box {
                        // The padding is applied before the 40 dp size, so the icon's slot is 40
                        // dp plus twice each icon padding. Example: iconPaddingHorizontal 5 gives
                        // a slot 50 dp wide.
                        Image(
                            painter = painterResource(item.iconRes),
                            contentDescription = item.text,
                            modifier = Modifier
                                .padding(horizontal = item.iconPaddingHorizontal.dp, vertical = item.iconPaddingVertical.dp)
                                .size(40.dp)
                        )
                        // The 8 dp dot is aligned to the top-right of the Box, which includes the
                        // icon padding, so extra padding moves the dot away from the icon's edge.
                        if (item.showBadge) {
                            Box(
                                Modifier
                                    .align(Alignment.TopEnd)
                                    .size(8.dp)
                                    .clip(CircleShape)
                                    .background(Color(0xFFC40000))
                            )
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    // Labels longer than maxLines lines (2 by default) are cut with an ellipsis.
                    Text(
                        item.text,
                        color = colorResource(R.color.color_333333),
                        fontSize = displayService.getFontSize(12f).sp,
                        maxLines = item.maxLines,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}
