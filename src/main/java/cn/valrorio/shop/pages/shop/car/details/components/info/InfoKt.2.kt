package cn.valrorio.shop.pages.shop.car.details.components.info

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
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
import cn.valrorio.shop.R

private fun commonInsuranceRows(bill: InfoBill): List<BasicInfoRow> = listOf(
    BasicInfoRow("年检到期", bill.annualInspection),
    BasicInfoRow("交强险", bill.compulsoryInsurance),
    BasicInfoRow("商业险", bill.commercialInsurance),
)

private fun electricRightRows(bill: InfoBill): List<BasicInfoRow> = buildList {
    add(BasicInfoRow("车所在地", bill.carLocationText()))
    // The plate row is highlighted whenever its text differs from the car-location text, so two
    // spellings of the same place also count as different.
    add(
        BasicInfoRow(
            label = "车牌属地",
            value = bill.plateLocationText(),
            highlight = bill.carLocationText() != bill.plateLocationText(),
        )
    )
    add(BasicInfoRow("车辆性质", bill.useProperty))
    add(BasicInfoRow("外观内饰", bill.carColor))
    // The transfer row appears only when showTransferTimes is set.
    if (bill.showTransferTimes) {
        add(BasicInfoRow("过户次数", bill.transferTimes))
    }
    // A seat count of zero or below shows "-", and a count of 5 shows "5座".
    add(BasicInfoRow("座位数", if (bill.zuowei > 0L) "${bill.zuowei}座" else "-"))
    // Battery type only shows when the transfer count is hidden
    if (!bill.showTransferTimes && bill.huandian.isNotBlank()) {
        // This is the only row here marked isLast, so when the battery row is left out, no row in
        // this list carries that flag.
        add(BasicInfoRow("电池形式", bill.huandian, isLast = true))
    }
}

@Composable
private fun InfoSectionTitle(
    title: String,
    withConfig: Boolean = false,
    onConfigClick: () -> Unit = {},
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 15.dp, top = 15.dp, end = 10.dp, bottom = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(id = R.drawable.title_arr),
                contentDescription = null,
                modifier = Modifier.size(15.dp),
            )
            Text(
                title,
                modifier = Modifier.padding(start = 5.dp),
                color = colorResource(id = R.color.color_333333),
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // The config link is drawn only when withConfig is true, and its click does nothing by
        // default.
        if (withConfig) {
            // clickable comes before padding, so the padded area is part of the tap target.
            Row(
                modifier = Modifier
                    .clickable(onClick = onConfigClick)
                    .padding(start = 10.dp, top = 5.dp, end = 0.dp, bottom = 5.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "配置详情",
                    modifier = Modifier.padding(end = 3.dp),
                    color = colorResource(id = R.color.color_333333),
                    fontSize = 13.sp,
                )
                Image(
                    painter = painterResource(id = R.drawable.arrow_br),
                    contentDescription = null,
                    modifier = Modifier.size(9.dp),
                )
            }
        }
    }
}
