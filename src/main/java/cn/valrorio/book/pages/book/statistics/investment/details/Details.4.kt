package cn.valrorio.book.pages.book.statistics.investment.details

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService

// Lays out the investment details page: a top bar, a scrolling body and a bottom action bar.
@Composable
private fun InvestmentDetailsScaffold(
    title: String,
    account: DetailsInvestmentAccount,
    firstLoadDone: Boolean,
    loading: Boolean,
    detailList: List<InvestmentUserStat>,
    ratioRows: List<InvestmentRatioRow>,
    allMoney: Double,
    showInvestFlow: Boolean,
    accountBalanceColor: Color,
    onBack: () -> Unit,
    onDeleteAccount: () -> Unit,
    onAccountClick: () -> Unit,
    onOpenRecordAll: () -> Unit,
    onOpenRecordByUser: (InvestmentUserStat) -> Unit,
    onSync: () -> Unit,
    onAddInvest: () -> Unit
) {
    val bgcolor = colorResource(id = R.color.color_F0F0F0)
    val whitecolor = colorResource(id = R.color.color_FFFFFF)
    val red = colorResource(id = R.color.color_C40000)
    val linecolor = colorResource(id = R.color.color_DCDCDC)
    val scrollState = rememberScrollState()
    val titlebar = "删除"
    // The delete action appears only for an account with a positive id; otherwise the nav bar gets
    // an empty right text, so an unsaved account offers nothing to delete.
    val titlebar2 = if (account.id > 0) titlebar else ""

    Column(
        modifier = Modifier.fillMaxSize().background(bgcolor),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(
            title = title,
            titleFontSize = 16,
            rightText = titlebar2,
            rightColor = red,
            onBack = onBack,
            onRightClick = onDeleteAccount
        )

        // weight(1f) gives the scrolling body all height left between the nav bar and the bottom
        // bar, keeping the add button pinned at the bottom while the body scrolls.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().background(bgcolor).verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            InvestmentBalanceRow(
                account = account,
                balanceColor = accountBalanceColor,
                onClick = onAccountClick
            )

            Spacer(modifier = Modifier.fillMaxWidth().height(5.dp).background(bgcolor))

            InvestmentStatisticsCard(
                allMoney = allMoney,
                ratioRows = ratioRows
            )

            // The flow row, with its record-all and sync actions, is shown only when the caller
            // sets showInvestFlow.
            if (showInvestFlow) {
                InvestmentFlowRow(
                    onOpenRecordAll = onOpenRecordAll,
                    onSync = onSync
                )
            }

            // The placeholder shows until the first load finishes and again during any later
            // reload, so an empty list is reported only after data has actually arrived.
            if (!firstLoadDone || loading) {
                InvestmentEmptyBlock("加载中...")
            } else if (detailList.isEmpty()) {
                InvestmentEmptyBlock("暂无投资款记录")
            } else {
                InvestmentUserList(
                    users = detailList,
                    onClick = onOpenRecordByUser
                )
            }
            // The 120dp tail spacer lets the last rows scroll clear of the bottom area instead of
            // ending flush against it.
            Spacer(modifier = Modifier.fillMaxWidth().height(120.dp).background(bgcolor))
        }

        // navigationBarsPadding comes before height(74.dp), so the inset is added on top of the
        // 74dp bar rather than taken out of it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(whitecolor)
                .border(0.5.dp, linecolor)
                .navigationBarsPadding()
                .height(74.dp)
                .padding(start = 15.dp, end = 15.dp, top = 6.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A corner radius equal to the 42dp height rounds the ends fully, giving a pill-shaped
            // button.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(42.dp)
                    .clip(RoundedCornerShape(42.dp))
                    .background(red)
                    .clickable(onClick = onAddInvest),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(id = R.drawable.add_member),
                    contentDescription = null,
                    modifier = Modifier.padding(end = 8.dp).size(14.dp)
                )
                // The font size goes through the display service so the label follows its scaling;
                // 17f is the base size passed to it.
                Text(
                    text = "记一笔 投资款",
                    fontWeight = FontWeight.Bold,
                    color = Color.White,
                    fontSize = getDisplayService().getFontSize(17f).sp
                )
            }
        }
    }
}
