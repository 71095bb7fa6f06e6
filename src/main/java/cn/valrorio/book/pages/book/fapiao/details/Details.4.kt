package cn.valrorio.book.pages.book.fapiao.details

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.pages.book.fapiao.details.components.bill.FapiaoBillInfo
import cn.valrorio.book.pages.book.fapiao.details.components.bill.FapiaoDetailBillCard
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService

@Composable
fun CashbookFapiaoDetailsDetailsPage(
    map: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    BookFapiaoDetailsDetailsPage(map, onBack, onNavigate)
}

// Lays out the navigation bar, the bill card (only for an existing, undeleted bill),
// the fapiao tabs with their pager or an empty hint, and the optional bottom actions.
@Composable
private fun FapiaoDetailsContent(
    navTitle: String,
    bill: FapiaoBillInfo,
    tabList: List<DetailsFapiaoItem>,
    currentTabIndex: Int,
    current: DetailsFapiaoItem,
    showBottomAction: Boolean,
    pagerState: PagerState,
    onBack: () -> Unit,
    onBill: () -> Unit,
    onTab: (Int) -> Unit,
    onInvalid: () -> Unit,
    onRed: () -> Unit,
    onSend: () -> Unit,
    onPrint: () -> Unit,
) {
    val bgColor = colorResource(R.color.color_FFFFFF)
    val lineColor = colorResource(R.color.color_DCDCDC)
    Column(Modifier.fillMaxSize().background(bgColor)) {
        NavBar(navTitle, onBack = onBack)
        // A bill id of zero or less, or a deleted bill, hides the card entirely rather than
        // showing an empty card.
        if (bill.billId > 0 && !bill.deleted) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(bgColor)
                    .padding(start = 10.dp, top = 10.dp, end = 10.dp, bottom = 8.dp),
            ) {
                FapiaoDetailBillCard(bill, bill.saleStatus, onBill)
            }
        }
        if (tabList.isNotEmpty()) {
            FapiaoTabs(tabList, currentTabIndex, lineColor, onTab)
            // weight(1f) gives the pager all height left between the tabs and the bottom actions;
            // without it the actions could be pushed off screen.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxWidth().weight(1f).background(bgColor),
            ) { page ->
                fapiaoDetailsPage(tabList, bgColor, currentTabIndex, showBottomAction, this, page)
            }
        } else {
            // Uses the same weight(1f) as the pager, so the bottom actions stay pinned at the
            // bottom even when there are no tabs.
            Box(Modifier.fillMaxWidth().weight(1f).background(bgColor), contentAlignment = Alignment.Center) {
                // Font size goes through the display service so the hint follows the app's text
                // scaling.
                Text("暂无发票", color = colorResource(R.color.color_8B8B8B), fontSize = getDisplayService().getFontSize(16f).sp)
            }
        }
        if (showBottomAction) {
            // The actions operate on current, which the caller must keep in step with the selected
            // tab.
            FapiaoBottomActions(current, lineColor, onInvalid, onRed, onSend, onPrint)
        }
    }
}
