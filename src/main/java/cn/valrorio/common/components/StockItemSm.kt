package cn.valrorio.common.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import cn.valrorio.common.R
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.bookBillItemService

@Composable
fun StockItemSm(
    item: Bill = Bill(),
    selected: Boolean = false,
    memberRole: String = "成员",
    showChuru: Boolean = true, // 显示 出入库 日期与 价格,还是车状态(已售)
    showChuruStatus: Boolean = true, // 显示 出入库 状态 在日期前
    appear: Boolean = true, // 参数控制提示图标显示
    hidePrice: Boolean = false, // 当前权限无价格可见权
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null
) {
    val vinOrLicense = remember(item) {
        bookBillItemService.getVinOrLicense(item, false)
    }
    // Keyed on memberRole too, because the cost shown depends on the role.
    val chengben = remember(item, memberRole) {
        bookBillItemService.getChengben(item, memberRole)
    }
    // Recomputed only when item.carStar changes, even though the whole item is passed. A new item
    // with the same carStar keeps the earlier count.
    val carStar = remember(item.carStar) {
        getStockSmStarCount(item)
    }
    // This source is shared with clickable below, so the pressed state can drive the background
    // colour.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // With indication = null, this colour is the only press feedback. When onClick is null,
    // nothing is clickable and the background stays transparent.
    val bgColor = if (pressed) colorResource(R.color.color_pressed) else Color.Transparent
    // Box stacks its children in declaration order, so every overlay after the Column is drawn on
    // top of the main content.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(bgColor)
            .then(
                if (onClick != null) Modifier.clickable(
                    indication = null,
                    interactionSource = interactionSource,
                    onClick = onClick
                ) else Modifier
            ),
        contentAlignment = Alignment.TopStart
    ) {
        Column(Modifier.fillMaxWidth()) {
            // 标题(成色) 使用 flex-col
            StockSmTitleRow(item,showChuru, showChuruStatus)

            // 主要内容区域
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                StockSmImage(item, vinOrLicense, memberRole)
                StockSmContent(item, selected, hidePrice, chengben)
            }
        }

        // 成本 使用 flex
        if (shouldShowSmBottomChengben(item, selected, hidePrice, chengben)) {
            Row(
                Modifier
                    .align(Alignment.BottomEnd)
                    .fillMaxWidth()
                    .padding(end = 10.dp, bottom = 2.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                StockSmCostText(chengben)
            }
        }

        // The receiver BoxScope is passed so these helpers can align themselves inside this Box.
        if (appear) {
            StockSmTipsOverlay(this, item)
            StockSmTipIcon(this, item)
        }

        // A count of zero or below draws no stars.
        if (carStar > 0) {
            FastStarRate(
                rate = carStar,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .offset(x = 10.dp, y = 1.dp),
                size = 10.dp
            )
        }

        // Fixed offsets place this label under the image column, 60dp wide, independent of the row
        // layout.
        if (vinOrLicense.show2) {
            Row(
                Modifier
                    .offset(x = 10.dp, y = 80.dp)
                    .size(width = 60.dp, height = 11.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                StockFastText(
                    value = vinOrLicense.val2,
                    fontSize = 9f,
                    color = colorResource(R.color.color_606060),
                    modifier = Modifier
                        .fillMaxWidth(),
                    alignCenter = true,
                    textAlign = TextAlign.Center,
                )
            }
        }

        // Offset x = 80dp skips past the image column. It is capped at 76% of the width so it
        // leaves room for the bottom-right cost.
        if (shouldShowSmStatusDays(item)) {
            Row(
                Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth(0.76f)
                    .offset(x = 80.dp, y = -2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The "(含整备 N 天)" segment is left out when carStatusDays is blank.
                if (item.carStatusDays.isNotBlank()) {
                    Row(
                        Modifier.padding(end = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        StockFastSegments(
                            segments = listOf(
                                StockFastTextSegment("(含整备", 10f, colorResource(R.color.color_606060)),
                                StockFastTextSegment(item.carStatusDays, 10f, Color(0xFFC40000), true),
                                StockFastTextSegment("天)", 10f, colorResource(R.color.color_606060)),
                            ),
                        )
                    }
                }
                // weight(1f) gives the overview whatever width the days segment leaves.
                if (item.overview.isNotBlank()) {
                    StockFastText(
                        value = item.overview,
                        fontSize = 12f,
                        color = colorResource(R.color.color_8B8B8B),
                        modifier = Modifier
                            .weight(1f)
                    )
                }
            }
        }

        // 显示选中带来的图标
        if (selected) {
            // Grey only when click is true. Both false and null show red.
            StockAnyImage(
                resId = if (item.click == true) R.drawable.toggle_gray else R.drawable.toggle_red,
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = (-10).dp, y = 35.dp)
                    .size(20.dp)
            )
        }
    }
}
