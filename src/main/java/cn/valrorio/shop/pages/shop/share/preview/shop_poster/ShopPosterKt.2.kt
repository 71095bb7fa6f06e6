package cn.valrorio.shop.pages.shop.share.preview.shop_poster

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R

private val SHOP_POSTER_ACTION_ROW_HEIGHT = 25.dp
private val SHOP_POSTER_ACTION_ROW_DIVIDER_HEIGHT = 1.dp
/**
 * This is a fraction of the parent width for fillMaxWidth, not a Row weight. Each tappable area
 * takes a quarter of the row.
 */
private const val SHOP_POSTER_ACTION_ROW_WEIGHT = 0.25f
private val SHOP_POSTER_ACTION_BAR_CONTENT_HEIGHT = 54.dp
private val SHOP_POSTER_ACTION_BAR_PADDING = 7.5.dp

// Footer bar of the share preview: an optional language row with a settings
// entry, and a horizontally scrollable strip of share actions.
@Composable
@Suppress("LongParameterList")
private fun ShopPosterActionFooter(
    showLangRow: Boolean,
    currentLanguageIsChinese: Boolean,
    actionBarHeight: Dp,
    processing: Boolean,
    modifier: Modifier = Modifier,
    onToggleLang: () -> Unit,
    onShareSetting: () -> Unit,
    onAction: (Int) -> Unit
) {
    val grayBg = colorResource(id = R.color.color_F0F0F0)
    val itemColor = colorResource(id = R.color.color_FFFFFF)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(grayBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // When showLangRow is false, the divider is left out as well, and only the action bar is
        // drawn.
        if (showLangRow) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(SHOP_POSTER_ACTION_ROW_HEIGHT)
                    .background(itemColor),
                contentAlignment = Alignment.Center
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth(SHOP_POSTER_ACTION_ROW_WEIGHT)
                        .fillMaxHeight()
                        .clickable { onToggleLang() },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A non-Chinese selection is shown in red bold. The settings label below
                    // copies the same styling.
                    Text(
                        text = if (currentLanguageIsChinese) "中文" else "英文",
                        color = if (currentLanguageIsChinese) colorResource(R.color.color_333333) else Color(
                            0xFFC40000
                        ),
                        fontSize = getDisplayService().getFontSize(13f).sp,
                        fontWeight = if (currentLanguageIsChinese) FontWeight.Normal else FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Icon(
                        char = if (currentLanguageIsChinese) "\uEAB5" else "\uEAB6",
                        size = 12f,
                        color = colorResource(id = R.color.color_8B8B8B),
                        modifier = Modifier.padding(start = 4.dp)
                    )
                }

                // The toggle row follows the Box's centered alignment. This one is pushed to the
                // right edge, so the two quarter-width areas sit apart.
                Row(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxWidth(SHOP_POSTER_ACTION_ROW_WEIGHT)
                        .fillMaxHeight()
                        .clickable { onShareSetting() },
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "设置",
                        color = if (currentLanguageIsChinese) colorResource(R.color.color_333333) else Color(
                            0xFFC40000
                        ),
                        fontSize = getDisplayService().getFontSize(13f).sp,
                        fontWeight = if (currentLanguageIsChinese) FontWeight.Normal else FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Icon(
                        char = "\uEAC3",
                        size = 12f,
                        color = colorResource(id = R.color.color_8B8B8B),
                        modifier = Modifier.padding(start = 4.dp, end = 10.dp)
                    )
                }
            }

            // The divider uses the same gray as the column background, so it reads as a 1dp gap.
            // With it, the language row takes 26dp.
            HorizontalDivider(
                thickness = SHOP_POSTER_ACTION_ROW_DIVIDER_HEIGHT,
                color = grayBg
            )
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(actionBarHeight)
                .background(itemColor),
            contentAlignment = Alignment.TopStart
        ) {
            // The strip keeps its fixed 54dp height and is pinned to the top. If actionBarHeight
            // is larger, the space below stays plain item color. Content wider than the screen
            // scrolls sideways.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(SHOP_POSTER_ACTION_BAR_CONTENT_HEIGHT)
                    .align(Alignment.TopStart)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The actionType values 0–3 are what onAction's handler sees. Keep them stable
                // when adding or reordering entries.
                val actionItems = listOf(
                    ShopPosterActionItem(
                        key = "wechat_friend",
                        icon = R.drawable.wx,
                        label = "微信好友",
                        actionType = 0,
                        enabled = true
                    ),
                    ShopPosterActionItem(
                        key = "moments",
                        icon = R.drawable.pyq,
                        label = "朋友圈",
                        actionType = 1
                    ),
                    ShopPosterActionItem(
                        key = "wxwork",
                        icon = R.drawable.wxwork,
                        label = "企业微信",
                        actionType = 2
                    ),
                    ShopPosterActionItem(
                        key = "download",
                        icon = R.drawable.download_btn,
                        label = "下载海报",
                        actionType = 3
                    )
                )
                // A spacer goes before every item, and one more follows the loop, so both edges
                // and every gap get the same 7.5dp. With four items that is five spacers, 37.5dp
                // in all.
                actionItems.forEach { item ->
                    Spacer(modifier = Modifier.width(SHOP_POSTER_ACTION_BAR_PADDING))
                    // While processing is true, every button here gets enabled = false. onAction
                    // receives the item's actionType, not its position in the list, so reordering
                    // items does not change which action fires.
                    ShopPosterActionButton(
                        item = item,
                        enabled = !processing,
                        onClick = { onAction(item.actionType) }
                    )
                }
                Spacer(modifier = Modifier.width(SHOP_POSTER_ACTION_BAR_PADDING))
            }
        }
    }
}
