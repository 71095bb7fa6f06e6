package cn.valrorio.shop.pages.shop.manage.score.cars

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.LoadMore
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Handlers for the carport selector, sort and filter routes, plus the lazy
// list of cars with its empty state and load-more row.
private fun openCarportSelector(
  navigateTo: (String, Map<String, Any?>) -> Unit,
  state: ScoreCarsState,
  event: String
) {
  navigateTo(
    "pages/book/common/search_selector/search_selector",
    mapOf(
      "title" to "选择分店车辆",
      "list" to state.condition.carport,
      "value" to state.params.carport,
      "event" to event
    )
  )
}

private fun openSort(
  navigateTo: (String, Map<String, Any?>) -> Unit,
  event: String,
  state: ScoreCarsState
) {
  navigateTo(
    "pages/common/sort/sort",
    mapOf("event" to event, "cur" to state.params.sort, "setSort" to false)
  )
}

// Opens the filter page with the price section focused.
private fun openPriceFilter(
  navigateTo: (String, Map<String, Any?>) -> Unit,
  event: String,
  state: ScoreCarsState
) {
  navigateTo(
    "pages/book/common/filter/filter",
    mapOf(
      "event" to event,
      "type" to "店铺",
      "condition" to toRouteMap(state.condition),
      "param" to toRouteMap(state.params),
      "focus" to "价格",
      "carType" to carTypeText(state.cars)
    )
  )
}

private fun openFilter(
  navigateTo: (String, Map<String, Any?>) -> Unit,
  event: String,
  state: ScoreCarsState
) {
  navigateTo(
    "pages/book/common/filter/filter",
    mapOf(
      "event" to event,
      "type" to "店铺",
      "condition" to toRouteMap(state.condition),
      "param" to toRouteMap(state.params),
      "carType" to carTypeText(state.cars)
    )
  )
}

private fun onRemoveSelected(
  state: ScoreCarsState,
  event: String,
  scope: CoroutineScope,
  listState: LazyListState,
  logger: Logger,
  index: Int
) {
  removeSelected(state, event, scope, listState, logger, index)
}

private fun onResetParams(
  state: ScoreCarsState,
  event: String,
  scope: CoroutineScope,
  listState: LazyListState,
  logger: Logger
) {
  resetParams(state, event, scope, listState, logger)
}

private fun LazyListScope.carsListContent(
  state: ScoreCarsState,
  navigateTo: (String, Map<String, Any?>) -> Unit,
  scope: CoroutineScope,
  logger: Logger,
  event: String
) {
  // An empty list shows only the empty state; the load-more row is not added, so no further page
  // can be requested from here.
  if (state.cars.isEmpty()) {
    item {
      // Remembered against navigateTo and state, so the same lambda is reused across
      // recompositions until either changes.
      val onOpenSetting = remember(navigateTo, state) {
        {
          navigateTo("pages/manager/manager", mapOf("index" to 0))
        }
      }
      EmptyScoreCars(
        state.loading,
        state.shop?.market == true,
        onOpenSetting
      )
    }
    return
  }

  // Keys combine sbId and billId, so each pair must be unique across the list; Compose lazy lists
  // throw on duplicate keys.
  itemsIndexed(state.cars, key = { _, item -> "${item.car.sbId}_${item.car.billId}" }) { _, item ->
    ScoreCarItemCard(
      position = item.carPosition,
      car = item.car,
      score = item.score.totalScore,
      navigateTo = navigateTo
    )
  }
  item {
    Box(
      modifier = Modifier
        .clickable(
          enabled = !state.lastPage && !state.loadingMore,
          onClick = remember(state, scope, logger) { { loadPage(state, scope, event, logger, false) } }
        )
    ) {
      // The end-of-list text depends on lastPage, so the row reads as finished once no pages
      // remain.
      LoadMore(state.loadingMore, boxHeight = 20.dp, texts = listOf("正在拼命拉取...", if (state.lastPage) "-- 没有更多了 --" else "-- 上拉加载更多 --"))
    }
  }
}

private fun launchScrollToTop(scope: CoroutineScope, listState: LazyListState) {
  // animateScrollToItem suspends, so it must run inside a coroutine launched on the given scope.
  scope.launch { listState.animateScrollToItem(0) }
}
