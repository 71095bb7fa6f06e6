@file:JvmName("AllKt")

package cn.valrorio.book.pages.book.statistics.statistics.components.all

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.AllFilterPanelParamView
import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.AllStatisticsFilterPanel
import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.AllStatisticsStatCard
import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.StatStatisticsSummaryData
import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.StatisticsAmountItem
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.SmoothPagedListDataSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun LazyItemScope.AllStatisticsItem(
  view: AllFilterPanelParamView,
  accountBooks: List<Account>,
  statsState: MutableState<StatStatisticsSummaryData>,
  stateList: MutableState<SnapshotStateList<Map<String, Any>>>,
  scope: CoroutineScope,
  dataSource: SmoothPagedListDataSource<Map<String, Any>>,
  pageIndex: MutableIntState,
  reload: MutableState<Boolean>,
  stateSummary: MutableState<StatStatisticsSummaryData>,
  fav: MutableState<Boolean>,
  keyboardController: KeyboardCustomController,
  personMap: Map<Long, PersonDto>,
  tapRefreshKey: Long,
  allTab: State<Int>,
  expanded: MutableState<Boolean>,
  incomeTime: MutableState<Map<String, Any>>,
  payTime: MutableState<Map<String, Any>>,
  payTimeIndex: MutableIntState,
  payType: MutableState<Int>,
  payItem: MutableState<Map<String, Any>>,
  incomeItem: MutableState<Map<String, Any>>,
  accountId: MutableState<AccountQuery20Vm.DataAccount>
) {
  // Restarts paging from the first page and drops the loaded summary
  fun reloadList() {
    scope.launch {
      // Paging always restarts from page 1 before the data source is reset.
      pageIndex.intValue = 1
      // Both flags are flipped rather than set, so every call changes their value, even repeated
      // ones.
      fav.value = !fav.value
      reload.value = !reload.value
      dataSource.reset()
      stateSummary.value = StatStatisticsSummaryData()
    }
  }

  fun resetFilter() {
    // The fresh default object would lose the id, so it is saved and written back after the reset.
    val currentStatsId = statsState.value.id
    statsState.value = StatStatisticsSummaryData()
    statsState.value.id = currentStatsId
    reloadList()
  }

  Column(modifier = Modifier
      .fillMaxWidth()
      .background(colorResource(id = R.color.color_FFFFFF))
      .padding(bottom = 10.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
  ) {
    AllStatisticsFilterPanel(view, accountBooks,
        {
          // Clears the income time filter and puts the pay time back to "ALL"; the next callback
          // applies the same reset.
          statsState.value.isSearchTimeIncome = false
          incomeTime.value = mapOf()
          payTime.value = mapOf("time" to "ALL")
          payTimeIndex.intValue = 3
          payType.value = 3
        },
        {
          statsState.value.isSearchTimePay = false
          incomeTime.value = mapOf()
          payTime.value = mapOf("time" to "ALL")
          payTimeIndex.intValue = 3
          payType.value = 3
        },
        ::resetFilter,
        {
          // Hides the custom keyboard before the list reloads.
          keyboardController.hide()
          reloadList()
        },
        {
          keyboardController.hide()
          reloadList()
        },
        { reloadList() },
        { reloadList() },
        { reloadList() },
        { reloadList() },
        ::reloadList,
        { _ -> reloadList() },
        ::reloadList)
    AllStatisticsStatCard(
      stateSummary.value,
      expanded.value,
      statsState.value.payPersons.size,
      statsState.value.payeePersons.size,
      leftContentHeight(stateSummary.value, expanded.value),
      rightContentHeight(stateSummary.value, expanded.value),
      rightNoDataText(statsState.value),
      { amountItem ->
        val expenseTotal = maxOf(statsState.value.income, statsState.value.expense)

        when {
          // Both totals are zero here, so a fixed 12.5% is returned instead of dividing by zero.
          expenseTotal == 0.0 -> "12.5%"
          // Bars scale against the larger of income and expense, which maps to 87.5%; e.g. expense
          // 50, income 200 gives 50 / 200 * 87.5 = 21.9%. String.format uses the default locale,
          // so the decimal separator may be a comma.
          amountItem == StatisticsAmountItem.EXPENSE -> "${String.format("%.1f", statsState.value.expense / expenseTotal * 87.5)}%"
          statsState.value.expense == 0.0 -> "87.5%"
          else -> "${String.format("%.1f", statsState.value.expense / expenseTotal * 87.5)}%"
        }
      },
      { amountItem ->
        val incomeTotal = maxOf(statsState.value.income, statsState.value.expense)

        when {
          // Zero income gets a fixed 12.5%; otherwise incomeTotal is at least income, so the
          // division never divides by zero.
          statsState.value.income == 0.0 -> "12.5%"
          else -> "${String.format("%.1f", statsState.value.income / incomeTotal * 87.5)}%"
        }
      },
      { },
      { expanded.value = !expanded.value })
  }
}
