package cn.valrorio.book.pages.book.statistics.statistics.components.history

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.statistics.statistics.components.item.CashbookStatisticsBillItem
import cn.valrorio.book.pages.book.statistics.statistics.components.item.CashbookStatisticsToggle
import cn.valrorio.book.pages.book.statistics.statistics.components.item.openStatisticsVehicleDetails
import cn.valrorio.common.models.Bill
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.statisticsHistoryBillItem(
    navigate: State<(String, Map<String, Any>) -> Unit>,
    expanded: MutableState<String?>,
    selected: MutableState<String?>,
    scope: CoroutineScope,
    dialogOpen: MutableState<Boolean>,
    total: MutableState<String>,
    index: Int,
    bill: Bill,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Children of a Box are drawn in order, so the toggle, placed after the card at the
        // top-end corner, sits over the card and takes taps there instead of the card's click.
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopEnd
        ) {

            // The label "库存" is fixed, and the value is read from the shared total state on each
            // recomposition.
            CashbookStatisticsBillItem(
                bill = bill,
                totalLabel = "库存",
                totalValue = totalText(total),
                topDivider = true,
                modifier = Modifier.fillMaxWidth(),
                onClick = remember(bill, navigate) {
                    // 账单卡片是总入口，点击整个卡片即可进入车辆买卖详情。
                    { openStatisticsVehicleDetails(bill, navigateCallback(navigate)) }
                }
            )

            // The click handler is remembered against every state it touches, so a new bill or
            // state object rebuilds it rather than acting on stale values.
            CashbookStatisticsToggle(
                click = bill.click,
                onClick = remember(expanded, selected, scope, dialogOpen, bill) {
                    { onBillSelectClick(scope, expanded, selected, dialogOpen, bill) }
                }
            )
        }

        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
    }
}

/**
 * By default navigation requests are ignored, so callers must pass onNavigate for the panel's
 * links to work.
 */
@Composable
fun History(
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    CashbookStatisticsHistoryPanel(
        modifier = modifier,
        onNavigate = onNavigate
    )
}
