package cn.valrorio.book.pages.book.adjust_price.cars.components.item

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.getBookBillItemService
import cn.valrorio.common.services.getDisplayService

@Composable
private fun WholesaleRow(
    car: Bill,
    memberRole: String,
    showWholesale: Boolean,
    wholesalePrice: String
) {
    // The whole row, including preparation days, is hidden unless the service allows wholesale for
    // this flag and role.
    if (!getBookBillItemService().showWholesale(showWholesale, memberRole)) return

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 106.dp, end = 10.dp, top = 2.5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A blank carStatusDays drops the whole "(含整备 N 天)" group, not just the number.
        if (car.carStatusDays.isNotBlank()) {
            Text(
                text = "(含整备",
                color = colorResource(id = R.color.color_606060),
                fontSize = getDisplayService().getFontSize(10f).sp
            )

            Text(
                text = car.carStatusDays,
                modifier = Modifier.padding(horizontal = 2.dp),
                color = colorResource(id = R.color.color_C40000),
                fontSize = getDisplayService().getFontSize(10f).sp,
                fontWeight = FontWeight.Bold
            )

            Text(
                text = "天)",
                modifier = Modifier.padding(end = 10.dp),
                color = colorResource(id = R.color.color_606060),
                fontSize = getDisplayService().getFontSize(10f).sp
            )
        }

        // The weighted spacer pushes the wholesale label and price to the right edge even when the
        // preparation-days text is absent.
        Spacer(
            modifier = Modifier.weight(1f)
        )

        // The wholesale_gif icon shows only for 库存 cars seen by someone who is not staff for this
        // car; every other case shows the waiting icon.
        Image(
            painter = painterResource(
                id = if (
                    car.saleStatus == "库存"
                    && !getBookBillItemService().isStaff(memberRole, car)
                ) R.drawable.wholesale_gif else R.drawable.wholesale_waiting
            ),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 7.5.dp)
                .size(17.5.dp)
        )

        Text(
            text = "批发一口价",
            modifier = Modifier
                .padding(end = 5.dp),
            color = colorResource(id = R.color.color_00A9A9),
            fontSize = getDisplayService().getFontSize(12f).sp,
            fontWeight = FontWeight.Bold
        )

        Text(
            text = moneyWan(wholesalePrice),
            color = colorResource(id = R.color.color_00A9A9),
            fontSize = getDisplayService().getFontSize(12f).sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
private fun StatusOverlay(car: Bill, inStock: Boolean) {
    // Insertion order is display priority: only the first three entries are drawn, so a
    // preparation icon, then the deposit label, then approval are kept ahead of the alarm.
    val statusResIds = mutableListOf<Int>()

    // 添加状态判断逻辑
    if (inStock && car.carStatus == "待整备") {
        statusResIds.add(R.drawable.daizhengbei)
    }

    if (inStock && car.carStatus == "整备中") {
        statusResIds.add(R.drawable.zhengbeizhong)
    }

    // 根据定金标签添加对应的图标
    when (car.depositLabel) {
        "已售" -> {
            statusResIds.add(R.drawable.yishou)
        }

        "约看" -> {
            statusResIds.add(R.drawable.yuekan_status)
        }

        "标记已定" -> {
            statusResIds.add(R.drawable.earnest_money)
        }
    }

    // Both 待审核 and 待审批 show the same approval icon.
    if (car.approval == "待审核" || car.approval == "待审批") {
        statusResIds.add(R.drawable.approval)
    }

    if (car.alarm) {
        // 闹钟图标
        statusResIds.add(R.drawable.alarm_tip)
    }

    // With no status there is no Row at all, so the 26dp top offset is not applied.
    if (statusResIds.isEmpty()) return

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 26.dp), // 向下偏移
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 只显示前三个图标
        val iconsToShow = statusResIds.take(3)
        iconsToShow.forEach { resId ->
            Image(
                painter = painterResource(id = resId),
                contentDescription = null,
                modifier = Modifier
                    .padding(horizontal = 5.dp)
                    .size(67.5.dp)
            )
        }
    }
}
