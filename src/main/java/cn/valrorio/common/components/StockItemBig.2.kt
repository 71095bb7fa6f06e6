package cn.valrorio.common.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.R
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.bookBillItemService

// 库存车辆大卡片：图片列、信息列、提示浮层、星级标签和提示图标
@Composable
fun StockItemBig(
    bill: Bill = Bill(),
    selected: Boolean = false,
    memberRole: String = "成员",
    showChuru: Boolean = true,
    showChuruStatus: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null
) {
    // 使用 remember 缓存复杂计算结果
    val vinOrLicense = remember(bill) { bookBillItemService.getVinOrLicense(bill, true) }
    // Keyed on memberRole as well, because the cost shown depends on the role.
    val chengben = remember(bill, memberRole) { bookBillItemService.getChengben(bill, memberRole) }
    // Recomputed only when bill.carStar changes, not when other fields of bill change.
    val starCount = remember(bill.carStar) { getStockStarCount(bill) }

    // Press feedback is this background colour only, because indication = null turns off the
    // default ripple.
    val clickableModifier = if (onClick != null) {
        val interactionSource = remember { MutableInteractionSource() }
        val isPressed by interactionSource.collectIsPressedAsState()
        Modifier
            .fillMaxWidth()
            .background(
                if (isPressed) colorResource(R.color.color_pressed) else Color.Transparent
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
    } else {
        // Without onClick there is no press colour and no click handling.
        Modifier.fillMaxWidth()
    }

    // The caller's modifier is applied before the full width, background and click handling.
    Box(
        modifier = modifier.then(clickableModifier),
        contentAlignment = Alignment.Center
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // 左侧图片
            StockBigImageColumn(
                bill,
                vinOrLicense,
                memberRole
            )
            // 右侧信息文字
            StockBigInfoColumn(
                bill,
                selected,
                chengben,
                showChuru,
                showChuruStatus
            )

        }

        // 提示浮层
        StockBigTipsOverlay(bill)

        // 左上角星级标签
        if (starCount > 0) {
            // Minimum constraints are cleared so the badge is measured at its own size, never
            // stretched to the Box's minimum.
            StockFastRate(
                starCount,
                Modifier
                    .align(Alignment.TopStart)
                    .layout { measurable, constraints ->
                        val placeable = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
                        // 不占用布局尺寸，只按偏移放置
                        layout(0, 0) {
                            // With a 0x0 reported size, the badge sits 10dp right and 2dp down
                            // from the top-left corner and can overflow the card without growing
                            // it.
                            placeable.place(10.dp.roundToPx(), 2.dp.roundToPx())
                        }
                    }
            )
        }

        // 提示图标
        val tipState = remember(bill) { bookBillItemService.getTip(bill) }
        if (tipState.show) {
            // The 32dp icon sits at a fixed 240dp, 37.5dp from the top-left, independent of the
            // columns, and overlays whatever is there.
            StockAnyImage(
                tipState.icon,
                null,
                Modifier
                    .align(Alignment.TopStart)
                    .offset(240.dp, 37.5.dp)
                    .size(32.dp),
                ContentScale.Fit
            )
        }
    }
}
