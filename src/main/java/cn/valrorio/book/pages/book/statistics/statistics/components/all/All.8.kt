package cn.valrorio.book.pages.book.statistics.statistics.components.all

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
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
import kotlinx.coroutines.launch

@Composable
fun All(
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    CashbookStatisticsAllPanel(
        modifier = modifier,
        onNavigate = onNavigate,
    )
}

// One row of the bill list: the bill with its selection toggle in the top-end corner, then a divider.
@Composable
private fun LazyItemScope.billItem(
    panelCallback: State<((String, Map<String, Any?>) -> Unit)>,
    queryParams: MutableState<AllQueryParams>,
    statisticsData: MutableState<StatStatisticsSummaryData>,
    coroutineScope: CoroutineScope,
    selectData: MutableState<List<Bill>>,
    licField: MutableState<String>,
    billInfo: Bill,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
    ) {
        // TopEnd places the later, smaller child in the top-end corner over the full-width item.
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopEnd) {
            // The click lambda is kept across recompositions until the bill or the callback holder
            // changes.
            CashbookStatisticsBillItem(
                modifier = Modifier.fillMaxWidth(),
                item = billInfo,
                statusLabel = "全部",
                licenseDisplayText = readPanelText(licField),
                onClick = remember(billInfo, panelCallback) {
                    { openStatisticsVehicleDetails(billInfo, readPanelCallback(panelCallback)) }
                },
            )
            // Drawn after the bill item in the same Box, so the toggle sits on top in the top-end
            // corner and takes taps there. The remember keys cover every captured value, so the
            // lambda is rebuilt when any of them changes.
            CashbookStatisticsToggle(
                state = billInfo.click,
                onClick = remember(billInfo, coroutineScope, queryParams, statisticsData, selectData) {
                    { onBillSelectClick(coroutineScope, selectData, queryParams, statisticsData, billInfo) }
                },
            )
        }
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC),
        )
    }
}

/**
 * animateScrollToItem suspends, so the scroll runs in the caller's scope. This returns at once,
 * before the animation ends.
 */
private fun LazyListState.scrollToTop(scope: CoroutineScope) {
    scope.launch {
        animateScrollToItem(0)
    }
}

private fun MutableState<Boolean>.dismissPanel() {
    value = false
}
