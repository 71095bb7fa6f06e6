package cn.valrorio.shop.pages.shop.car.details.components.setting

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.shop.R

/**
 * Shared by both row types so they line up at the same height.
 */
private val StagesRowHeight = 50.dp
private val MonthlySetFont = 10.sp
private val SettingLabelFont = 14.sp
/**
 * Each summary line is cut to one line with an ellipsis.
 */
private val SettingLabelMaxLine = 1

@Composable
private fun StagesRow(
    bill: SettingBill,
    onClick: () -> Unit
) {
    // Summary lines shown on the right: down payment and monthly installment
    val stageLines = buildList {
        // Flags must equal the exact string "是"; any other value hides the line. The blank check
        // trims, but the zero test does not, so " 0" prints as a down payment of " 0" rather than
        // the zero-down text.
        if (bill.showDownPayment == "是" && bill.firstPay.trim().isNotEmpty()) {
            // firstPay is in units of 万, e.g. "3" shows "首付3万左右".
            add(if (bill.firstPay == "0") "零首付购车" else "首付${bill.firstPay}万左右")
        }
        if (bill.showMonthlyInstallment == "是" && bill.monthMoneyText().trim().isNotEmpty()) {
            add("月供${bill.monthMoneyText()}元左右")
        }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(StagesRowHeight)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label and the summary column each take half of the width left after the icon.
        Text(
            text = "设置首付及新车价显示",
            modifier = Modifier
                .weight(1f)
                .padding(start = 15.dp),
            color = colorResource(R.color.color_000000),
            fontSize = SettingLabelFont
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End
        ) {
            stageLines.forEachIndexed { index, line ->
                Text(
                    text = line,
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (index == 0) Modifier else Modifier.padding(top = 0.dp)),
                    color = colorResource(R.color.color_000000),
                    fontSize = 12.sp,
                    lineHeight = 13.sp,
                    textAlign = TextAlign.End,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = SettingLabelMaxLine
                )
            }
        }
        Icon("\ueac3", 13.dp, colorResource(R.color.color_A9A9A9), modifier = Modifier.padding(end = 15.dp))
    }
}

@Composable
private fun SettingLabel(title: String, subtitle: String, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .height(StagesRowHeight)
            .padding(start = 15.dp),
    ) {
        Text(
            title,
            modifier = Modifier.align(Alignment.CenterStart),
            color = colorResource(R.color.color_000000),
            fontSize = SettingLabelFont
        )
        // Whitespace-only subtitles are hidden. When shown, the subtitle is shifted 15.dp below
        // the centred title and stays inside the fixed-height box.
        if (subtitle.isNotBlank()) {
            Text(
                "(${subtitle})",
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .offset(y = 15.dp),
                color = colorResource(R.color.color_A9A9A9),
                fontSize = MonthlySetFont
            )
        }
    }
}
