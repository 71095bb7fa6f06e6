package cn.valrorio.book.pages.book.statistics.investment.investment

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentFilterSelectedTagItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentListItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentStatSummaryData
import cn.valrorio.common.components.LabelDatePicker
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.components.customKeyboardPan

// Lays out the navigation bar, the refreshable list, the go-to-top button and the date and label pickers.
@Composable
private fun InvestmentContent(
  navTitle: String,
  rightButtonText: String,
  account: InvestmentAccount,
  summary: InvestmentStatSummaryData,
  summaryVersion: Int,
  startDate: String,
  endDate: String,
  showMore: Boolean,
  dateType: String,
  dateTypeText: String,
  billType: String,
  selectedList: List<InvestmentFilterSelectedTagItem>,
  list: List<InvestmentListItem>,
  loading: Boolean,
  refreshing: Boolean,
  smoothList: SmoothPagedListDataSource<InvestmentListItem>,
  requestPage: suspend (Int) -> SmoothPagedListPage<InvestmentListItem>,
  onPageLoaded: (Int, SmoothPagedListPage<InvestmentListItem>) -> Unit,
  showGoTop: Boolean,
  listState: LazyListState,
  flingBehavior: FlingBehavior,
  datePickerController: DatePickerController,
  labelPickerController: LabelPickerController,
  onBack: () -> Unit,
  onRightClick: () -> Unit,
  onRefresh: () -> Unit,
  onShowTip: () -> Unit,
  onToggleShowMore: () -> Unit,
  onAccountPick: () -> Unit,
  onDateTypeTap: () -> Unit,
  onStartDateTap: () -> Unit,
  onEndDateTap: () -> Unit,
  onBillTypeTap: () -> Unit,
  onPersonTap: () -> Unit,
  onPayPersonTap: () -> Unit,
  onItemsTap: () -> Unit,
  onCheckedTap: () -> Unit,
  onSelectedTagTap: (Int) -> Unit,
  onClearTags: () -> Unit,
  onItemTap: (InvestmentListItem) -> Unit,
  onCheckTap: (InvestmentListItem) -> Unit,
  onGoTop: () -> Unit
) {
  Box(modifier = Modifier.customKeyboardPan().fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
    Column(modifier = Modifier.fillMaxSize()) {
      // The right button's click goes through a helper that also receives rightButtonText.
      NavBar(
        navTitle,
        isRight = true,
        onLeftClick = onBack,
        onRightTextClick = {
          investmentContentLambda212(onRightClick, rightButtonText)
        },
      )
      // weight(1f) gives the refresher all the column height left under the nav bar, so the list
      // scrolls inside it rather than growing the column.
      Refresher(
        refreshing = refreshing,
        onRefresh = onRefresh,
        modifier = Modifier.weight(1f),
      ) {
        // The summary, filters, tags and paged list all sit inside the refresher, so
        // pull-to-refresh is available over the whole area under the nav bar.
        investmentContentLambda227(
          smoothList, requestPage, listState, flingBehavior, onPageLoaded, account, summary, summaryVersion, startDate, endDate,
          showMore, onShowTip, onToggleShowMore, dateTypeText, billType, selectedList, onAccountPick,
          onDateTypeTap, onStartDateTap, onEndDateTap, onBillTypeTap, onPersonTap, onPayPersonTap,
          onItemsTap, onCheckedTap, onSelectedTagTap, onClearTags, loading, dateType, onItemTap, onCheckTap
        )
      }
    }

    if (showGoTop) {
      // The button also stays hidden while the list is empty, even if showGoTop is true.
      if (list.isNotEmpty()) {
        // Declared after the Column so it floats above the list, anchored bottom-end and lifted
        // 80dp from the bottom edge.
        Image(
          painter = painterResource(R.drawable.totop),
          contentDescription = null,
          modifier = Modifier.align(Alignment.BottomEnd).padding(end = 10.dp, bottom = 80.dp).size(43.dp).clip(CircleShape).clickable(onClick = onGoTop)
        )
      }
    }

    // Box draws children in declaration order, so both pickers come last to overlay the list and
    // the go-top button.
    LabelDatePicker(controller = datePickerController)
    LabelPicker(controller = labelPickerController)
  }
}
