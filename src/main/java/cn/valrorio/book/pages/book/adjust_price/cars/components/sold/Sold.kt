/*
 * Renders a pull-to-refresh, paged list of sold bills in which the user picks bills by id for
 * price adjustment. The selection lives in local state that is seeded from `ids`. Every toggle
 * reports it through `onChange` and two fired events. Page 1 loads on the reload signal, on three
 * bus events, on filter changes and on pull-to-refresh. A scroll watcher appends further pages
 * near the list end. The flags `isLoading` and `loadingMore` keep requests from overlapping, and
 * `pendingReload` queues one page-1 reload that runs when the running request finishes. A go-top
 * button, a date picker and a label picker are drawn as overlays above the list.
 */
package cn.valrorio.book.pages.book.adjust_price.cars.components.sold

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.pages.home.components.SoldFilter
import cn.valrorio.book.services.bookSoldBillService
import cn.valrorio.common.components.DatePickerBoth
import cn.valrorio.common.components.DatePickerBothConfig
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LoadMore
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.SoldItem
import cn.valrorio.common.components.customKeyboardSafeAreaBottom
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.distinctUntilChanged

@Composable
fun Sold(
  ids: List<Any?> = emptyList(),
  reloadSignal: Int = 0,
  modifier: Modifier = Modifier,
  onChange: (List<Any>) -> Unit = { },
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
  val logger = remember { Logger("AdjustPriceSold") }
  val scope = rememberCoroutineScope()
  val listState = rememberLazyListState()
  val keyboardSafeAreaBottom = customKeyboardSafeAreaBottom()
  val priceController = remember { LabelPickerController() }
  // These are wrapped in `rememberUpdatedState` so that closures created once, such as the event
  // listeners, still call the newest lambdas passed by the parent.
  val currentOnChange = rememberUpdatedState(onChange)
  val currentOnNavigate = rememberUpdatedState(onNavigate)

  val billList = remember { mutableStateOf(emptyList<Bill>()) }
  // Selection is kept as distinct positive `Long` ids. `normalizeSoldIds` drops any input value it
  // cannot convert.
  val selectedIds = remember { mutableStateOf(normalizeSoldIds(ids)) }
  val isLoading = remember { mutableStateOf(false) }
  val isRefreshing = remember { mutableStateOf(false) }
  val loadingMore = remember { mutableStateOf(false) }
  val noMore = remember { mutableStateOf(false) }
  // This is set when a page-1 load is asked for while a request is running. The `finally` block of
  // that request clears it and loads page 1 once.
  val pendingReload = remember { mutableStateOf(false) }
  val showGoTop = remember { mutableStateOf(false) }
  val datePickerConfig: MutableState<DatePickerBothConfig?> = remember { mutableStateOf(null) }

  // When the parent passes a new `ids` list, it replaces the local selection, including toggles
  // the parent has not echoed back.
  LaunchedEffect(ids) {
    selectedIds.value = normalizeSoldIds(ids)
  }

  fun emitSelectedIds() {
    val currentIds = selectedIds.value.toList()
    // Only bills already loaded can be matched, so a selected id whose bill is not in `billList`
    // goes into the id list but not into the bill list.
    val currentBills = billList.value.filter { selectedIds.value.contains(it.billId) }
    currentOnChange.value(currentIds)
    EventUtil.fire("adjustPrice-ids", mapOf("type" to "已售", "list" to currentIds))
    EventUtil.fire("sharebills-list", mapOf("type" to "已售", "list" to currentBills))
  }

  /**
   * 已售账单选中切换：
   * 已封账车辆不可选择，其余车辆已选中则移除，未选中则加入。
   */
  fun toggleBill(bill: Bill) {
    Uni.hideKeyboard()
    if (bill.closed) {
      Uni.showToast("无法选择已封账车辆！")
      return
    }

    // Removing keeps the order of the other ids, and adding appends, so the emitted list follows
    // click order.
    selectedIds.value = if (selectedIds.value.contains(bill.billId)) {
      selectedIds.value.filter { it != bill.billId }
    } else {
      selectedIds.value + bill.billId
    }
    emitSelectedIds()
  }

  /**
   * 默认加载：
   * 首页刷新和事件触发刷新都复用同一条首屏请求逻辑。
   */
  fun loadFirstPage(
    showLoading: Boolean = false,
    showRefreshing: Boolean = false,
  ) {
    // A first-page load never overlaps another first-page load or a page append. When skipped, the
    // pull-to-refresh spinner is cleared so it does not hang, and page 1 is reloaded once the
    // running request ends.
    if (isLoading.value || loadingMore.value) {
      if (showRefreshing) isRefreshing.value = false
      pendingReload.value = true
      return
    }
    // The flag is set before `launch`, so a second call made before the coroutine starts already
    // sees the load as running.
    isLoading.value = true
    if (showRefreshing) isRefreshing.value = true
    if (showLoading) Uni.showLoading()
    scope.launch {
      try {
        val result = withContext(Dispatchers.IO) {
          bookSoldBillService.getSoldList(pageIndex = 1, pageSize = SOLD_PAGE_SIZE)
        }
        billList.value = result.list
        // Example: with a page size of 20 and 15 bills returned, `noMore` becomes true. This uses
        // the page size the server reports, not `SOLD_PAGE_SIZE`.
        noMore.value = result.lastPage || result.list.size < result.pageSize
      } catch (error: Throwable) {
        logger.error("[AdjustPriceSold] loadFirstPage error", error.message)
        // On failure the list is emptied and `noMore` is cleared, so the empty state shows and
        // later paging stays allowed.
        billList.value = emptyList()
        noMore.value = false
      } finally {
        isLoading.value = false
        isRefreshing.value = false
        loadingMore.value = false
        if (showLoading) Uni.hideLoading()
        // `isLoading` has already been reset above, so this nested call passes its guard and
        // starts a fresh request. The queued reload never shows the loading or refreshing
        // indicators.
        if (pendingReload.value) {
          pendingReload.value = false
          loadFirstPage()
        }
      }
    }
  }

  /**
   * 分页加载：
   * 按当前列表长度计算下一页，并把结果追加到列表末尾。
   */
  fun loadMore() {
    if (isLoading.value || isRefreshing.value || loadingMore.value || noMore.value) return
    // The page number is derived from how many bills are loaded. Example: 40 loaded bills give 40
    // / 20 + 1 = page 3. This assumes every earlier page came back full.
    val nextPage = (billList.value.size / SOLD_PAGE_SIZE) + 1
    loadingMore.value = true
    scope.launch {
      try {
        val result = withContext(Dispatchers.IO) {
          bookSoldBillService.getSoldList(pageIndex = nextPage, pageSize = SOLD_PAGE_SIZE)
        }
        // An empty page leaves the list unchanged. `noMore` still turns true, because 0 is less
        // than the page size.
        if (result.list.isNotEmpty()) {
          billList.value = billList.value + result.list
        }
        noMore.value = result.lastPage || result.list.size < result.pageSize
      } catch (error: Throwable) {
        // On error the list and `noMore` are left as they were, so a later scroll change can
        // trigger the same page again.
        logger.error("[AdjustPriceSold] loadMore error", error.message)
      } finally {
        loadingMore.value = false
        if (pendingReload.value) {
          pendingReload.value = false
          loadFirstPage()
        }
      }
    }
  }

  // This runs on first composition, which gives the initial load, and again each time
  // `reloadSignal` changes.
  LaunchedEffect(reloadSignal) {
    Uni.hideKeyboard()
    loadFirstPage()
  }

  /**
   * 滚动监听：
   * 已售列表同时维护回到顶部按钮和下一页加载。
   */
  LaunchedEffect(listState) {
    // `snapshotFlow` re-reads the list state after scrolls and layouts. `distinctUntilChanged`
    // passes a value on only when one of the four fields differs.
    snapshotFlow {
      val layoutInfo = listState.layoutInfo
      SoldScrollSnapshot(
        firstVisibleItemIndex = listState.firstVisibleItemIndex,
        firstVisibleItemScrollOffset = listState.firstVisibleItemScrollOffset,
        lastVisibleItemIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1,
        totalItemsCount = layoutInfo.totalItemsCount,
      )
    }
      .distinctUntilChanged()
      .collect { snapshot ->
        val showTop = snapshot.firstVisibleItemIndex > 0
          || snapshot.firstVisibleItemScrollOffset > GO_TOP_THRESHOLD_PX
        if (showGoTop.value != showTop) {
          showGoTop.value = showTop
        }

        // The total includes the two footer items. Example: with 20 bills the total is 22, so the
        // next page loads once index 20, the load-more row, becomes visible.
        if (
          snapshot.lastVisibleItemIndex >= snapshot.totalItemsCount - 2
          && !isLoading.value &&
          !isRefreshing.value &&
          !loadingMore.value
        ) {
          loadMore()
        }
      }
  }

  DisposableEffect(Unit) {
    // These are registered once per composition lifetime. The first listener shows the global
    // loading overlay, and the other two reload silently.
    val reloadListener = EventUtil.on("book.sold.reload") {
      loadFirstPage(showLoading = true)
    }
    val refreshListener = EventUtil.on("book.sold.refresh") {
      loadFirstPage()
    }
    val bookRefreshListener = EventUtil.on("book.sold.bill.refresh") {
      loadFirstPage()
    }

    // The handles from `on` are passed back to `off`, so no listener outlives this screen.
    onDispose {
      EventUtil.off(reloadListener)
      EventUtil.off(refreshListener)
      EventUtil.off(bookRefreshListener)
    }
  }

  Box(
    modifier = modifier
      .fillMaxSize()
      .background(color = colorResource(id = R.color.color_F0F0F0)),
    contentAlignment = Alignment.TopStart,
  ) {
    Column(
      modifier = Modifier.fillMaxSize(),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
    // The car type is recomputed from the loaded bills on every recomposition, so it follows the
    // most common type in the current list.
    SoldFilter(
      params = bookManagerService.book.soldParams,
      carType = resolveSoldCarType(billList.value),
      modifier = Modifier
        .fillMaxWidth()
        .background(color = colorResource(id = R.color.color_FFFFFF)),
      onParamsChange = { loadFirstPage(showLoading = true) },
      onNavigate = currentOnNavigate.value,
      onDatePickerBothChange = { datePickerConfig.value = it },
      onPickerChange = {
        priceController.open(it)
      },
    )

      Refresher(
        refreshing = isRefreshing.value,
        onRefresh = {
          loadFirstPage(showRefreshing = true)
        },
        modifier = Modifier.weight(1f),
      ) {
        // While the list is empty, the empty state replaces the `LazyColumn`. It shows a spinner
        // only while `isLoading` is true.
        if (billList.value.isEmpty()) {
          SoldEmptyState(
            loading = isLoading.value,
            modifier = Modifier.fillMaxSize(),
          )
        } else {
          LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
          ) {
            itemsIndexed(
              items = billList.value,
              key = { index: Int, item: Bill -> soldRenderKey(item, index) },
            ) { index: Int, bill: Bill ->
              SoldSelectableItem(
                item = bill,
                index = index,
                selected = selectedIds.value.contains(bill.billId),
                onClick = { toggleBill(bill) },
              )
            }

            // The two footer items use fixed keys, so they never collide with the keys of the bill
            // rows.
            item(key = "sold_load_more") {
              LoadMore(
                loadingMore.value,
                noMore.value,
                bookSoldBillService.getLoadingText(),
                false,
                0f,
              )
            }

            item(key = "sold_bottom_space") {
              // The extra space lets the last row scroll clear of the keyboard safe area and the
              // go-top button.
              Spacer(modifier = Modifier.height(keyboardSafeAreaBottom + 80.dp))
            }
          }
        }
      }
    }

    // The button needs both a scrolled-away list and at least one bill. It sits in the `Box` above
    // the list.
    if (showGoTop.value && billList.value.isNotEmpty()) {
      Image(
        painter = painterResource(id = R.drawable.totop),
        contentDescription = null,
        modifier = Modifier
          .align(Alignment.BottomEnd)
          .padding(
            end = 12.dp,
            bottom = keyboardSafeAreaBottom + 70.dp,
          )
          .size(43.dp)
          .clip(CircleShape)
          .background(color = colorResource(id = R.color.color_FFFFFF))
          .clickable { scope.launch { listState.animateScrollToItem(0) } },
        contentScale = ContentScale.Fit,
      )
    }

    // The picker stays shown while a config is set. Confirming or hiding calls the config's own
    // callback first and then clears the config, which removes the picker.
    datePickerConfig.value?.let { config ->
      DatePickerBoth(
        dateTypeOptions = config.dateTypeOptions,
        dateTypeConfigList = config.dateTypeConfigList,
        dateType = config.dateType,
        startYear = config.startYear,
        endYear = config.endYear,
        initialStartDate = config.initialStartDate,
        initialEndDate = config.initialEndDate,
        initialActiveDateField = config.initialActiveDateField,
        supportAvoidance = config.supportAvoidance,
        onConfirm = { result ->
          config.onConfirm(result)
          datePickerConfig.value = null
        },
        onHide = {
          config.onHide()
          datePickerConfig.value = null
        },
      )
    }

    // The picker is driven by `priceController`, which the filter opens through `onPickerChange`.
    LabelPicker(controller = priceController)
  }
}

/**
 * 已售列表空态：加载中显示进度圈，否则显示暂无数据提示。
 */
@Composable
private fun SoldEmptyState(
  loading: Boolean,
  modifier: Modifier = Modifier,
) {
  Column(
    modifier = modifier
      .fillMaxWidth()
      .background(color = colorResource(id = R.color.color_F0F0F0)),
    horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
  ) {
    // A spinner shows only while a first-page load is running. Otherwise the no-data image and
    // text show.
    if (loading) {
      CircularProgressIndicator(
        modifier = Modifier
          .padding(top = 90.dp)
          .size(28.dp),
        color = colorResource(id = R.color.color_C4C4C4),
        strokeWidth = 2.dp,
      )
    } else {
      Image(
        painter = painterResource(id = R.drawable.no_data),
        contentDescription = null,
        modifier = Modifier
          .padding(top = 60.dp)
          .size(140.dp),
        contentScale = ContentScale.Fit,
      )
      Text(
        text = "暂无已售车辆",
        fontSize = displayService.getFontSize(15f).sp,
        color = colorResource(id = R.color.color_DCDCDC),
        modifier = Modifier.padding(top = 5.dp),
      )
    }
  }
}

/**
 * Draws one bill row with a selection toggle placed over its top-end corner. The red or gray image
 * reflects `selected`, and a click anywhere on the row calls `onClick`.
 */
@Composable
private fun SoldSelectableItem(
  item: Bill,
  index: Int,
  selected: Boolean,
  onClick: () -> Unit,
) {
  Box(
    modifier = Modifier
      .fillMaxWidth()
      .background(color = colorResource(id = R.color.color_FFFFFF))
      .clickable { onClick() },
    contentAlignment = Alignment.TopEnd,
  ) {
    // 账单自身没有角色时，回退到当前账本角色，再回退到“成员”
    val bookRole = item.bookRole.ifBlank {
      bookManagerService.book.bookRole.ifBlank { "成员" }
    }
    SoldItem(
      item,
      index,
      "已售",
      true,
      bookRole,
      selected = selected,
      modifier = Modifier.fillMaxWidth(),
    )

    Image(
      painter = painterResource(
        id = if (selected) R.drawable.toggle_red else R.drawable.toggle_gray,
      ),
      contentDescription = null,
      modifier = Modifier
        .padding(top = 42.dp, end = 30.dp)
        .size(22.dp),
    )
  }
}

/**
 * As a data class it compares by value, which lets `distinctUntilChanged` drop repeated scroll
 * states.
 */
internal data class SoldScrollSnapshot(
  val firstVisibleItemIndex: Int,
  val firstVisibleItemScrollOffset: Int,
  val lastVisibleItemIndex: Int,
  val totalItemsCount: Int,
)

/**
 * Numbers are truncated to `Long`, strings are parsed, and other values are dropped. Non-positive
 * ids and duplicates are then removed, keeping the first occurrence. Example: [5, "5", "x", 0,
 * 7.9] gives [5, 7].
 */
private fun normalizeSoldIds(ids: List<Any?>): List<Long> {
  return ids.mapNotNull { id ->
    when (id) {
      is Number -> id.toLong()
      is String -> id.toLongOrNull()
      else -> null
    }
  }.filter { it > 0L }.distinct()
}

private fun soldRenderKey(
  bill: Bill,
  index: Int,
): String {
  // The click flag is rendered as 1 or 0 so that a change in it also changes the key.
  return "${bill.bookId}_${bill.billId}_${index}_${bill.carVIN}_${bill.licenseNumber}_${bill.carSystem}_${if (bill.click) 1 else 0}"
}

/**
 * 按列表中数量最多的车辆类型决定筛选栏的车辆类型，数量相同时私家车优先于卡车货车。
 */
private fun resolveSoldCarType(list: List<Bill>): String {
  var privateCount = 0
  var truckCount = 0
  var motorcycleCount = 0
  // Any car type other than the truck and motorcycle labels counts as private.
  list.forEach { bill ->
    when (bill.carType) {
      "卡车货车" -> truckCount++
      "摩托车" -> motorcycleCount++
      else -> privateCount++
    }
  }
  // With an empty list all counts are 0, which gives "私家车". The motorcycle type wins only with a
  // strict majority over the leader. Example: 3 private, 3 truck and 3 motorcycle give "私家车",
  // while 4 motorcycle give "摩托车".
  var result = "卡车货车"
  var maxCount = privateCount
  if (truckCount > privateCount) {
    maxCount = truckCount
  } else {
    result = "私家车"
  }
  if (motorcycleCount > maxCount) {
    return "摩托车"
  }
  return result
}

/**
 * The go-top button appears once the first item has scrolled more than this many pixels, or as
 * soon as any later item is first.
 */
private const val GO_TOP_THRESHOLD_PX = 100
/**
 * This is used both as the request size and as the divisor that gives the next page number in
 * `loadMore`.
 */
private const val SOLD_PAGE_SIZE = 20
