package cn.valrorio.book.pages.book.car.profit_details

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

@Composable
private fun ProfitDetailsPersonDateRow(
    title: String,
    name: String,
    date: String,
    modifier: Modifier = Modifier
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically, // 使用 CenterVertically 垂直居中，避免靠上
        modifier = modifier
    ) {
        Text(
            text = title,
            color = colorResource(R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(11f).sp,
            lineHeight = getDisplayService().getFontSize(11f).sp
        )
        // This draws a thin 0.5dp by 10dp divider with 5dp of space on each side between the title
        // and the date.
        Spacer(
            modifier = Modifier
                .padding(horizontal = 5.dp)
                .width(0.5.dp)
                .height(10.dp)
                .background(colorResource(R.color.color_DCDCDC))
        )
        // The date is drawn before the name, which is not the order of the parameters.
        Text(
            text = date,
            color = colorResource(R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(11f).sp,
            lineHeight = getDisplayService().getFontSize(11f).sp
        )
        Text(
            modifier = Modifier.padding(start = 5.dp),
            text = name,
            color = colorResource(R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(11f).sp,
            lineHeight = getDisplayService().getFontSize(11f).sp
        )
    }
}

@Composable
private fun ProfitDetailsStatisticsPanel(
    info: ProfitDetailsBillInfo,
    statisticsInfo: StatisticsInfo,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically, // 使用 CenterVertically 垂直居中，避免靠上
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .padding(horizontal = 5.dp)
    ) {
        // showDijia switches both the title and the amount of the first card together, so the
        // label always names the figure shown.
        val zbTitle = if (statisticsInfo.showDijia) "账本内部底价" else "总成本"
        val zbMoney = if (statisticsInfo.showDijia) {
            info.dijia.name.ifBlank { "0" }
        } else {
            info.allCost.name.ifBlank { "0" }
        }
        ProfitDetailsStatCard(
            title = zbTitle,
            money = zbMoney,
            isSelected = statisticsInfo.lockCost,
            titleColor = R.color.color_279F45,
            moneyColor = R.color.color_279F45,
            showProfit = info.profitSetting.showProfit,
            modifier = Modifier.weight(1f)
        )
        ProfitDetailsStatCard(
            title = "总收入",
            money = info.allSale.name.ifBlank { "0" },
            isSelected = statisticsInfo.lockSale,
            titleColor = R.color.color_C40000,
            moneyColor = R.color.color_C40000,
            showProfit = info.profitSetting.showProfit,
            modifier = Modifier.weight(1f)
        )
        // Zero and positive amounts share one colour; only a negative value switches to the same
        // green the cost card uses, so the sign is shown by colour as well as by the text.
        val profit1Color =
            if (statisticsInfo.yingli.money.value >= 0.00) R.color.color_A98B27 else R.color.color_279F45
        ProfitDetailsStatCard(
            title = statisticsInfo.yingli.name.ifBlank { "盈利" },
            money = statisticsInfo.yingli.money.name.ifBlank { "0" },
            isSelected = statisticsInfo.yingli.money.name == "--",
            titleColor = profit1Color,
            moneyColor = profit1Color,
            showProfit = info.profitSetting.showProfit,
            modifier = Modifier.weight(1f)
        )
        // The fourth card is added only when showProfit is set; every card has weight 1f, so the
        // row splits into three or four equal columns.
        if (info.profitSetting.showProfit) {
            val profit2Color =
                if (statisticsInfo.lirun.money.value >= 0.00) R.color.color_A98B27 else R.color.color_279F45
            ProfitDetailsStatCard(
                title = statisticsInfo.lirun.name.ifBlank { "利润" },
                money = statisticsInfo.lirun.money.name.ifBlank { "0" },
                isSelected = false,
                titleColor = profit2Color,
                moneyColor = profit2Color,
                showProfit = true,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
