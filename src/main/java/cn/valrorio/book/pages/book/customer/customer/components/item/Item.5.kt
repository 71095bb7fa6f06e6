package cn.valrorio.book.pages.book.customer.customer.components.item

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R

@Composable
private fun SoldInfoBlock(info: CustomerBillInfo, bookRole: String) {
    // Because end padding follows fillMaxWidth, it insets the content inside the full width.
    Column(
        modifier = Modifier
            .padding(start = 10.0.dp)
            .height(52.5.dp)
            .fillMaxWidth()
            .padding(end = 5.0.dp),
        verticalArrangement = Arrangement.SpaceAround,
        horizontalAlignment = Alignment.Start
    ) {
        // 标题
        TitleText(carSystemTitle(info))

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // weight(1f) gives the text only the width left after the status image, so the image
            // is never pushed off the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start
            ) {
                // 行1：日期 + 成交金额
                SoldInfoLine1(info)
                SoldInfoLine2(info, bookRole)
            }

            // 利润未分配状态图
            if (profitUnassigned(info)) {
                // Staff-role books get profit_status3; every other role gets profit_status4.
                val soldStatus =
                    if (isStaffRole(info, bookRole)) R.drawable.profit_status3 else R.drawable.profit_status4

                // The image takes a fixed 20dp of width, and its 48dp height fits inside the
                // 52.5dp block.
                OverlayImage(
                    image = soldStatus,
                    modifier = Modifier
                        .padding(start = 4.0.dp)
                        .width(16.0.dp)
                        .height(48.0.dp)
                )
            }
        }
    }
}

@Composable
private fun SoldInfoLine1(info: CustomerBillInfo) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // weight(1f) lets the date parts shrink so the sold amount keeps its space, and gives them
        // the whole row when the amount is hidden.
        MetaRow(
            parts = dateMetaParts(info),
            modifier = Modifier.weight(1f),
            showCarSource = true
        )

        if (soldMoneyVisible(info)) {
            // soldMoneyName is shown as is, followed by 万.
            IconMoneyText(
                iconRes = R.drawable.sold,
                money = "${soldMoneyName(info)}万",
                textVersion = R.color.color_606060,
                textSize = 13.5f,
                iconSize = 13.5f,
                modifier = Modifier.padding(end = 5.0.dp)
            )
        }
    }
}
