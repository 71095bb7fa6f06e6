/*
 * Shows a row of book tabs above a horizontal pager of books, and each page renders one of three
 * report views picked by a type index. On first entry the screen reads the type and an optional
 * target book id from the route params. It then fetches that type's book list, puts a default book
 * in front of it, and chooses the page to show. A "records-index" event can later switch the type
 * and fetch again. Before opening a child page it saves the type, book index, book list and
 * battery count into ReportRecordsReturnCache. On the next composition it restores from that cache
 * instead of fetching. Tab clicks and pager swipes stay in sync through the shared
 * currentBookIndex state.
 */
package cn.valrorio.discover.pages.discover.report_records

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.discover.R
import cn.valrorio.discover.pages.discover.report_records.components.battery.Battery
import cn.valrorio.discover.pages.discover.report_records.components.battery.clearBatteryReturnCache
import cn.valrorio.discover.pages.discover.report_records.components.maintain.Maintain
import cn.valrorio.discover.pages.discover.report_records.components.maintain.clearMaintainReturnCache
import cn.valrorio.discover.pages.discover.report_records.components.maintain_record.MaintainRecord
import cn.valrorio.discover.pages.discover.report_records.components.maintain_record.clearMaintainRecordReturnCache
import cn.valrorio.discover.services.asInt
import cn.valrorio.discover.services.asLong
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.asRecordList
import cn.valrorio.discover.services.asString
import cn.valrorio.discover.services.responseCode

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.coroutines.cancellation.CancellationException

/**
 * Four public entry composables share this signature, and each passes its arguments straight to
 * ReportRecordsScreen, so all of them render the same page.
 */
@Composable
fun DiscoverReportRecordsPage(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
  ReportRecordsScreen(params, onBack, onNavigate)
}

@Composable
fun DiscoverReportRecordsReportRecordsPage(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
  ReportRecordsScreen(params, onBack, onNavigate)
}

@Composable
fun ReportRecordsPage(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
  ReportRecordsScreen(params, onBack, onNavigate)
}

@Composable
fun RecordsPage(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
  ReportRecordsScreen(params, onBack, onNavigate)
}

/**
 * Holds the page state: type, book index, book list and battery count. The effects below keep the
 * pager and the index consistent, and the screen picks the report view for each page.
 */
@Composable
private fun ReportRecordsScreen(
  params: Map<String, Any?>,
  onBack: () -> Unit,
  onNavigate: (String, Map<String, Any?>) -> Unit,
) {
  // A non-null result means the screen is coming back from a child page that saved state. Every
  // initial value below then comes from it, and the route fetch is skipped.
  val restoredState = remember { ReportRecordsReturnCache.restore() }
  val typeIndex = remember {
    mutableIntStateOf(restoredState?.typeIndex ?: TYPE_MAINTAIN)
  }
  val currentBookIndex = remember {
    mutableIntStateOf(restoredState?.currentBookIndex ?: 0)
  }
  // The list starts with one default ReportBookItem, so the pager has a page before any fetch.
  // initData later keeps that same default item at index 0.
  val bookList = remember {
    mutableStateOf(
      restoredState?.bookList ?: listOf(ReportBookItem())
    )
  }
  // Zero means no count is known yet. loadBatteryCount only queries while the value is zero, so a
  // restored positive count is never fetched again.
  val batteryCount = remember {
    mutableIntStateOf(restoredState?.batteryCount ?: 0)
  }
  val navigatingToChild = remember {
    mutableStateOf(false)
  }
  val coroutineScope = rememberCoroutineScope()

  // Keyed on params. When state was restored, returning here keeps the restored list and index
  // instead of replacing them with fresh route data.
  LaunchedEffect(params) {
    if (restoredState != null) {
      return@LaunchedEffect
    }
    val routeState = readRouteState(params)
    // typeIndex is set before initData starts, because initData drops its result unless typeIndex
    // still equals the requested type when the fetch returns.
    typeIndex.intValue = routeState.typeIndex
    initData(
      scope = coroutineScope,
      typeIndex = typeIndex,
      bookList = bookList,
      currentBookIndex = currentBookIndex,
      batteryCount = batteryCount,
      requestType = routeState.typeIndex,
      targetBookId = routeState.targetBookId,
    )
  }

  DisposableEffect(Unit) {
    // The returned handle is passed to EventUtil.off on dispose. A payload without an "index" key
    // is ignored. targetBookId is null here, so resolveBookIndex keeps the current index, clamped
    // to the new list.
    val offRecordsIndex = EventUtil.on("records-index") { payload ->
      val nextTypeIndex = readRecordsIndex(payload) ?: return@on
      val normalizedTypeIndex = normalizeReportType(nextTypeIndex)
      typeIndex.intValue = normalizedTypeIndex
      initData(
        scope = coroutineScope,
        typeIndex = typeIndex,
        bookList = bookList,
        currentBookIndex = currentBookIndex,
        batteryCount = batteryCount,
        requestType = normalizedTypeIndex,
        targetBookId = null,
      )
    }
    // A manual reload is forwarded only as the maintain view's reload event, whatever type is
    // currently shown.
    val offManualRefresh = EventUtil.on("records.reload") {
      EventUtil.fire("maintain.maintain.reload", emptyMap<String, Any?>())
    }
    onDispose {
      EventUtil.off(offRecordsIndex)
      EventUtil.off(offManualRefresh)
      // The page stays open under its child pages, so it leaves composition only when it is left:
      // the state kept for its children goes with it (the next 查询记录 would open on it).
      clearReturnState()
    }
  }

  // The pager is never given zero pages, so the coerceIn bounds below stay valid:
  // 0..pagerPageCount-1 is never empty.
  val pagerPageCount = bookList.value.size.coerceAtLeast(1)
  // Example: a restored index of 3 with a two-item list starts the pager on page 1.
  val safeInitialPage = currentBookIndex.intValue.coerceIn(0, pagerPageCount - 1)
  val pagerState = rememberPagerState(
    initialPage = safeInitialPage,
    pageCount = { pagerPageCount }
  )

  // Reruns on every index or page-count change. It clamps the index, writes the clamped value back
  // to state, and then animates the pager. Example: a tab click setting 2 scrolls the pager to
  // page 2.
  LaunchedEffect(currentBookIndex.intValue, pagerPageCount) {
    val safeIndex = currentBookIndex.intValue.coerceIn(0, pagerPageCount - 1)
    if (safeIndex != currentBookIndex.intValue) {
      currentBookIndex.intValue = safeIndex
    }
    if (pagerState.currentPage != safeIndex) {
      // 让 Pager 跟随当前账本索引，索引先限制在有效范围内。
      pagerState.animateScrollToPage(safeIndex)
    }
  }

  LaunchedEffect(pagerState) {
    // The pair changes when a scroll starts or ends, not only when the page changes. The settled
    // page is written back once the scroll has ended, including a gesture that ends on the same
    // page: while a tab's animateScrollToPage runs, the old settled page would take the tab back.
    snapshotFlow { pagerState.isScrollInProgress to pagerState.settledPage }
      .distinctUntilChanged()
      .collect { (scrolling, settledPage) ->
        // Pager 停稳后同步账本索引。
        if (!scrolling) currentBookIndex.intValue = settledPage
      }
  }

  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(colorResource(id = R.color.color_F0F0F0)),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    NavBar(
      title = "查询记录",
      navBackgroundColor = colorResource(id = R.color.color_FFFFFF),
      backIconColor = colorResource(id = R.color.color_333333),
      onBackClick = {
        Uni.hideKeyboard()
        clearReturnState()
        onBack()
      },
    )

    // The click only sets currentBookIndex. The effect keyed on that index does the pager scroll.
    ReportBookTabs(
      bookList = bookList.value,
      currentBookIndex = currentBookIndex.intValue,
      onTabClick = { clickedIndex ->
        // 点击 Tab 后驱动 Pager 跟随，保持标题和滑动位置一致。
        currentBookIndex.intValue = clickedIndex
      },
    )

    HorizontalPager(
      state = pagerState,
      modifier = Modifier
        .fillMaxWidth()
        .weight(1f)
        .background(colorResource(id = R.color.color_F0F0F0)),
    ) { pageIndex ->
      val bookId = (bookList.value.getOrNull(pageIndex) ?: ReportBookItem()).id
      Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
      ) {
        // The type is normalized again, so any stored value maps onto one of the three branches.
        // Values below 0 become the maintain view and values above 2 the battery view.
        when (normalizeReportType(typeIndex.intValue)) {
          TYPE_MAINTAIN -> Maintain(
            bookId = bookId,
            onNavigate = { routeKey, payload ->
              saveAndNavigate(typeIndex, currentBookIndex, bookList, batteryCount, navigatingToChild, onNavigate, routeKey, payload)
            },
          )

          TYPE_MAINTAIN_RECORD -> MaintainRecord(
            bookId = bookId,
            showBattery = batteryCount.intValue > 0,
            onNavigate = { routeKey, payload ->
              saveAndNavigate(typeIndex, currentBookIndex, bookList, batteryCount, navigatingToChild, onNavigate, routeKey, payload)
            },
          )

          TYPE_BATTERY -> Battery(
            bookId = bookId,
            onNavigate = { routeKey, payload ->
              saveAndNavigate(typeIndex, currentBookIndex, bookList, batteryCount, navigatingToChild, onNavigate, routeKey, payload)
            },
          )
        }
      }
    }
  }
}

/**
 * Draws one tab per book with a bold name and a red underline on the selected tab. A pressed tab
 * gets a background highlight that is cleared shortly after the click.
 */
@Composable
private fun ReportBookTabs(
  bookList: List<ReportBookItem>,
  currentBookIndex: Int,
  onTabClick: (Int) -> Unit,
) {
  val tabScrollState = rememberScrollState()
  val pressedTabIndex = remember { mutableIntStateOf(-1) }
  // The token is incremented on every click, so the effect restarts even when the same tab is
  // clicked twice. The highlight is cleared 120 ms after the last click. The initial 0 skips the
  // clear.
  val pressToken = remember { mutableIntStateOf(0) }
  // 点击反馈短暂显示后清除。
  LaunchedEffect(pressToken.intValue) {
    if (pressToken.intValue <= 0) {
      return@LaunchedEffect
    }
    delay(120)
    pressedTabIndex.intValue = -1
  }
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .height(40.dp)
      .background(colorResource(id = R.color.color_FFFFFF))
      .horizontalScroll(tabScrollState),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    bookList.forEachIndexed { index, book ->
      val selected = currentBookIndex == index
      // The first tab has square left corners and rounded right corners. Every other tab is
      // rounded on all four corners.
      val shape = if (index == 0) RoundedCornerShape(0.dp, 3.dp, 3.dp, 0.dp) else RoundedCornerShape(3.dp)
      Column(
        modifier = Modifier
          .height(40.dp)
          .background(
            if (pressedTabIndex.intValue == index) {
              colorResource(id = R.color.color_pressed)
            } else {
              Color.Transparent
            },
            shape,
          )
          .pressEffectClickable(
            position = if (index == 0) PressPosition.Left else PressPosition.Normal,
            tightSides = if (index == 0) {
              setOf(PressSide.Right)
            } else {
              setOf(PressSide.Left, PressSide.Right)
            },
            onClick = {
              pressedTabIndex.intValue = index
              pressToken.intValue++
              onTabClick(index)
            }
          ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        Text(
          modifier = Modifier
            .height(30.dp)
            .padding(top = 5.dp),
          text = book.name,
          fontSize = getDisplayService().getFontSize(16f).sp,
          color = colorResource(id = if (selected) R.color.color_000000 else R.color.color_606060),
          fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
        )
        // 选中态下划线。
        Box(
          modifier = Modifier
            .width(30.dp)
            .height(5.dp)
            .background(
              if (selected) colorResource(id = R.color.color_C40000) else Color.Transparent,
              RoundedCornerShape(3.dp),
            ),
        )
      }
    }
  }
}

// 跳转子页前标记并保存当前状态，返回时据此恢复。
private fun saveAndNavigate(
  typeIndex: MutableIntState,
  currentBookIndex: MutableIntState,
  bookList: MutableState<List<ReportBookItem>>,
  batteryCount: MutableIntState,
  navigatingToChild: MutableState<Boolean>,
  onNavigate: (String, Map<String, Any?>) -> Unit,
  routeKey: String,
  payload: Map<String, Any?>,
) {
  // The state is saved before onNavigate, so the cache already holds it when the child page shows
  // and the screen later recomposes from it.
  navigatingToChild.value = true
  saveReturnState(typeIndex, currentBookIndex, bookList, batteryCount)
  onNavigate(routeKey, payload)
}

/**
 * Snapshots the four state values into ReportRecordsReturnCache. That is the snapshot
 * ReportRecordsScreen restores on its next composition.
 */
internal fun saveReturnState(
  typeIndex: MutableIntState,
  currentBookIndex: MutableIntState,
  bookList: MutableState<List<ReportBookItem>>,
  batteryCount: MutableIntState,
) {
  ReportRecordsReturnCache.save(
    ReportRecordsReturnState(
      typeIndex = typeIndex.intValue,
      currentBookIndex = currentBookIndex.intValue,
      bookList = bookList.value,
      batteryCount = batteryCount.intValue,
    ),
  )
}

/**
 * Clears this page's cache together with the return caches of the maintain, maintain-record and
 * battery views, so none of them restore stale state.
 */
internal fun clearReturnState() {
  ReportRecordsReturnCache.clear()
  clearMaintainReturnCache()
  clearMaintainRecordReturnCache()
  clearBatteryReturnCache()
}

/**
 * Starts a battery count lookup in the given scope unless a positive count is already known. A
 * result of 0 leaves the next call free to query again.
 */
private fun loadBatteryCount(
  scope: CoroutineScope,
  batteryCount: MutableIntState,
  books: List<ReportBookItem>,
) {
  // 仅在电池记录数量未知时查询。
  if (batteryCount.intValue > 0) return
  scope.launch {
    batteryCount.intValue = fetchBatteryCount(books)
  }
}

/**
 * Fetches the book list for the requested type in the background. It then installs the list with
 * the default book in front and picks the page. Errors other than cancellation are logged and
 * leave the current list and index unchanged.
 */
private fun initData(
  scope: CoroutineScope,
  typeIndex: MutableIntState,
  bookList: MutableState<List<ReportBookItem>>,
  currentBookIndex: MutableIntState,
  batteryCount: MutableIntState,
  requestType: Int,
  targetBookId: Long?,
) {
  val normalizedType = normalizeReportType(requestType)
  scope.launch {
    try {
      val books = fetchBookList(normalizedType)
      // A newer type may have been selected while this fetch ran; its own fetch fills the list.
      if (typeIndex.intValue != normalizedType) {
        return@launch
      }
      // Fetched books start at index 1. Example: fetched A (id 5) and B (id 9) give [default, A,
      // B], and target id 9 resolves to index 2.
      val nextList = listOf(ReportBookItem()) + books
      bookList.value = nextList
      currentBookIndex.intValue = resolveBookIndex(
        books = nextList,
        currentIndex = currentBookIndex.intValue,
        targetBookId = targetBookId,
      )
      loadBatteryCount(
        scope = scope,
        batteryCount = batteryCount,
        books = nextList,
      )
    } catch (error: CancellationException) {
      // Cancellation is rethrown, so a cancelled scope stops the coroutine instead of being logged
      // as a fetch failure.
      throw error
    } catch (error: Throwable) {
      logger.error("[Records] fetch books failed", error.message)
    }
  }
}

private val logger = Logger("DiscoverReportRecords")

/**
 * Report types. normalizeReportType clamps any integer into this 0..2 range.
 */
private const val TYPE_MAINTAIN = 0
private const val TYPE_MAINTAIN_RECORD = 1
private const val TYPE_BATTERY = 2
private const val PERSONAL_BOOK_NAME = "个人查询"

private fun readRouteState(params: Map<String, Any?>): ReportRecordsRouteState {
  // The payload is taken from params["data"] if that is a map, else params["params"], else params
  // itself.
  val payload = asMap(params["data"])
    ?: asMap(params["params"])
    ?: params
  return ReportRecordsRouteState(
    typeIndex = normalizeReportType(payload["index"]?.let { asInt(it, 0) } ?: TYPE_MAINTAIN),
    targetBookId = payload["bookId"]
      ?.let { asLong(it) }
      ?.takeIf { it > 0L },
  )
}

private fun readRecordsIndex(payload: Any?): Int? {
  val map = asMap(payload) ?: return null
  // Without an "index" key the event is ignored: the caller returns before changing the type or
  // fetching.
  if (!map.containsKey("index")) {
    return null
  }
  return normalizeReportType(asInt(map["index"], 0))
}

private fun normalizeReportType(type: Int): Int {
  return type.coerceIn(TYPE_MAINTAIN, TYPE_BATTERY)
}

private fun resolveBookIndex(
  books: List<ReportBookItem>,
  currentIndex: Int,
  targetBookId: Long?,
): Int {
  // Uses the position of the book whose id matches the target. If there is no target or no match,
  // it keeps currentIndex. The result is clamped to the list. Example: target not found, current
  // 4, list size 3 gives 2.
  return (
    targetBookId
      ?.let { targetId ->
        books.indexOfFirst { it.id == targetId }.takeIf { it >= 0 }
      }
      ?: currentIndex
    ).coerceIn(0, (books.lastIndex).coerceAtLeast(0))
}

private suspend fun fetchBookList(typeIndex: Int): List<ReportBookItem> {
  // Each type has its own book-list endpoint. The else branch is unreachable after normalization.
  val url = when (normalizeReportType(typeIndex)) {
    TYPE_MAINTAIN -> "carMaintain/get/books"
    TYPE_MAINTAIN_RECORD -> "maintainRecord/get/books"
    TYPE_BATTERY -> "batteryReport/getPermissionBooks"
    else -> return emptyList()
  }
  // The request posts only the runtime user id and runs on the IO dispatcher.
  val data = withContext(Dispatchers.IO) {
    getHttpManager().post<Map<String, Any?>>(
      url = url,
      data = mapOf(
        "userId" to getUserService().getRuntimeUserId(),
      )
    )
  }
  // An empty list comes back only when the code is not 200 and "data" is also null. A non-200
  // response that carries data is still parsed.
  if (responseCode(data) != 200 && data["data"] == null) {
    return emptyList()
  }
  // Each record becomes a ReportBookItem built from its "bookId" and "bookName" fields.
  return asRecordList(data["data"]).map { item ->
    ReportBookItem(
      id = asLong(item["bookId"]),
      name = asString(item["bookName"]),
    )
  }
}

/**
 * Queries battery reports one book at a time, requesting page 1 with pageSize 1. The count is the
 * size of the returned first-page list. A failed request counts as 0 for that book, and the loop
 * moves on to the next book.
 */
private suspend fun fetchBatteryCount(books: List<ReportBookItem>): Int {
  val userId = getUserService().getRuntimeUserId()
  for (book in books) {
    val count = runCatching {
      val response = withContext(Dispatchers.IO) {
        getHttpManager().post<Map<String, Any?>>(
          url = "batteryReport/queryReports",
          data = mapOf(
            "bookId" to book.id,
            "userId" to userId,
            "otherId" to 0,
            "search" to "",
            "currentPage" to 1,
            "pageSize" to 1,
          ),
        )
      }
      asRecordList(asMap(response["data"])?.get("list")).size
    }.getOrDefault(0)
    if (count > 0) {
      // Stops at the first book that has any reports. Books after it are not queried.
      return count
    }
  }
  return 0
}
