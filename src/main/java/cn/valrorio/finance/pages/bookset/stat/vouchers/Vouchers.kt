/*
 * Builds the voucher statistics page: a header of filters (accounting period range, approval
 * status, sort direction and keyword) above a paged voucher list with pull-to-refresh. The page
 * composable keeps all of its state in remembered Compose holders and passes the holders into
 * top-level handler functions. Those handlers change the filter, then call reload or loadData.
 * Both launch getList in the page's coroutine scope, which posts the filter to the query endpoint
 * on the IO dispatcher and writes the parsed vouchers and page info back into state. Loose
 * JSON-like response values pass through the as* converters, which turn missing or malformed
 * values into defaults instead of throwing. Voucher update events that arrive while the page is
 * shown patch or remove single list items in place.
 */
package cn.valrorio.finance.pages.bookset.stat.vouchers

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalConfiguration
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.customKeyboardSafeAreaBottom
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.pages.bookset.stat.vouchers.components.item.VoucherItemData
import cn.valrorio.finance.pages.bookset.stat.vouchers.components.item.Item
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.lazy.LazyListState
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.components.PickerResult
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.ui.text.input.ImeAction
import cn.valrorio.common.components.SearchInputBar
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshotFlow
import cn.valrorio.common.components.LoadMore
import cn.valrorio.common.components.Refresher
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import androidx.compose.foundation.interaction.collectIsPressedAsState
import cn.valrorio.finance.pages.bookset.stat.components.BooksetStatEmptyState
import cn.valrorio.finance.pages.bookset.stat.vouchers.components.item.VoucherJourData
import java.util.Calendar
import androidx.compose.runtime.State
import org.json.JSONArray
import org.json.JSONObject

/**
 * Handlers receive the state holders rather than their values, so after suspending they still read
 * the latest filter and can write results back. The page reads each holder's value when it builds
 * StatVouchersContent, so any write from a handler recomposes the page.
 */
@Composable
fun StatVouchersPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    // The logger is remembered, so one instance with the "StatVouchers" tag serves the page for
    // its whole time in composition.
    val logger = remember { Logger("StatVouchers") }
    // Every fetch, retry and event handler launches into this scope, so all of them are cancelled
    // when the page leaves composition.
    val scope = rememberCoroutineScope()

    // 模块实例
    val labelPickerController = remember { LabelPickerController() }
    // The user id is read once, on first composition; this page instance does not see later
    // changes to userService.runtimeUserId.
    val userId = remember { userService.runtimeUserId }

    // 屏幕信息
    val configuration = LocalConfiguration.current
    // Some configurations report a width of 0; the 375 fallback keeps the item layout from being
    // given a zero width.
    val screenWidth = configuration.screenWidthDp.toFloat().takeIf { it > 0f } ?: 375f

    // 底部安全区（用于数字键盘避让）
    val safeAreaBottom = customKeyboardSafeAreaBottom()

    // 滚动容器
    val listState = rememberLazyListState()

    // 账套 id
    val bsId = remember { mutableLongStateOf(booksetManagerService.currentBsId) }

    // 日期列表
    val dates = remember { mutableStateOf<List<String>>(emptyList()) }

    // 筛选参数
    val initParam: Map<String, Any> = params
    val param = remember {
        // A "date" entry in params sets both ends of the initial period. asString also accepts
        // numbers. A missing or blank entry falls back to the current year-month, for example
        // "2024-05" style text built by currentYearMonth.
        val defaultDate = asString(initParam["date"]).ifBlank { currentYearMonth() }
        mutableStateOf(createDefaultParam(defaultDate))
    }

    // 数据状态
    val pageInfo = remember { mutableStateOf(VouchersPageInfo()) }
    // Items fetched so far, in server order; load-more merges into this list and update events
    // patch it.
    val dataList = remember { mutableStateOf<List<VoucherItemData>>(emptyList()) }
    // True while a list fetch is in flight; reload and loadData both check it so that two list
    // fetches do not overlap.
    val isLoading = remember { mutableStateOf(false) }
    val isRefreshing = remember { mutableStateOf(false) }
    val isLoadingMore = remember { mutableStateOf(false) }

    // 标签选择器当前选择类型
    val pickType = remember { mutableStateOf("") }
    // Counts consecutive automatic retries after a failed fetch. A success resets it to 0, and
    // while it is above 0 the retries do not raise the loading flag again.
    val errIndex = remember { mutableIntStateOf(0) }

    // Keyed on params, so it runs on first composition and again whenever a different params map
    // is passed in. The event is fired before initialize starts loading.
    LaunchedEffect(params) {
        EventUtil.fire("show-selected-voucher", emptyMap<String, Any>())
        initialize(bsId, param, userId, logger, dates, scope, isLoading, errIndex, dataList, pageInfo, isLoadingMore)
    }

    // Subscribes to voucher update events while the page is shown.
    DisposableEffect(Unit) {
        // The listener only launches into the page scope, so the suspending refetch in
        // statVouchersPageOnVoucherUpdate runs outside the event callback.
        val subId = EventUtil.on("vouchers.upt") { data: Any? ->
            scope.launch { statVouchersPageOnVoucherUpdate(userId, logger, bsId, param, dataList, data) }
        }
        // DisposableEffect must end with a DisposableEffectResult; with the Unit key its dispose
        // runs only when the page leaves composition.
        VoucherUpdateSubscription(subId)
    }

    // Date, status, sort and search callbacks change the filter and reload from page 1. onRefresh
    // and onLoadMore go through loadData, which also drives the refresh indicator and the
    // load-more footer.
    StatVouchersContent(
        param = param.value,
        list = dataList.value,
        info = pageInfo.value,
        isLoading = isLoading.value,
        isRefreshing = isRefreshing.value,
        isLoadingMore = isLoadingMore.value,
        listState = listState,
        screenWidthVp = screenWidth,
        safeAreaBottom = safeAreaBottom,
        onBack = onBack,
        onSortNumClick = {
            statVouchersPageOpenSortAlert(scope, userId, logger, bsId, param, dates, isLoading, errIndex, dataList, pageInfo, isLoadingMore)
        },
        onStartDateClick = {
            statVouchersPageOpenDatePicker(labelPickerController, dates, pickType, param, scope, isLoading, errIndex, dataList, userId, logger, bsId, pageInfo, isLoadingMore, "sdate")
        },
        onEndDateClick = {
            statVouchersPageOpenDatePicker(labelPickerController, dates, pickType, param, scope, isLoading, errIndex, dataList, userId, logger, bsId, pageInfo, isLoadingMore, "edate")
        },
        onStatusClick = {
            statVouchersPageOpenStatusPicker(labelPickerController, pickType, param, scope, isLoading, errIndex, dataList, userId, logger, bsId, pageInfo, isLoadingMore)
        },
        onSortClick = {
            statVouchersPageOnSortChange(param, scope, isLoading, errIndex, dataList, userId, logger, bsId, pageInfo, isLoadingMore)
        },
        // Replaces only the keyword and keeps the other params. Nothing is reloaded here.
        onKeywordChange = { value -> setVoucherParamState(param, readParam(param).copy(keyword = value)) },
        onSearch = { value ->
            statVouchersPageOnSearch(param, scope, isLoading, errIndex, dataList, userId, logger, bsId, pageInfo, isLoadingMore, value)
        },
        onRefresh = {
            loadData(scope, isLoading, pageInfo, errIndex, isRefreshing, listState, isLoadingMore, userId, logger, bsId, dataList, param, refresh = true)
        },
        onLoadMore = {
            loadData(scope, isLoading, pageInfo, errIndex, isRefreshing, listState, isLoadingMore, userId, logger, bsId, dataList, param, refresh = false)
        },
        onItemClick = { item -> statVouchersPageOnItem(onNavigate, item) }
    )

    // The picker is opened only through labelPickerController, by the date and status handlers.
    LabelPicker(controller = labelPickerController)
}

/**
 * Used both as the pageSize of every list request and as the divisor when getList works out which
 * page "load" should ask for, so the two always agree.
 */
private const val PAGE_SIZE = 20
private const val ROUTE_VOUCHER = "pages/bookset/voucher/voucher"

fun noopUnit() = Unit

fun ignoreEvent(key: String, data: Map<String, Any?>) = Unit

private fun readBsId(state: MutableLongState): Long = state.longValue

private fun readVidList(state: MutableState<List<String>>): List<String> = state.value

private fun readParam(state: MutableState<VoucherParam>): VoucherParam = state.value

private fun readPageInfo(state: MutableState<VouchersPageInfo>): VouchersPageInfo = state.value

private fun readVoucherList(state: MutableState<List<VoucherItemData>>): List<VoucherItemData> =
  state.value

private fun readFlagOne(state: MutableState<Boolean>): Boolean = state.value

private fun setFlagOne(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readFlagTwo(state: MutableState<Boolean>): Boolean = state.value

private fun setFlagTwo(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readFlagThree(state: MutableState<Boolean>): Boolean = state.value

private fun setFlagThree(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readText(state: MutableState<String>): String = state.value

private fun readPageIndex(state: MutableIntState): Int = state.intValue

// Falls back to the last stored bookset id when no bookset is currently selected.
internal suspend fun ensureContext(bsId: MutableLongState): Long {
  // A current bookset id above 0 wins. Otherwise the stored "lastBooksetId" is used, and a read
  // failure or a value that is not a number gives 0. The result is written into state in both
  // cases, so callers must still check that it is above 0.
  val currentBsId = booksetManagerService.getCurrentBsId()
  if (currentBsId > 0) {
    writeBsId(bsId, currentBsId)
    return currentBsId
  }
  val lastBsId = runCatching { asLong(StorageUtil.getInstance().getSync("lastBooksetId", 0L)) }
    .getOrElse { 0L }
  writeBsId(bsId, lastBsId)
  return lastBsId
}

private fun buildRequest(
  uid: Long,
  bsId: MutableLongState,
  param: MutableState<VoucherParam>,
  vidsJson: String,
  pageNum: Int,
  pageSize: Int
): Map<String, Any?> {
  // Builds the query body from the current filter, reading the state once per field. vids is JSON
  // array text: "[]" for list pages and "[id]" when a single voucher is refetched.
  return mapOf(
    "uid" to uid,
    "bsId" to readBsId(bsId),
    "vids" to vidsJson,
    "dtype" to readParam(param).dtype,
    "sdate" to readParam(param).sdate,
    "edate" to readParam(param).edate,
    "vType" to readParam(param).vType,
    "appr" to readParam(param).appr,
    "maker" to readParam(param).maker,
    "code" to readParam(param).code,
    "order" to readParam(param).order,
    "asc" to readParam(param).asc,
    "keyword" to readParam(param).keyword,
    "pageNum" to pageNum,
    "pageSize" to pageSize
  )
}

private fun updateList(
  vouchers: MutableState<List<VoucherItemData>>,
  pageInfo: MutableState<VouchersPageInfo>,
  operation: String,
  data: Map<String, Any?>?
) {
  // A null data map or a missing "vouchers" entry gives an empty list. Entries that asMap cannot
  // turn into a map are dropped.
  val listItems = asList(data?.get("vouchers"))
    .mapNotNull { item -> asMap(item) }
    .map { it.toVoucherItemData() }

  // A missing or unparsable "pageInfo" still yields a full VouchersPageInfo through the defaults
  // in toPageInfo.
  val nextPageInfo = asMap(data?.get("pageInfo")).toPageInfo()
  // Reload and refresh replace the whole list, so a successful response with no vouchers empties
  // it.
  if (operation == "reload" || operation == "refresh") {
    writeVoucherList(vouchers, listItems)
    writePageInfo(pageInfo, nextPageInfo)
    return
  }

  // Loading more: replace items with a matching id, append the rest.
  val existing = readVoucherList(vouchers).toMutableList()
  // Example: the held list has ids 1, 2, 3 and the page returns 3 and 4. Id 3 is replaced in place
  // and 4 is appended, giving 1, 2, 3, 4 with no duplicate.
  listItems.forEach { item ->
    val index = existing.indexOfFirst { current -> current.id == item.id }
    if (index >= 0) existing[index] = item else existing.add(item)
  }
  writeVoucherList(vouchers, existing)
  writePageInfo(pageInfo, nextPageInfo)
}

private suspend fun getList(
  uid: Long,
  log: Logger,
  bsId: MutableLongState,
  vouchers: MutableState<List<VoucherItemData>>,
  pageInfo: MutableState<VouchersPageInfo>,
  param: MutableState<VoucherParam>,
  operation: String
): Boolean {
  // The bookset is resolved only when state holds none. Without a positive user and bookset id no
  // request is sent, and the false result counts as a failure, which callers may retry.
  val resolvedBsId = readBsId(bsId).takeIf { it > 0 } ?: ensureContext(bsId)
  if (uid <= 0 || resolvedBsId <= 0) return false

  // "load" asks for the page after those already held, so the page size here must match the
  // pageSize sent in the request. Other operations reuse the stored page number.
  val requestPageNum = when (operation) {
    "load" -> 1 + floorPage(readVoucherList(vouchers).size, PAGE_SIZE)
    "refresh", "reload" -> 1
    else -> readPageInfo(pageInfo).pageNum
  }
  val currentPageInfo = readPageInfo(pageInfo)
  // The page number is stored before the request so the state reflects the page being asked for.
  // On success updateList replaces it with the server's page info; on failure the requested number
  // remains.
  writePageInfo(pageInfo, currentPageInfo.copy(pageNum = requestPageNum))

  return try {
    // The network call runs on the IO dispatcher; the state writes after it resume in the caller's
    // context.
    val res = withContext(Dispatchers.IO) {
      val req = buildRequest(uid, bsId, param, "[]", requestPageNum, PAGE_SIZE)
      httpManager.post<Map<String, Any?>>("finance/stat/voucher/query", req)
    }
    // responseCode accepts either a "code" or a "status" field; only 200 counts as success.
    if (responseCode(res) == 200) {
      updateList(vouchers, pageInfo, operation, asMap(res["data"]))
      true
    } else {
      false
    }
  } catch (e: Exception) {
    // Any exception is logged and turned into false, so the caller's retry logic handles network
    // errors and bad responses the same way.
    log.error("[StatVouchers] getList failed", e.message ?: e)
    false
  }
}

// Helpers for the voucher statistics page. They reload and load the voucher list, tracking
// loading flags, page info and an error retry counter, and launch the fetches in the given scope.

internal fun reload(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    errIndex: MutableIntState,
    dataList: MutableState<List<VoucherItemData>>,
    userId: Long,
    logger: Logger,
    bsId: MutableLongState,
    pageInfo: MutableState<VouchersPageInfo>,
    param: MutableState<VoucherParam>,
    loadingMore: MutableState<Boolean>,
    showLoading: Boolean
) {
    // A fetch already in flight finishes first; this reload then runs with the current query.
    if (loading.value) {
        // Waits until the running fetch clears the loading flag, then calls reload again, which
        // checks the flag once more before it fetches with whatever filter is current by then.
        scope.launch {
            snapshotFlow { loading.value }.first { !it }
            reload(scope, loading, errIndex, dataList, userId, logger, bsId, pageInfo, param, loadingMore, showLoading)
        }
        return
    }

    // Only the first attempt raises the loading flag; a retry starts with errIndex above 0 and
    // leaves the flag false, as the failed attempt set it.
    if (errIndex.intValue == 0) loading.value = true
    // The blocking loader appears only over an existing list and only when the caller asks for it;
    // an empty list shows the empty state instead.
    if (dataList.value.isNotEmpty() && showLoading) Uni.showLoading()
    scope.launch {
        val res = getList(userId, logger, bsId, dataList, pageInfo, param, "reload")
        // All flags are cleared and the loader is hidden before the result is checked, so they are
        // reset on both success and failure.
        loading.value = false
        loadingMore.value = false
        Uni.hideLoading()
        if (res) {
            errIndex.intValue = 0
        } else {
            // The stored "errIndex" value caps how many times a failed fetch is retried
            val max = runCatching { asInt(StorageUtil.getInstance().getSync("errIndex", 0)) }.getOrDefault(0)
            // Example: a stored cap of 2 allows two retries 500 ms apart, three attempts in all. A
            // missing or unreadable cap is 0, so nothing is retried.
            if (errIndex.intValue < max) {
                errIndex.intValue = errIndex.intValue + 1
                delay(500)
                reload(
                    scope,
                    loading,
                    errIndex,
                    dataList,
                    userId,
                    logger,
                    bsId,
                    pageInfo,
                    param,
                    loadingMore,
                    showLoading
                )
            }
        }
    }
}

private fun loadData(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    pageInfo: MutableState<VouchersPageInfo>,
    errIndex: MutableIntState,
    refreshing: MutableState<Boolean>,
    listState: LazyListState,
    loadingMore: MutableState<Boolean>,
    userId: Long,
    logger: Logger,
    bsId: MutableLongState,
    dataList: MutableState<List<VoucherItemData>>,
    param: MutableState<VoucherParam>,
    refresh: Boolean
) {
    // A busy fetch blocks both refresh and load-more. Load-more also stops once the last page is
    // known, while refresh always goes ahead.
    if (loading.value || (!refresh && pageInfo.value.lastPage)) return

    // As in reload, the loading flag is raised only on a first attempt, not on a retry.
    if (errIndex.intValue == 0) loading.value = true
    if (refresh) {
        // Resetting pageNum here, before getList runs, puts page 1 into page info right away.
        pageInfo.value = pageInfo.value.copy(pageNum = 1)
        refreshing.value = true
        // The scroll to the top runs in its own coroutine so the fetch does not wait for it.
        scope.launch {
            listState.scrollToItem(0)
        }
    } else {
        // Marks load-more as running; VoucherList's auto-load check and the footer both read this
        // flag.
        loadingMore.value = true
    }
    scope.launch {
        // "refresh" replaces the list with page 1; "load" merges the next page into the items
        // already held.
        val res = getList(userId, logger, bsId, dataList, pageInfo, param, if (refresh) "refresh" else "load")
        loading.value = false
        refreshing.value = false
        loadingMore.value = false
        if (res) {
            errIndex.intValue = 0
        } else {
            // The stored "errIndex" value caps how many times a failed fetch is retried
            val max = runCatching { asInt(StorageUtil.getInstance().getSync("errIndex", 0)) }.getOrDefault(0)
            // A retry repeats the same kind of fetch (refresh or load) with the same holders,
            // after the same 500 ms delay and up to the same stored cap as reload.
            if (errIndex.intValue < max) {
                errIndex.intValue = errIndex.intValue + 1
                delay(500)
                loadData(
                    scope,
                    loading,
                    pageInfo,
                    errIndex,
                    refreshing,
                    listState,
                    loadingMore,
                    userId,
                    logger,
                    bsId,
                    dataList,
                    param,
                    refresh
                )
            }
        }
    }
}

private fun statVouchersPageOnSortChange(
  paramState: MutableState<VoucherParam>,
  scope: CoroutineScope,
  loadingState: MutableState<Boolean>,
  pageState: androidx.compose.runtime.MutableIntState,
  listState: MutableState<List<VoucherItemData>>,
  userId: Long,
  logger: Logger,
  bsIdState: MutableLongState,
  vouchersPageInfo: MutableState<VouchersPageInfo>,
  smartPage: MutableState<Boolean>,
) {
  // Flips the sort direction, then reloads with the blocking loader; the sort order itself is sent
  // as the asc field of the request.
  setVoucherParamState(paramState, readParam(paramState).copy(asc = !readParam(paramState).asc))
  reload(scope, loadingState, pageState, listState, userId, logger, bsIdState, vouchersPageInfo, paramState, smartPage, showLoading = true)
}

private fun statVouchersPageOnItem(navigateTo: (String, Map<String, Any>) -> Unit, item: VoucherItemData) {
  // Items without a positive id do not navigate.
  if (item.id <= 0L) {
    return
  }
  // The voucher detail page receives only the voucher id.
  navigateTo("pages/bookset/voucher/voucher", mapOf("id" to item.id))
}

// Event type 0 refetches the changed voucher and replaces it in the list; type 1 removes it.
suspend fun statVouchersPageOnVoucherUpdate(
  userId: Long,
  logger: Logger,
  bsIdState: MutableLongState,
  paramState: MutableState<VoucherParam>,
  listState: MutableState<List<VoucherItemData>>,
  sig: Any?,
) {
  // The event must be map-like (a Map, a JSONObject or JSON object text), or it is ignored. A
  // missing "type" reads as 0 through asInt, so it counts as a refetch.
  val event = asMap(sig) ?: return
  val action = asInt(event["type"])
  val voucherId = asLong(event["id"])
  if (voucherId <= 0L) {
    return
  }
  if (action == 0) {
    // Uses the same bookset resolution as getList; without a positive user and bookset id the
    // event is dropped.
    val bsId = readBsId(bsIdState).takeIf { it > 0L } ?: ensureContext(bsIdState)
    if (userId <= 0L || bsId <= 0L) {
      return
    }
    try {
      val res = withContext(Dispatchers.IO) {
        // Queries page 1 with size 1 for just this id, using the current filters, so the reply
        // carries at most the one voucher.
        httpManager.post<Map<String, Any?>>("finance/stat/voucher/query", buildRequest(userId, bsIdState, paramState, "[${voucherId}]", 1, 1))
      }
      if (responseCode(res) != 200) {
        return
      }
      val data = asMap(res["data"])
      // Only the first parsed voucher is used; an empty reply, for example when the voucher no
      // longer matches the filters, leaves the list unchanged.
      val updated = asList(data?.get("vouchers")).mapNotNull { item ->
        val map = asMap(item) ?: return@mapNotNull null
        map.toVoucherItemData()
      }.firstOrNull() ?: return
      // Replaces every entry with this id; a voucher that is not already in the list is not added.
      setVoucherItemsState(listState, readVoucherList(listState).map { if (it.id == voucherId) updated else it })
    } catch (e: Exception) {
      logger.error("[StatVouchers] onVoucherUpdate query failed", e.message ?: e)
    }
    return
  }
  // Any type other than 0 or 1 is ignored.
  if (action != 1) {
    return
  }
  // Type 1 drops every entry with this id; the page info is not changed.
  setVoucherItemsState(listState, readVoucherList(listState).filterNot { it.id == voucherId })
}

private fun statVouchersPageOnSearch(
  paramState: MutableState<VoucherParam>,
  scope: CoroutineScope,
  loadingState: MutableState<Boolean>,
  pageState: androidx.compose.runtime.MutableIntState,
  listState: MutableState<List<VoucherItemData>>,
  userId: Long,
  logger: Logger,
  bsIdState: MutableLongState,
  vouchersPageInfo: MutableState<VouchersPageInfo>,
  smartPage: MutableState<Boolean>,
  v: String,
) {
  // The keyword is trimmed before it is stored, so "  A12 " is stored as "A12" and whitespace
  // alone becomes "", and the search field then shows the trimmed text.
  setVoucherParamState(paramState, readParam(paramState).copy(keyword = v.trim().ifBlank { "" }))
  reload(scope, loadingState, pageState, listState, userId, logger, bsIdState, vouchersPageInfo, paramState, smartPage, showLoading = true)
}

private fun statVouchersPageOpenDatePicker(
  controller: LabelPickerController,
  statOptionsState: MutableState<List<String>>,
  statPickerTargetState: MutableState<String>,
  paramState: MutableState<VoucherParam>,
  scope: CoroutineScope,
  loadingState: MutableState<Boolean>,
  pageState: androidx.compose.runtime.MutableIntState,
  listState: MutableState<List<VoucherItemData>>,
  userId: Long,
  logger: Logger,
  bsIdState: MutableLongState,
  vouchersPageInfo: MutableState<VouchersPageInfo>,
  smartPage: MutableState<Boolean>,
  target: String,
) {
  // Hides the keyboard first so the picker is not opened beneath it.
  Uni.hideKeyboard()
  // With no usable year-month entries in the date list, the picker is not opened at all.
  val options = statOptionsState.value.toDateOptions()
  if (options.isEmpty()) {
    return
  }
  // The target is kept in state and read again inside onConfirm, so the field that gets edited is
  // whatever the target holds when confirm runs.
  setStringState(statPickerTargetState, target)
  val current = if (target == "sdate") readParam(paramState).sdate else readParam(paramState).edate
  // The picker opens on the stored period. On confirm the chosen pair becomes zero-padded text
  // through padMonth, the same form currentYearMonth produces.
  controller.open(LabelPickerOptions(
    data = options,
    value = current.resolvePickerIndexes(options),
    onConfirm = { result: PickerResult ->
      val picked = result.toPickedYearMonth(options) ?: return@LabelPickerOptions
      val value = "${picked.first}-${picked.second.padMonth()}"
      val next = when (readText(statPickerTargetState)) {
        "sdate" -> {
          // A start later than the end is clamped to the end: picking month 5 as start while the
          // end is month 3 of the same year stores month 3.
          val start = if (compareYearMonth(value, readParam(paramState).edate) > 0) readParam(paramState).edate else value
          readParam(paramState).copy(sdate = start)
        }
        "edate" -> {
          // An end earlier than the start is clamped to the start, so sdate never sorts after
          // edate by compareYearMonth.
          val end = if (compareYearMonth(readParam(paramState).sdate, value) > 0) readParam(paramState).sdate else value
          readParam(paramState).copy(edate = end)
        }
        else -> readParam(paramState)
      }
      setVoucherParamState(paramState, next)
      reload(scope, loadingState, pageState, listState, userId, logger, bsIdState, vouchersPageInfo, paramState, smartPage, showLoading = true)
    },
  ))
}

private fun statVouchersPageOpenStatusPicker(
  controller: LabelPickerController,
  statPickerTargetState: MutableState<String>,
  paramState: MutableState<VoucherParam>,
  scope: CoroutineScope,
  loadingState: MutableState<Boolean>,
  pageState: androidx.compose.runtime.MutableIntState,
  listState: MutableState<List<VoucherItemData>>,
  userId: Long,
  logger: Logger,
  bsIdState: MutableLongState,
  vouchersPageInfo: MutableState<VouchersPageInfo>,
  smartPage: MutableState<Boolean>,
) {
  Uni.hideKeyboard()
  // Records "appr" as the picker target; the status confirm handler below does not read it.
  setStringState(statPickerTargetState, "appr")
  // Option values equal their positions 0 to 2, so the approval value clamped to 0..2 doubles as
  // the initial index. On confirm the first value is parsed, and a missing value becomes 0.
  controller.open(LabelPickerOptions(
    data = listOf(PickerItem(label = "全部", value = "0"), PickerItem(label = "已审核", value = "1"), PickerItem(label = "待审核", value = "2")),
    value = listOf(readParam(paramState).appr.coerceIn(0, 2)),
    onConfirm = { result: PickerResult ->
      setVoucherParamState(paramState, readParam(paramState).copy(appr = asInt(result.value.getOrNull(0))))
      reload(scope, loadingState, pageState, listState, userId, logger, bsIdState, vouchersPageInfo, paramState, smartPage, showLoading = true)
    },
  ))
}

// Closes gaps in the voucher numbering on the server, then reloads the date list.
private fun statVouchersPageSortNum(scope: CoroutineScope, userId: Long, logger: Logger, bsIdState: MutableLongState, paramState: MutableState<VoucherParam>, dateListState: MutableState<List<String>>, isLoadingState: MutableState<Boolean>, errIndexState: MutableIntState, dataListState: MutableState<List<VoucherItemData>>, pageInfoState: MutableState<VouchersPageInfo>, isLoadingMoreState: MutableState<Boolean>) {
    // Runs as one coroutine in the page scope. Without a positive user and bookset id it shows a
    // toast and makes no request.
    scope.launch {
        val bsId = readBsId(bsIdState).let { if (it > 0L) it else ensureContext(bsIdState) }
        if (userId <= 0L || bsId <= 0L) { Uni.showToast("账套信息获取失败，请稍后再试"); return@launch }
        try {
            // The loader covers only the request and is hidden before the response code is
            // checked, so every path below leaves it hidden.
            Uni.showLoading()
            val resp = withContext(Dispatchers.IO) { sortNumResponse(userId, bsId, paramState) }
            Uni.hideLoading()
            // A non-200 reply shows the server's "msg", or a fixed failure text when that is blank
            // or missing, and the dates are left as they are.
            if (responseCode(resp) != 200) { Uni.showToast(asString(resp["msg"], "整理失败")); return@launch }
            loadDates(userId, logger, bsIdState, dateListState, scope, isLoadingState, errIndexState, dataListState, pageInfoState, paramState, isLoadingMoreState)
            Uni.showToast("已修改")
        } catch (e: CancellationException) {
            Uni.hideLoading()
            throw e
        } catch (e: Exception) {
            logger.error("[StatVouchers] sortNum failed", e.message ?: e)
            Uni.hideLoading()
            Uni.showToast("网络异常，请稍后再试")
        }
    }
}

private fun statVouchersPageOpenSortAlert(scope: CoroutineScope, userId: Long, logger: Logger, bsIdState: MutableLongState, paramState: MutableState<VoucherParam>, dateListState: MutableState<List<String>>, isLoadingState: MutableState<Boolean>, errIndexState: MutableIntState, dataListState: MutableState<List<VoucherItemData>>, pageInfoState: MutableState<VouchersPageInfo>, isLoadingMoreState: MutableState<Boolean>) {
    // The numbering request runs only when the user confirms the modal; cancelling does nothing.
    Uni.showModal("提示", "确定一键整理断号吗?", showCancel = true, cancelText = "取消", confirmText = "确定") { res ->
        if (res.confirm) statVouchersPageSortNum(scope, userId, logger, bsIdState, paramState, dateListState, isLoadingState, errIndexState, dataListState, pageInfoState, isLoadingMoreState)
    }
}

/**
 * Draws the page from plain values and callbacks only; all loading and filter logic stays in the
 * handlers passed in by StatVouchersPage.
 */
@Composable
private fun StatVouchersContent(
    param: VoucherParam,
    list: List<VoucherItemData>,
    info: VouchersPageInfo,
    isLoading: Boolean,
    isRefreshing: Boolean,
    isLoadingMore: Boolean,
    listState: LazyListState,
    screenWidthVp: Float,
    safeAreaBottom: Dp,
    onBack: () -> Unit,
    onSortNumClick: () -> Unit,
    onStartDateClick: () -> Unit,
    onEndDateClick: () -> Unit,
    onStatusClick: () -> Unit,
    onSortClick: () -> Unit,
    onKeywordChange: (String) -> Unit,
    onSearch: (String) -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onItemClick: (VoucherItemData) -> Unit
) {
    // 页面整体使用 #F0F0F0 背景
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 导航栏：返回 + "查看凭证"标题 + 右侧"整理断号"
        NavBar(
            title = "查看凭证",
            onBackClick = onBack,
            rightButton = { SortNumButton(onClick = onSortNumClick) }
        )
        // 期间与筛选
        PeriodRow(
            param = param,
            onStartDateClick = onStartDateClick,
            onEndDateClick = onEndDateClick
        )
        FilterRow(
            param = param,
            onStatusClick = onStatusClick,
            onSortClick = onSortClick,
            onKeywordChange = onKeywordChange,
            onSearch = onSearch
        )
        // 内容区域：占满剩余空间
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(R.color.color_F0F0F0))
        ) {
            // An empty list shows the empty state with the loading flag, so pull-to-refresh and
            // the go-top button exist only once there are items.
            if (list.isEmpty()) {
                EmptyState(isLoading = isLoading)
            } else {
                VoucherList(
                    dataList = list,
                    pageInfo = info,
                    isRefreshing = isRefreshing,
                    isLoadingMore = isLoadingMore,
                    listState = listState,
                    screenWidthVp = screenWidthVp,
                    onRefresh = onRefresh,
                    onLoadMore = onLoadMore,
                    onItemClick = onItemClick
                )
                // 返回顶部浮动按钮
                GoTopButton(
                    listState = listState,
                    safeAreaBottom = safeAreaBottom
                )
            }
        }
    }
}

@Composable
private fun SortNumButton(onClick: () -> Unit) {
    // Fixed 44 dp high tap target; its width follows the text.
    Box(
        modifier = Modifier
            .height(44.dp)
            .pressEffectClickable(
                position = PressPosition.Right,
                tightSides = setOf(PressSide.Left),
                edgeContentInset = 15.dp,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "整理断号",
            color = colorResource(R.color.color_333333),
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis
        )
    }
}

// ─── 顶部日期行 ──────────────────────────────────────────────────────────

@Composable
private fun PeriodRow(param: VoucherParam, onStartDateClick: () -> Unit, onEndDateClick: () -> Unit) {
    // One 40 dp white row: a fixed-width label on the left, then the start and end date buttons
    // spread across the remaining width.
    Row(
        modifier = Modifier.fillMaxWidth().height(40.dp).background(colorResource(R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
    ) {
        Row(modifier = Modifier.width(75.dp).height(22.5.dp).padding(start = 15.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = "会计期间", color = colorResource(R.color.color_333333),
                fontSize = getDisplayService().getFontSize(14f).sp)
        }

        Row(modifier = Modifier.weight(1f).height(45.dp).padding(start = 10.dp, end = 15.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically
        ) {
            // toPeriodText turns a blank date into the current month's text, so the button is
            // never blank for an empty date.
            DateButton(param.sdate.toPeriodText(), onStartDateClick)
            // The spacer has a background and no content, so it draws as a short 5 dp dash between
            // the two buttons.
            Spacer(modifier = Modifier.padding(start = 5.dp, end = 5.dp).width(5.dp).height(1.5.dp).background(colorResource(R.color.color_333333)))
            DateButton(param.edate.toPeriodText(), onEndDateClick)
        }
    }
}
// ─── 筛选行 ──────────────────────────────────────────────────────────────

@Composable
private fun FilterRow(
    param: VoucherParam, onStatusClick: () -> Unit, onSortClick: () -> Unit,
    onKeywordChange: (String) -> Unit, onSearch: (String) -> Unit) {

    // Status and sort buttons have fixed widths; the search bar takes the rest of the row through
    // weight.
    Row(modifier = Modifier.fillMaxWidth().height(40.dp).background(colorResource(R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the status button is marked as the left edge, which changes its press position,
        // tight sides and edge inset.
        FilterButton(param.statusText(), true, onStatusClick)
        FilterButton(param.sortText(), onClick = onSortClick)
        // Typing only updates the keyword through onKeywordChange; the list reloads when the
        // search key submits.
        SearchInputBar(
            modifier = Modifier.weight(1f)
                .padding(start = 2.5.dp, end = 15.dp),
            placeholder = "搜索",
            text = param.keyword,
            inputBarBorderRadius = 80f,
            enterKeyType = ImeAction.Search,
            onTextChange = onKeywordChange,
            onTextSubmit = onSearch
        )
    }
}

const val HEADER_ID = 0
/**
 * 按钮（居中文本 + 箭头图标）
 * 用于日期选择器等需要居中显示的按钮
 */
@Composable
private fun DateButton(
    text: String,
    onClick: () -> Unit,
) {
    // The clip comes before the border and before the background that PressableBox adds, so the
    // pressed color stays inside the rounded corners.
    PressableBox(
        modifier = Modifier.width(125.dp)   // 卡片宽度
            .height(30.dp)
            .clip(RoundedCornerShape(4.dp))
            .border(0.5.dp, colorResource(R.color.color_DCDCDC), RoundedCornerShape(4.dp)),
        normalBackground = colorResource(R.color.color_FFFFFF),
        onClick = onClick
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = text,
                color = colorResource(R.color.color_333333),
                fontSize = displayService.getFontSize(13f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Image(
                painter = painterResource(R.drawable.book_down),
                contentDescription = null,
                modifier = Modifier.padding(start = 2.5.dp).size(10.dp),
                contentScale = ContentScale.Fit
            )
        }
    }
}
@Composable
private fun FilterButton(
    text: String,
    isLeftEdge: Boolean = false,
    onClick: () -> Unit,
) {
    // A left-edge button presses toward the left with a 15 dp inset; others are tight on both
    // sides with no inset.
    val pressModifier = Modifier
        .width(75.dp)   // 卡片宽度
        .height(22.5.dp)
        .pressEffectClickable(
            position = if (isLeftEdge) PressPosition.Left else PressPosition.Normal,
            tightSides = if (isLeftEdge) setOf(PressSide.Right) else setOf(PressSide.Left, PressSide.Right),
            edgeContentInset = if (isLeftEdge) 15f.dp else 0.dp,
            onClick = onClick
        )
    Row(
        modifier = pressModifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(14f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Image(
            painter = painterResource(R.drawable.book_down),
            contentDescription = null,
            modifier = Modifier.padding(start = 2.5.dp).size(11.dp),
            contentScale = ContentScale.Fit
        )
    }
}
/**
 * Picks the background and text colors from the two flags; filled buttons get no border, the
 * others get a 1 dp or 0.5 dp outline.
 */
@Composable
private fun StatButton(
    modifier: Modifier= Modifier,
    text: String,
    isFilled: Boolean = false,
    isPrimaryColor: Boolean = false,
    shape: androidx.compose.foundation.shape.CornerBasedShape = androidx.compose.foundation.shape.RoundedCornerShape(4.dp),
    onClick: () -> Unit = {},
) {
    // 配色定义
    val (bgColor, contentColor) = when {
        isFilled && isPrimaryColor -> colorResource(R.color.black_242424_alpha) to colorResource(R.color.white_f1f1f1_alpha) // B 主色支持 alpha
        isFilled -> colorResource(R.color.color_1E1E1E) to colorResource(R.color.white_f1f1f1_alpha) // C 背景色需要有 alpha
        isPrimaryColor -> colorResource(R.color.color_FFFFFF) to colorResource(R.color.color_EE6036) // E 按钮主色
        else -> colorResource(R.color.color_FFFFFF) to colorResource(R.color.color_7A7A7A) // F 背景色
    }
    val borderStroke = when {
        isFilled -> null
        isPrimaryColor -> BorderStroke(1.dp, colorResource(R.color.color_EE6036)) // E 按钮主色边框
        else -> BorderStroke(0.5.dp, colorResource(R.color.color_DCDCDC)) // F 背景色
    }
    Button(
        onClick = onClick,
        modifier = modifier
            .defaultMinSize(minWidth = 100.dp, minHeight = 21.dp), // 宽度和高度范围
        shape = RectangleShape,
        border = borderStroke,
        colors = ButtonDefaults.buttonColors(
            containerColor = bgColor,
            contentColor = contentColor
        )
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = text,
                textAlign = TextAlign.Center,       // 文本居中
                color = contentColor,               // 按照原色显示（不强制灰色）
                fontSize = 13f.sp,
                overflow = TextOverflow.Ellipsis,   // 超出截断显示 ...
                softWrap = false,                   // 不换行
                maxLines = 1                        // 单行显示
            )
        }
    }
}

@Composable
private fun VoucherList(
    dataList: List<VoucherItemData>,
    pageInfo: VouchersPageInfo,
    isRefreshing: Boolean,
    isLoadingMore: Boolean,
    listState: LazyListState,
    screenWidthVp: Float,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onItemClick: (VoucherItemData) -> Unit,
) {

    // 滚动到底部自动加载更多
    LaunchedEffect(listState, dataList.size, pageInfo.lastPage, isLoadingMore) {
        // The collector restarts whenever the key values change, so the list size, lastPage and
        // isLoadingMore it captures are never stale.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .distinctUntilChanged()
            .collect { lastVisible ->
                val total = dataList.size
                // The footer sits at index size, so the check fires near the end. Example: with 20
                // items, a last visible index of 18 meets 18 >= 20 - 2. loadData repeats the busy
                // and last-page guards.
                if (lastVisible >= total - 2 && !pageInfo.lastPage && !isLoadingMore) {
                    onLoadMore()
                }
            }
    }
    Refresher(
        refreshing = isRefreshing,
        onRefresh  = onRefresh,
        modifier   = Modifier.fillMaxSize()
    ) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.color_F0F0F0)),
            state = listState
        ) {
            // Adding the index to the key keeps keys unique even if the list ever holds two
            // entries with the same id.
            itemsIndexed(
                items = dataList,
                key = { idx, item -> "${item.id}_$idx" }
            ) { index, memo ->
                Item(memo, screenWidthVp, onClickItem = onItemClick)
            }
            // The footer always follows the items; its second text is shown only once the last
            // page is reached.
            item {
                LoadMore(
                    isLoadingMore,
                    loadingText =
                        listOf(
                            "正在拼命拉取...",
                            if (pageInfo.lastPage) "-- 没有更多了 --" else ""
                        )
                )
            }
        }
    }
}

@Composable
private fun BoxScope.GoTopButton(listState: LazyListState, safeAreaBottom: Dp) {
    val scope = rememberCoroutineScope()

    // derivedStateOf recomputes the flag on scroll but triggers recomposition only when the
    // boolean flips.
    val showGoTop by remember {
        derivedStateOf {
            // The button shows once past the first item, or once the first item has scrolled by 50
            // px or more.
            listState.firstVisibleItemIndex > 0 ||
                    listState.firstVisibleItemScrollOffset >= 50
        }
    }

    if (showGoTop) {
        // The bottom padding adds the keyboard safe area to a fixed 70 dp. A tap animates back to
        // index 0 in this composable's own scope.
        Image(
            painter = painterResource(R.drawable.totop),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 10.dp, bottom = 70.dp + safeAreaBottom)
                .size(42.5f.dp)
                .clip(RoundedCornerShape(42.5f.dp))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) {
                    // 回到顶部
                    scope.launch { listState.animateScrollToItem(0) }
                }
        )
    }
}

@Composable
private fun EmptyState(isLoading: Boolean) {
    // Passes the loading flag through to the shared stat empty state.
    BooksetStatEmptyState(isLoading = isLoading)
}

@Composable
private fun PressableBox(
    modifier: Modifier = Modifier,
    normalBackground: Color,
    pressedBackground: Color? = null,
    onClick: () -> Unit,
    content: @Composable BoxScope.() -> Unit
) {
    // The box keeps its own interaction source so the pressed state drives the background color;
    // the default indication is off.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val resolvedPressedBackground =
        pressedBackground ?: colorResource(id = R.color.color_pressed)
    val targetColor = if (pressed) {
        resolvedPressedBackground
    } else {
        normalBackground
    }

    Box(
        modifier = modifier
            .background(targetColor)
            .clickable(
                interactionSource = interactionSource,
                indication = null
            ) {
                onClick()
            },
        contentAlignment = Alignment.TopStart,
        content = content
    )
}

private fun createDefaultParam(dateText: String): VoucherParam {
    // Builds the initial filter from one year-month text with fixed defaults for the other fields.
    return VoucherParam(0, dateText, dateText, "", 0, 0L, "", "num", true, "")
}

private fun VoucherParam.statusText(): String {
    // Any approval value other than 1 or 2, including 0, shows the generic "状态" label.
    return when (appr) {
        1 -> "已审核"
        2 -> "待审核"
        else -> "状态"
    }
}

private fun VoucherParam.sortText(): String {
    return if (asc) "升序" else "降序"
}

private fun Map<String, Any?>.toVoucherItemData(): VoucherItemData {
    // A missing or unparsable "jours" entry gives an empty list; entries that are not maps are
    // skipped.
    val jours = asList(this["jours"]).mapNotNull { item ->
        asMap(item)?.toVoucherJourData()
    }
    return VoucherItemData(
        id = asLong(this["id"]),
        date = asString(this["date"]),
        type = asString(this["type"]),
        num = asString(this["num"]),
        linkId = asVoucherValue(this["linkId"]),
        isAppr = asVoucherValue(this["isAppr"]),
        waitAppr = asVoucherValue(this["waitAppr"]),
        checkout = asVoucherValue(this["checkout"]),
        jours = jours
    )
}

private fun Map<String, Any?>.toVoucherJourData(): VoucherJourData {
    return VoucherJourData(
        summary = asString(this["summary"]),
        jie = asVoucherValue(this["jie"])
    )
}

private fun Map<String, Any?>?.toPageInfo(): VouchersPageInfo {
    val data = this ?: emptyMap()
    // A missing, zero or negative page size becomes 20; a missing page number becomes 1 and a
    // missing lastPage becomes false.
    val pageSize = asInt(data["pageSize"], 20).takeIf { it > 0 } ?: 20
    return VouchersPageInfo(
        total = asInt(data["total"]),
        totalPage = asInt(data["totalPage"]),
        pageSize = pageSize,
        pageNum = asInt(data["pageNum"], 1),
        lastPage = asBoolean(data["lastPage"])
    )
}

// Groups "year-month" strings into year items with their months as children, latest year first.
private fun List<String>.toDateOptions(): List<PickerItem> {
    // Example: "2023-11", "2024-01", "2024-01" and "bad" give 2024 with month 1, then 2023 with
    // month 11. The duplicate is kept once and the unparsable entry is dropped.
    val yearMonthMap = linkedMapOf<Int, MutableList<Int>>()
    forEach { option ->
        val parts = option.split("-")
        val year = parts.getOrNull(0)?.toIntOrNull() ?: 0
        val month = parts.getOrNull(1)?.toIntOrNull() ?: 0
        if (year <= 0 || month <= 0) return@forEach
        val monthList = yearMonthMap.getOrPut(year) { mutableListOf() }
        // Months keep the order in which they first appear; only the years are sorted.
        if (!monthList.contains(month)) {
            monthList.add(month)
        }
    }
    // Years are sorted ascending, then asReversed gives a reversed view, so the newest year comes
    // first.
    return yearMonthMap.keys.sorted().map { year ->
        PickerItem(
            label = "${year}年",
            value = year.toString(),
            children = (yearMonthMap[year] ?: emptyList()).map { month ->
                PickerItem(
                    label = "${month}期",
                    value = month.toString()
                )
            }
        )
    }.asReversed()
}

private fun String.resolvePickerIndexes(options: List<PickerItem>): List<Int> {
    // With no options the picker gets index 0 for both levels.
    if (options.isEmpty()) return listOf(0, 0)
    val parts = split("-")
    val targetYear = parts.getOrNull(0)?.toIntOrNull()
    val targetMonth = parts.getOrNull(1)?.toIntOrNull()
    var yearIndex = 0
    var monthIndex = 0
    // Example: options 2024 then 2023 and a target in 2023 give a year index of 1. An unmatched
    // year or month leaves index 0 for it.
    options.forEachIndexed { currentYearIndex, yearItem ->
        if (yearItem.value.toIntOrNull() == targetYear) {
            yearItem.children.forEachIndexed { currentMonthIndex, monthItem ->
                if (monthItem.value.toIntOrNull() == targetMonth) {
                    monthIndex = currentMonthIndex
                }
            }
            yearIndex = currentYearIndex
        }
    }
    return listOf(yearIndex, monthIndex)
}

private fun PickerResult.toPickedYearMonth(
    options: List<PickerItem>
): Pair<Int, Int>? {
    // The values the picker reports are used first when both parse as positive numbers.
    val directYear = value.getOrNull(0)?.toIntOrNull()
    val directMonth = value.getOrNull(1)?.toIntOrNull()
    if (directYear != null && directMonth != null && directYear > 0 && directMonth > 0) {
        return directYear to directMonth
    }
    // Otherwise the chosen indexes are looked up in the option tree; any index out of range or
    // value that is not a number gives null, and confirm then does nothing.
    val yearIndex = (index.getOrNull(0) as? Number)?.toInt() ?: 0
    val monthIndex = (index.getOrNull(1) as? Number)?.toInt() ?: 0
    val yearNode = options.getOrNull(yearIndex) ?: return null
    val monthNode = yearNode.children.getOrNull(monthIndex) ?: return null
    val year = yearNode.value.toIntOrNull() ?: return null
    val month = monthNode.value.toIntOrNull() ?: return null
    return if (year > 0 && month > 0) year to month else null
}

private fun currentYearMonth(): String {
    val calendar = Calendar.getInstance()
    val year = calendar.get(Calendar.YEAR)
    // Calendar.MONTH counts from 0, so 1 is added to give months 1 to 12.
    val month = calendar.get(Calendar.MONTH) + 1
    return "$year-${month.padMonth()}"
}

private fun Int.padMonth(): String {
    // Example: 7 gives "07" and 12 gives "12", so months compare and display in a fixed two-digit
    // form.
    return if (this < 10) "0$this" else "$this"
}

private fun String.toPeriodText(): String {
    // A blank date shows the current month; a value without a "-" part shows an empty string.
    val source = ifBlank { currentYearMonth() }
    val year = source.split("-").getOrNull(0).orEmpty()
    val month = source.split("-").getOrNull(1).orEmpty()
    if (year.isBlank() || month.isBlank()) return ""
    // Example: "2024-05" is shown as "2024年第05期".
    return "${year}年第${month}期"
}

private fun compareYearMonth(left: String, right: String): Int {
    val leftParts = left.split("-")
    val rightParts = right.split("-")
    val leftYear = leftParts.getOrNull(0)?.toIntOrNull() ?: 0
    val leftMonth = leftParts.getOrNull(1)?.toIntOrNull() ?: 0
    val rightYear = rightParts.getOrNull(0)?.toIntOrNull() ?: 0
    val rightMonth = rightParts.getOrNull(1)?.toIntOrNull() ?: 0
    // A part that does not parse counts as 0, so malformed text sorts before any real year-month.
    return if (leftYear != rightYear) leftYear.compareTo(rightYear) else leftMonth.compareTo(rightMonth)
}

// Number of full pages in the given item count, rounded down; 0 for a non-positive page size.
private fun floorPage(totalItems: Int, size: Int): Int = if (size <= 0) 0 else totalItems / size

/**
 * Falls back from "code" to "status" and then to 0, so a payload with neither never equals 200.
 */
internal fun responseCode(payload: Map<String, Any?>): Int = asInt(payload["code"], asInt(payload["status"], 0))

/**
 * Keys keep their JSON order; nested objects and arrays stay as JSON types, and asMap or asList
 * converts them when they are read.
 */
private fun JSONObject.toMapValue(): Map<String, Any?> {
    val result = LinkedHashMap<String, Any?>()
    for (key in keys().asSequence()) {
        result[key] = opt(key).normalizeJsonNull()
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> {
    val result = ArrayList<Any?>(length())
    for (index in 0 until length()) {
        result.add(opt(index).normalizeJsonNull())
    }
    return result
}

/**
 * The JSONObject.NULL sentinel becomes Kotlin null, so the converters below see one form of null.
 */
private fun Any?.normalizeJsonNull(): Any? = if (this == JSONObject.NULL) null else this

internal fun asMap(value: Any?): Map<String, Any?>? {
    // Text is parsed as a JSON object; text that fails to parse gives null rather than throwing.
    return when (value) {
        is Map<*, *> -> value as Map<String, Any?>
        is JSONObject -> value.toMapValue()
        is String -> runCatching { JSONObject(value).toMapValue() }.getOrNull()
        else -> null
    }
}

private fun asList(value: Any?): List<Any?> {
    // Every form gives a plain list with JSON nulls turned into null; unparsable text or any other
    // type gives an empty list.
    return when (value) {
        is Collection<*> -> value.map { it.normalizeJsonNull() }
        is Array<*> -> value.map { it.normalizeJsonNull() }
        is JSONArray -> value.toListValue()
        is String -> runCatching { JSONArray(value).toListValue() }.getOrElse { emptyList() }
        else -> emptyList()
    }
}

internal fun asString(value: Any?, default: String = ""): String {
    // Blank strings fall back to the default, and numbers and booleans use their toString text.
    return when (val normalized = value.normalizeJsonNull()) {
        is String -> normalized.ifBlank { default }
        is Number, is Boolean -> normalized.toString()
        else -> default
    }
}

private fun asLong(value: Any?, default: Long = 0L): Long {
    return when (val normalized = value.normalizeJsonNull()) {
        is Number -> normalized.toLong()
        is String -> {
            val trimmed = normalized.trim()
            // Decimal text is truncated: "12.7" fails toLongOrNull, parses as a double and gives
            // 12. Booleans map to 1 or 0.
            trimmed.toLongOrNull() ?: trimmed.toDoubleOrNull()?.toLong() ?: default
        }
        is Boolean -> if (normalized) 1L else 0L
        else -> default
    }
}

private fun asInt(value: Any?, default: Int = 0): Int {
    return when (val normalized = value.normalizeJsonNull()) {
        is Number -> normalized.toInt()
        is String -> {
            val trimmed = normalized.trim()
            // Same rules as asLong: "3.9" gives 3, text that is not a number gives the default,
            // and booleans map to 1 or 0.
            trimmed.toIntOrNull() ?: trimmed.toDoubleOrNull()?.toInt() ?: default
        }
        is Boolean -> if (normalized) 1 else 0
        else -> default
    }
}

private fun asBoolean(value: Any?, default: Boolean = false): Boolean {
    // Strings are true only for "1", "true", "yes" or "on", in any case after trimming; any other
    // string is false, not the default.
    return when (val normalized = value.normalizeJsonNull()) {
        is Boolean -> normalized
        is Number -> normalized.toDouble() != 0.0
        is String -> normalized.trim().lowercase() in listOf("1", "true", "yes", "on")
        else -> default
    }
}

/**
 * Blank items are dropped, and that includes items that asString turns into its "" default.
 */
internal fun asStringList(value: Any?): List<String> = asList(value).map { asString(it) }.filter { it.isNotBlank() }

// Keeps only primitive-like values; anything else becomes an empty string.
private fun asVoucherValue(value: Any?): Any {
    // Nulls, maps and lists all become "", so VoucherItemData never receives a nested or null
    // value in these fields.
    return when (val normalized = value.normalizeJsonNull()) {
        is Number, is String, is Boolean -> normalized
        else -> ""
    }
}

private fun setLongState(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun setStringListState(state: MutableState<List<String>>, value: List<String>) {
    state.value = value
}

private fun setVoucherParamState(state: MutableState<VoucherParam>, value: VoucherParam) {
    state.value = value
}

private fun setPageInfoState(state: MutableState<VouchersPageInfo>, value: VouchersPageInfo) {
    state.value = value
}

private fun setVoucherItemsState(state: MutableState<List<VoucherItemData>>, value: List<VoucherItemData>) {
    state.value = value
}

private fun setStringState(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun readBooleanState(state: State<Boolean>): Boolean = state.value

// Plain reads and writes of the page state that the handlers above go through.
private fun <T> writeBsId(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

private fun <T> writePageInfo(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

private fun <T> writeVoucherList(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

