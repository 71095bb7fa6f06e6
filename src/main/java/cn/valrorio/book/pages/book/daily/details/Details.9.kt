package cn.valrorio.book.pages.book.daily.details

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.common.components.DatePickerSingleResult
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.services.displayService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Header for the daily details list: a summary row, filter buttons beside a search box, an
 * optional row of selected tags, then the start and end date row. It only draws state; every
 * action goes to the caller.
 */
@Composable
private fun DailyDetailsHeader(
  statisticsData: DailyStatisticsData,
  queryParams: DailyFilterParams,
  searchText: String,
  selectedList: List<DetailsDailySelectedTag>,
  onSaleTypePick: () -> Unit,
  onPersonPick: () -> Unit,
  onPayTypePick: () -> Unit,
  onItemPick: () -> Unit,
  onSearchChange: (String) -> Unit,
  onSearchSubmit: () -> Unit,
  onStartDatePick: () -> Unit,
  onEndDatePick: () -> Unit,
  onRemoveSelected: (DetailsDailySelectedTag) -> Unit,
  onClearSelected: () -> Unit
) {
  Column(Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
    DailyDetailsSummaryRow(statisticsData)
    Column(Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
      Row(Modifier.fillMaxWidth().height(45.dp), verticalAlignment = Alignment.CenterVertically) {
        Row(Modifier.weight(1f).height(35.dp), verticalAlignment = Alignment.CenterVertically) {
          // This label is the current sale type value, so it changes with the filter. The other
          // three labels are fixed.
          DailyDetailsFilterButton(queryParams.saleType, onSaleTypePick)
          DailyDetailsFilterButton("收/付款人", onPersonPick)
          DailyDetailsFilterButton("收支账户", onPayTypePick)
          DailyDetailsFilterButton("筛选", onItemPick)
        }
        // Both the search key and the keyboard Done action pass the final text on before
        // submitting, so a submit never runs on stale text. Keying on both callbacks gives
        // SearchInputBar the same lambda until one of them changes.
        val onSearch = remember(onSearchSubmit, onSearchChange) {
          { text: String ->
            onSearchChange(text)
            onSearchSubmit()
          }
        }
        // Same body and keys as onSearch, passed for the Done action.
        val onDone = remember(onSearchSubmit, onSearchChange) {
          { text: String ->
            onSearchChange(text)
            onSearchSubmit()
          }
        }
        SearchInputBar(
          modifier = Modifier.width(150.dp).padding(start = 8.dp, end = 10.dp),
          placeholderText = "搜索",
          searchText = searchText,
          height = 32f,
          fontSize = 13f,
          placeholderFontSize = 13f,
          imeAction = ImeAction.Search,
          onSearchTextChange = onSearchChange,
          onSearch = onSearch,
          onDone = onDone
        )
      }
      // With no tags, this row takes no space and the date row sits right under the search row.
      if (!selectedList.isEmpty()) {
        DailyDetailsSelectedRow(selectedList, onRemoveSelected, onClearSelected)
      }
      Row(Modifier.fillMaxWidth().height(40.dp), verticalAlignment = Alignment.CenterVertically) {
        Spacer(Modifier.width(10.dp))
        // A start date equal to the fixed sentinel value shows as dashes. The end date is always
        // shown as it is.
        DailyDetailsDateButton(
          if (queryParams.startDate == "1945-10-01")
            "----/--/--"
          else
            queryParams.startDate,
          Modifier.weight(1f),
          onStartDatePick
        )
        Text(
          text = "-",
          modifier = Modifier.padding(horizontal = 5.dp),
          color = colorResource(R.color.color_8B8B8B),
          fontSize = displayService.getFontSize(13f).sp
        )
        DailyDetailsDateButton(
          queryParams.endDate,
          Modifier.weight(1f),
          onEndDatePick
        )
        Spacer(Modifier.width(10.dp))
      }
    }
  }
}

// Applies the picked date to the start or end of the range, then closes the date picker.
private fun cashbookDailyDetailsDetailsPageDateResult(
  isStartDate: Boolean,
  startDate: MutableState<String>,
  localStartDate: MutableState<String>,
  selectedStartYear: MutableState<String>,
  selectedStartMonth: MutableIntState,
  coroutineScope: CoroutineScope,
  isLoadingStart: MutableState<Boolean>,
  loadedStart: MutableState<Boolean>,
  startLoadingJob: MutableState<Job?>,
  totalCount: MutableIntState,
  allLoading: MutableState<Boolean>,
  allLoaded: MutableState<Boolean>,
  allLoadingJob: MutableState<Job?>,
  allError: MutableState<Boolean>,
  datePickerField: MutableState<DateField?>,
  result: DatePickerSingleResult
): Unit {
  // Only result.date is taken from the picker result.
  if (isStartDate) {
    updateStartDate(
      startDate,
      localStartDate,
      selectedStartYear,
      selectedStartMonth,
      coroutineScope,
      isLoadingStart,
      loadedStart,
      startLoadingJob,
      totalCount,
      allLoading,
      allLoaded,
      allLoadingJob,
      allError,
      result.date
    )
  } else {
    updateEndDate(
      startDate,
      localStartDate,
      selectedStartYear,
      selectedStartMonth,
      coroutineScope,
      isLoadingStart,
      loadedStart,
      startLoadingJob,
      totalCount,
      allLoading,
      allLoaded,
      allLoadingJob,
      allError,
      result.date
    )
  }
  // Runs after either branch, so any pick also closes the picker.
  setDatePickerField(datePickerField = datePickerField, field = null)
  return Unit
}

/**
 * Dismissing only closes the picker. Dates and loading state stay unchanged.
 */
private fun cashbookDailyDetailsDetailsPageDismissStart(datePickerField: MutableState<DateField?>): Unit {
  setDatePickerField(datePickerField = datePickerField, field = null)
  return Unit
}

private fun cashbookDailyDetailsDetailsPageDismissEnd(datePickerField: MutableState<DateField?>): Unit {
  setDatePickerField(datePickerField = datePickerField, field = null)
  return Unit
}
