/*
 * Draws one tappable row for a sub-cost item, followed by a thin full-width divider. The row shows
 * a label that reads as an income or expense account depending on isRefund, then the item's pay
 * type, an optional balance and a trailing icon. One MutableInteractionSource is shared by
 * clickable and the pressed-state collection, so the background tint follows touch state while the
 * default ripple is switched off. A tap reports only the caller-supplied index, so the caller must
 * map it back to its own list.
 */
package cn.valrorio.book.pages.book.car.cost.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.models.BillCostSubItem
import cn.valrorio.common.services.displayService

/**
 * 子账户
 *
 * @param item 子费用项数据，详见 [BillCostSubItem]
 * @param index 子费用项索引
 * @param isRefund 是否为退款
 * @param balanceText 账户余额
 * @param onPayTypeClick 账户点击事件
 */
@Composable
fun ChildAccount(
    item: BillCostSubItem = BillCostSubItem(),
    index: Int = 0,
    isRefund: Boolean = false,
    balanceText: String = "",
    onPayTypeClick: (Int) -> Unit = {}
) {
    // 按压状态
    val interactionSource = remember { MutableInteractionSource() }
    // isPressed is read as Compose state, so pressing and releasing recomposes the row and swaps
    // its background between color_pressed and transparent.
    val isPressed by interactionSource.collectIsPressedAsState()
    // 内容定义
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The row has a fixed 34dp height. Because indication is null, the background swap is the
        // only press feedback, and it only works because clickable receives the same
        // interactionSource that isPressed collects from.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(34.dp)
                .background(if (isPressed) colorResource(id = R.color.color_pressed) else Color.Transparent)
                .clickable(interactionSource = interactionSource, indication = null) {
                    // Passes the index rather than the item, so the caller decides which
                    // sub-item's account to change. The default callback does nothing.
                    onPayTypeClick.invoke(index)
                },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // isRefund true gives "收入账户", and false gives "支出账户".
            Text(
                text = "${if (isRefund) "收入" else "支出"}账户",
                modifier = Modifier.padding(start = 15.dp),
                color = colorResource(id = R.color.color_606060),
                fontSize = displayService.getFontSize(13f).sp
            )
            // Takes all the width left after the label and pushes its content to the end.
            Row(
                modifier = Modifier
                    .weight(1f),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This inner weighted row holds only the texts, so the icon outside it keeps its
                // place when the pay type is long.
                Row(
                    modifier = Modifier
                        .weight(1f),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // With weight(1f) and End alignment, the pay type fills the remaining space
                    // and is cut to one ellipsized line. A blank or whitespace-only payType shows
                    // "其他".
                    Text(
                        text = item.payType.ifBlank { "其他" },
                        modifier = Modifier.weight(1f),
                        color = colorResource(id = R.color.color_000000),
                        fontSize = displayService.getFontSize(13f).sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.End,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // The balance appears only when it is non-blank, so the default "" hides it.
                    if (balanceText.isNotBlank()) {
                        Text(
                            text = balanceText,
                            modifier = Modifier.padding(start = 5.dp),
                            color = colorResource(id = R.color.color_606060),
                            fontSize = displayService.getFontSize(13f).sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
                // The icon's 15dp end padding mirrors the label's 15dp start padding.
                Icon(
                    symbol = "\ueac3",
                    iconSize = 13f,
                    iconColor = colorResource(id = R.color.color_8B8B8B),
                    modifier = Modifier.padding(start = 5.dp, end = 15.dp)
                )
            }
        }
        // A 0.5dp line in color_FFFFFF is drawn under the row across the full width.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(colorResource(id = R.color.color_FFFFFF))
        )
    }
}
