package cn.valrorio.book.pages.book.statistics.investment.details

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService

@Composable
private fun InvestmentBalanceRow(account: DetailsInvestmentAccount, amountColor: Color, onClick: () -> Unit) {
    // The whole 50dp row is clickable, and clickable sits before padding so the touch area
    // includes the 15dp horizontal insets.
    Row(
        modifier = Modifier.fillMaxWidth().height(50.dp).background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick).padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // An account id of 0L selects the total-balance label; every other id gets the per-account
        // label, so 0L must stay reserved for the aggregate row.
        Text(
            if (account.id == 0L) "总余额设置" else "余额设置",
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold
        )
        // The weighted spacer pushes the balance label, amount and icon to the right edge; the
        // amount is one line with an ellipsis so long values cannot wrap the fixed-height row.
        Spacer(Modifier.weight(1f))
        Text(
            "余额",
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(14f).sp,
            modifier = Modifier.padding(end = 6.dp)
        )
        // balanceStr wins whenever it has non-blank text; only a blank or empty balanceStr falls
        // back to formatting the numeric balance, and the unit suffix 元 is appended either way.
        Text(
            "${if (account.balanceStr.isNotBlank()) account.balanceStr else formatAmount(account.balance)}元",
            color = amountColor,
            fontSize = displayService.getFontSize(14f).sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(end = 8.dp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Icon("\uEAC3", 13f, colorResource(R.color.color_A9A9A9))
    }
}

@Composable
private fun InvestmentStatisticsCard(allMoney: Double, ratioRows: List<InvestmentRatioRow>) {
    Column(
        Modifier.fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(start = 15.dp, end = 15.dp, top = 12.dp, bottom = 8.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "投资款",
                color = colorResource(R.color.color_333333),
                fontSize = displayService.getFontSize(15f).sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.weight(1f))
            // The total uses the same formatAmount as the per-account fallback, so both figures
            // read alike.
            Text(
                "总计 ${formatAmount(allMoney)}元",
                color = colorResource(R.color.color_C40000),
                fontSize = displayService.getFontSize(15f).sp,
                fontWeight = FontWeight.Bold
            )
        }
        // The chart height is fixed at 275dp, with top padding taken inside that height.
        InvestmentPieChart(ratioRows, Modifier.fillMaxWidth().height(275.dp).padding(top = 10.dp))
    }
}
