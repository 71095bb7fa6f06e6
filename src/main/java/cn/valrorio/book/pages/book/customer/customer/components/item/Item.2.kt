package cn.valrorio.book.pages.book.customer.customer.components.item

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R

// One customer bill row: image, status blocks, footer, divider and overlay badges.
@Composable
fun CustomerBillItem(
    item: CustomerBillInfo = CustomerBillInfo(),
    status: String = "库存",
    bigPic: Boolean = false,
    bookRole: String = "",
    modifier: Modifier = Modifier,
    processLongImage: Boolean = false
) {
    // Children drawn after the Column paint on top of it, so the badges below must stay after it.
    // Their offsets are measured from this Box's top-left corner and assume the row layout above.
    Box(modifier = modifier.fillMaxWidth()) {
        // 根布局
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF))
        ) {
            // 主内容
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 15.dp, bottom = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 图片 + 库存信息 + 售出信息
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // === 左图 ===
                    BillImageBlock(item, bigPic, processLongImage)

                    // === 库存信息 ===
                    if (status.isStockStatus()) StockInfoBlock(item, bookRole)

                    // === 售出信息 ===
                    if (status.isSoldStatus()) SoldInfoBlock(item, bookRole)
                }

                // 底部
                FooterRow(item, status, bookRole)
            }

            // The divider sits inside the white Column, so the overlays never move it.
            HorizontalDivider(
                thickness = 0.5.dp,
                color = colorResource(R.color.color_DCDCDC)
            )
        }

        // ===== VIN / 车牌 =====
        val vt = item.vinOrLicense(bigPic)
        // Drawn over the image area, so it is shown only when the helper marks the value as
        // visible.
        if (vt.show2) {
            BadgeText(
                vt.val2, R.color.color_606060,
                modifier = Modifier
                    .offset(x = 10.dp, y = 66.5.dp)
                    .width(70.dp)
                    .height(14.dp)
            )
        }

        // ===== 审批 =====
        if (item.approvalText() == "待审批") {
            // This must be an exact text match; any other approval text shows nothing.
            OverlayImage(
                res = R.drawable.approval,
                modifier = Modifier
                    .offset(x = 138.75.dp, y = 22.5.dp)
                    .size(67.5.dp)
            )
        }

        // ===== 订金 =====
        if (item.earnestMoney.asDouble() > 0.0 && status.isSoldStatus()) {
            // A zero or negative deposit shows no badge. A positive deposit also needs a sold
            // status.
            OverlayImage(
                res = R.drawable.earnest_money,
                modifier = Modifier
                    .offset(x = 55.dp, y = 22.5.dp)
                    .size(67.5.dp)
            )
        }

        // ===== Tip =====
        val tipIcon = item.tipIconRes()
        // Shown only when the item yields an icon and the status counts as stock. A null icon or a
        // sold-only status hides it.
        if (tipIcon != null && status.isStockStatus()) {
            OverlayImage(
                res = tipIcon,
                modifier = Modifier
                    .offset(x = 218.dp, y = 38.dp)
                    .size(32.dp)
            )
        }
    }
}
