/*
 * Shows a customer's after-sale data on one screen: bills bound to the customer,
 * cost/income/balance totals, and a timeline of sold records, plus a floating button that opens
 * the record editor. SoldRecords owns every MutableState holder and passes them to suspend
 * loaders, which post to the server on the IO dispatcher and write results back into those
 * holders. Loading runs once per customer/book pair, bound bills first, then records, then totals.
 * Event-bus listeners re-run single loaders while the screen is shown. Navigation helpers check
 * overview permission and confirm with the user before leaving, and a set of coercion helpers turn
 * loose JSON values into maps, lists and numbers.
 */
package cn.valrorio.book.pages.book.customer.create.components.sold_records

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.utils.EventUtil
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.layout.size
import cn.valrorio.common.components.BillItem
import cn.valrorio.common.models.Bill
import cn.valrorio.common.components.Icon
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.ui.geometry.Offset
import cn.valrorio.common.models.ImageItem
import cn.valrorio.common.models.ImageList
import cn.valrorio.common.models.MoneyInfo
import cn.valrorio.common.utils.FormatUtil
import cn.valrorio.common.utils.UniShowModalResult
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject

/**
 * Server endpoint paths and page routes for this screen; the composable navigates through
 * ROUTE_SOLD_RECORD_CREATE for both editing and adding records.
 */
private const val API_GET_BILL_CAR = "customer/get/billCar"
private const val API_GET_BIND_SOLD_BILLS = "customer/get/bindSoldBills"
private const val API_GET_SOLD = "customer/sold/getSold"
private const val API_GET_SOLD_DATA = "customer/sold/getData"
private const val API_GET_SOLD_RECORDS = "customer/sold/getRecords"
private const val API_UNBIND_BILL = "customer/unbind/bill"
private const val ROUTE_BIND_BILLS = "pages/book/customer/bind_bills/bind_bills"
private const val ROUTE_CAR_CREATE = "pages/book/car/create/create"
private const val ROUTE_SHOP_DETAILS = "pages/shop/stores/details/details"
private const val ROUTE_SOLD_RECORD_CREATE = "pages/book/customer/sold_records/create/create"

/*
 * Sold records of a customer: bound bills, statistics and the record list,
 * with a floating button to add a new record.
 */
@Composable
fun SoldRecords(
    bookId: Long = 0,
    bookRole: String = "",
    customer: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Remembered so every recomposition and every launched coroutine logs through the same
    // instance.
    val logger = remember { Logger("CustomerSoldRecords") }
    // Coroutines started from click handlers and event listeners run in this scope and are
    // cancelled when SoldRecords leaves the composition.
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    // Click handlers and coroutines read the State's value when they run, so they call the newest
    // onNavigate even if the parent passed a different lambda after they were created.
    val currentOnNavigate = rememberUpdatedState(onNavigate)
    // Recomputed only when a different customer map is passed in.
    val customerId = remember(customer) { customerId(customer) }
    // An explicit book id wins over the one stored on the customer
    val currentBookId = remember(bookId, customer) { if (bookId > 0) bookId else customer["bookId"].asLong() }
    // Covers the whole load sequence, while loadingBindBills is raised only around the bound-bill
    // request.
    val loading = remember { mutableStateOf(false) }
    val loadingBindBills = remember { mutableStateOf(false) }
    // Keyed on both ids, so switching customer or book starts from an empty list instead of
    // showing the previous rows.
    val bindBills = remember(customerId, currentBookId) { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
    val soldRecords = remember(customerId) { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
    // A new customer starts from an all-zero summary until loadSoldSummary writes the server
    // values.
    val soldSummary = remember(customerId) {
        mutableStateOf(SoldSummary())
    }

    // Restarts, cancelling any running load, whenever either id changes; the three loads run one
    // after another inside loadAll.
    LaunchedEffect(customerId, currentBookId) {
        loadAll(
            loading,
            customerId,
            currentBookId,
            logger,
            bindBills,
            loadingBindBills,
            soldRecords,
            soldSummary,
        )
    }

    // When either id changes, the old listeners, which captured the old ids, are removed before
    // listeners with the new ids are added.
    DisposableEffect(customerId, currentBookId) {
        subscribeSoldRecordEvents(scope, currentBookId, customerId, logger, bindBills, loadingBindBills, soldRecords, loading)
    }

    // The scrollable content is drawn first and the add button is aligned on top of it.
    Box(
        modifier = modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0)),
    ) {
        // The bottom padding reserves space at the end of the scroll content, where the floating
        // add button sits.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(bottom = 130.dp),
        ) {
            // Reading the values here subscribes this content to recompose when the loaders
            // replace them.
            val currentLoadingBindBills = loadingBindBills.value
            val currentBindBills = bindBills.value
            // The three callbacks bind a bill, open a bound bill by its position, and unbind by
            // its position; each position is the row index at click time.
            SoldBindBillsSection(
                currentLoadingBindBills,
                currentBindBills,
                bookRole,
                { openBindPage(customerId, scope, currentBookId, bindBills, currentOnNavigate) },
                { index: Int -> openByBill(currentBookId, scope, bindBills, currentOnNavigate, logger, index) },
                { index: Int ->
                    scope.launch {
                        // The row is looked up again when the coroutine runs; if the list has
                        // shrunk and the index is gone, nothing happens.
                        val relation = bindBills.value.getOrNull(index) ?: return@launch
                        // The row is removed locally only when this call reports success.
                        val success = unbindBillRelation(relation, logger)
                        if (success) {
                            // filterIndexed builds a new list, so assigning it changes the state
                            // and the bound-bill section recomposes without the removed position.
                            bindBills.value = bindBills.value.filterIndexed { i, _ -> i != index }
                        }
                    }
                },
            )
            // Shows the totals written by loadSoldSummary; they stay zero until the first
            // successful response.
            SoldStatisticsSection(soldSummary.value)
            // A 5dp strip in the page background colour separates the totals from the record list.
            Spacer(modifier = Modifier.fillMaxWidth().height(5.dp).background(colorResource(R.color.color_F0F0F0)))

            // Loading is checked first, so during a reload the list area shows the loading row
            // even when records from an earlier load exist.
            when {
                loading.value ->
                    LoadingText(130)

                soldRecords.value.isEmpty() ->
                    EmptyRecords()

                else ->
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(start = 15.dp, top = 10.dp, end = 15.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Index and size are passed on so each cell knows whether it is first or
                        // last when drawing its timeline line.
                        soldRecords.value.forEachIndexed { index, item ->
                            SoldRecordCell(item as Map<String, Any>, index, soldRecords.value.size) {
                                // Passes the tapped record and its index, so the editor opens an
                                // existing record; book info goes under the keys id and role.
                                currentOnNavigate.value(
                                    ROUTE_SOLD_RECORD_CREATE,
                                    mapOf(
                                        "book" to mapOf(
                                            "id" to currentBookId,
                                            "role" to bookRole,
                                        ),
                                        "customerId" to customerId,
                                        "item" to soldRecords.value[index],
                                        "index" to index,
                                    ),
                                )
                            }
                        }
                    }
            }
        }

        // Floating add button, kept above the navigation bar by navigationBarsPadding plus 84dp.
        Image(
            painter = painterResource(R.drawable.add_record),
            contentDescription = "新增售后记录",
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 84.dp)
                .width(110.dp)
                .height(55.dp)
                .clickable {
                    // Same route as a tapped record but without item or index, so the editor
                    // starts a new record.
                    currentOnNavigate.value(
                        ROUTE_SOLD_RECORD_CREATE,
                        mapOf(
                            "book" to mapOf(
                                "id" to currentBookId,
                                "role" to bookRole,
                            ),
                            "customerId" to customerId,
                        ),
                    )
                },
        )
    }
}

/**
 * Thin accessors over MutableState; inside composition a read subscribes the caller, and inside a
 * coroutine it only returns the current value.
 */
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLoading(state: MutableState<Boolean>): Boolean = state.value

private fun writeLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Read-only accessors for the list and summary holders; no copy is made, so callers see the
 * state's current list instance.
 */
private fun readBindRecords(state: MutableState<List<Map<String, Any?>>>): List<Map<String, Any?>> = state.value

private fun readSoldRecords(state: MutableState<List<Map<String, Any?>>>): List<Map<String, Any?>> = state.value

private fun readSummary(state: MutableState<SoldSummary>): SoldSummary = state.value

// Falls back to the current book when no book id is given.
private fun checkOverviewAuth(bookId: Long): Boolean {
    val currentBookId = if (bookId > 0L) bookId else bookService.getBookId()
    // A false result from overviewAuth shows the toast and returns false, and every caller shown
    // here then stops before doing anything.
    if (!bookService.overviewAuth(currentBookId)) {
        Uni.showToast("总览账本仅可查看信息！如需修改/删除/新增信息请切换到对应的账本里操作。")
        return false
    }
    return true
}

/**
 * Loads the bills bound to a customer in a book and replaces the list on a 200 response; any other
 * code leaves the list as it was.
 */
suspend fun loadBindBills(customerId: Long, bookId: Long, logger: Logger, bindRecords: MutableState<List<Map<String, Any?>>>, loading: MutableState<Boolean>) {
    // A non-positive id or no logged-in user clears the list without a request; for example
    // customerId 5 with bookId 0 gives an empty list.
    if (customerId <= 0L || bookId <= 0L || userService.getUser().userId <= 0) {
        writeBindRecords(bindRecords, emptyList())
        return
    }
    // Raised only after the guard, so the early-return path never flips the loading flag.
    writeLoading(loading, true)
    try {
        // The request runs on the IO dispatcher and the result comes back on the caller's
        // dispatcher before any state is written.
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>("customer/get/bindSoldBills", mapOf(
                "userId" to userService.getUser().userId,
                "bookId" to bookId,
                "id" to customerId,
            ))
        }
        // responseCode reads "code" and falls back to "status", so either {"code":200} or
        // {"status":200} counts as success.
        if (response.responseCode() == 200) {
            // asRecordList accepts a JSON array, a list, an array or JSON text; elements that
            // cannot become maps are dropped.
            writeBindRecords(bindRecords, response["data"].asRecordList())
        }
    } catch (error: Throwable) {
        // Only the message is logged; the user gets a generic failure toast.
        logger.error("[CustomerSoldRecords] loadBindBills error", error.message ?: "")
        Uni.showFailToast("加载绑定车辆失败，请稍后重试")
    } finally {
        // Cleared in finally, so the loading row disappears after success, a non-200 response or
        // an exception.
        writeLoading(loading, false)
    }
}

/**
 * Has no loading flag of its own; loadAll raises the screen-wide flag around it, and event-driven
 * reloads run without one.
 */
suspend fun loadSoldRecords(customerId: Long, logger: Logger, soldRecords: MutableState<List<Map<String, Any?>>>) {
    // A non-positive customer id clears the list and skips the request.
    if (customerId <= 0L) {
        writeSoldRecords(soldRecords, emptyList())
        return
    }
    try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>("customer/sold/getRecords", mapOf("customerId" to customerId))
        }
        if (response.responseCode() == 200) {
            writeSoldRecords(soldRecords, response["data"].asRecordList())
        }
    } catch (error: Throwable) {
        logger.error("[CustomerSoldRecords] loadSoldRecords error", error.message ?: "")
        Uni.showFailToast("加载售后记录失败，请稍后重试")
    }
}

/**
 * Builds the totals from the response's data object; a missing or non-numeric field becomes 0.0,
 * for example {"cost":"12.5"} gives cost 12.5, sale 0.0 and profit 0.0.
 */
suspend fun loadSoldSummary(customerId: Long, logger: Logger, summary: MutableState<SoldSummary>) {
    if (customerId <= 0L) {
        writeSummary(summary, SoldSummary())
        return
    }
    try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>("customer/sold/getData", mapOf("customerId" to customerId))
        }
        if (response.responseCode() == 200) {
            // A 200 response whose data is missing or not a map writes an all-zero summary rather
            // than keeping the old one.
            val data = response["data"].asMap() ?: emptyMap()
            writeSummary(
                summary,
                SoldSummary(
                    cost = data["cost"].asDouble(),
                    sale = data["sale"].asDouble(),
                    profit = data["profit"].asDouble(),
                )
            )
        }
    } catch (error: Throwable) {
        logger.error("[CustomerSoldRecords] loadSoldSummary error", error.message ?: "")
        Uni.showFailToast("加载统计数据失败，请稍后重试")
    }
}

/**
 * Runs the three loads in order under one loading flag; each loader catches its own exceptions, so
 * a failed bind-bill request still lets records and totals load.
 */
private suspend fun loadAll(
    loadingState: MutableState<Boolean>,
    customerId: Long,
    bookId: Long,
    logger: Logger,
    bindBillsState: MutableState<List<Map<String, Any?>>>,
    bindLoadingState: MutableState<Boolean>,
    soldRecordsState: MutableState<List<Map<String, Any?>>>,
    summaryState: MutableState<SoldSummary>,
) {
    // Raised before the first request so the record area shows the loading row for the whole
    // sequence.
    loadingState.value = true
    try {
        loadBindBills(customerId, bookId, logger, bindBillsState, bindLoadingState)
        loadSoldRecords(customerId, logger, soldRecordsState)
        loadSoldSummary(customerId, logger, summaryState)
    } finally {
        // Cleared in finally, so the flag also drops when the coroutine is cancelled by a key
        // change.
        loadingState.value = false
    }
}

/**
 * Fetches one record by soldId and inserts or replaces it in the list, then reloads the totals;
 * errors are only logged, with no toast.
 */
internal suspend fun refreshSoldRecord(
    logger: Logger,
    soldRecordsState: MutableState<List<Map<String, Any?>>>,
    customerId: Long,
    summaryState: MutableState<SoldSummary>,
    soldId: Long,
) {
    // A non-positive soldId means there is nothing to fetch, so the list and totals are left
    // untouched.
    if (soldId <= 0L) return
    try {
        val res = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "customer/sold/getSold",
                mapOf("soldId" to soldId)
            )
        }
        // A non-200 answer or a record without a positive soldId ends quietly and leaves the list
        // unchanged.
        if (res.responseCode() != 200) return
        val nextRecord = res["data"].asMap() ?: emptyMap()
        val nextSoldId = nextRecord["soldId"].asLong()
        if (nextSoldId <= 0L) return

        // 已有记录则原位替换，否则插到最前
        val idx = soldRecordsState.value.indexOfFirst { it["soldId"].asLong() == nextSoldId }
        // Example: with records holding soldId 3 and 7, a response with soldId 7 replaces the
        // second row in place, while soldId 9 gives [new, 3, 7].
        val updated =
            if (idx >= 0) soldRecordsState.value.mapIndexed { i, r -> if (i == idx) nextRecord else r }
            else listOf(nextRecord) + soldRecordsState.value

        // Assigning a new list instance makes the record section recompose with the changed row.
        soldRecordsState.value = updated

        // Totals are reloaded after the list changes because they depend on every record's money
        // fields.
        loadSoldSummary(customerId, logger, summaryState)
    } catch (t: Throwable) {
        logger.error("[CustomerSoldRecords] refreshSoldRecord error", t.message ?: "")
    }
}

/**
 * Order is permission check, customer check, collecting the bound ids, an optional overwrite
 * confirmation, and then navigation to the bind page.
 */
private fun openBindPage(
    customerId: Long,
    scope: CoroutineScope,
    resolvedBookId: Long,
    bindBillsState: MutableState<List<Map<String, Any?>>>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
) {
    if (!checkOverviewAuth(resolvedBookId)) return
    if (customerId <= 0L) {
        Uni.showFailToast("客户信息异常")
        return
    }
    // Collects the positive billIds of the current bound bills; for example [{billId:"4"},
    // {billId:0}] gives [4].
    val ids = bindBillsState.value.mapNotNull { bill ->
        bill["billId"].asLong().takeIf { it > 0L }
    }
    // Launched because the confirmation dialog suspends until the user answers.
    scope.launch {
        // 已绑定车辆时先确认是否覆盖
        if (ids.isNotEmpty()) {
            // Binding again replaces the bound bills, so the user must confirm when any exist;
            // cancelling stops before navigation.
            val ok = showConfirmAwait(
                "此客户已绑定车辆，继续绑定将覆盖掉已绑定车辆信息，是否继续绑定？",
                "继续绑定"
            )
            if (!ok) return@launch
        }
        // The target book is the resolved id when positive, otherwise the service's current book.
        latestOnNavigate.value(
            "pages/book/customer/bind_bills/bind_bills",
            mapOf(
                "customerId" to customerId,
                "ids" to ids,
                "targetId" to (resolvedBookId.takeIf { it > 0L } ?: bookService.bookId),
                "type" to "绑定",
            )
        )
    }
}

/**
 * Opens the car edit page with the bound item map as it is, without fetching from the server.
 */
private fun openLocalBill(
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
    bill: Map<String, Any?>,
) {
    latestOnNavigate.value(
        "pages/book/car/create/create",
        mapOf("title" to "修改车辆", "bill" to bill, "goHome" to false)
    )
}

// This file holds part of the sold-records helpers: opening a bill from the list,
// opening a bill fetched from the server, and unbinding a bill from a customer.

internal suspend fun unbindBill(customerId: Long, logger: Logger, itemsState: MutableState<List<Map<String, Any?>>>, authId: Long, pos: Int) {
    // Steps run in a fixed order: look up the row, check permission, confirm, validate ids, post
    // the unbind, then remove the row at the same position on success.
    val bindItem = soldRecordsLambda13(itemsState).getOrNull(pos) ?: return

    if (!soldRecordsCheckOverviewAuth(authId)) return

    // The user's answer is awaited here; a cancel ends the call before any ids are checked or
    // requests made.
    if (!showConfirmAwait(content = "确定解绑此车辆吗？", confirmText = "确定")) return

    val billId = asLong(bindItem["billId"], 0L)
    // Both ids must be positive; otherwise the call ends with a toast and sends no request.
    if (customerId <= 0L || billId <= 0L) {
        Uni.showFailToast("车辆信息异常")
        return
    }

    // The loading overlay stays up until finally hides it.
    Uni.showLoading("正在解绑...")
    try {
        val body = mapOf(
            "id" to customerId,
            "billId" to billId,
        )
        val resp = withContext(Dispatchers.IO) { httpManager.post<Map<String, Any?>>("customer/unbind/bill", body) }
        // On 200 the list is rebuilt without the given position; otherwise the server's msg, or
        // the default text when it is blank, is toasted.
        if (responseCode(resp) == 200) {
            val nextList = soldRecordsLambda13(itemsState).filterIndexed { i, _ -> i != pos }
            soldRecordsLambda14(itemsState, nextList)
            Uni.showSuccessToast("解绑成功")
        } else {
            Uni.showFailToast(responseMsg(resp, "解绑失败"))
        }
    } catch (e: Throwable) {
        logger.error("[CustomerSoldRecords] unbindBill error", e.message ?: "")
        Uni.showFailToast("网络异常，请稍后再试")
    } finally {
        // Runs on success, failure and exception alike, so the overlay never stays up.
        Uni.hideLoading()
    }
}

/**
 * Fetches the full bill for a bound item, merges it with the item's own fields, and opens the
 * store details page with isBids set.
 */
private suspend fun openRemoteBill(logger: Logger, navigateState: State<(String, Map<String, Any?>) -> Unit>, bindItem: Map<String, Any?>) {
    val billId = asLong(bindItem["billId"], 0L)
    // A bound item without a positive billId stops here with a toast and no request.
    if (billId <= 0L) {
        Uni.showFailToast("车辆信息异常")
        return
    }

    Uni.showLoading("加载中...")
    try {
        val body = mapOf("id" to billId)
        val resp = withContext(Dispatchers.IO) { httpManager.post<Map<String, Any?>>("customer/get/billCar", body) }
        // Hidden as soon as the response arrives, so both the failure toast and the navigation
        // happen without the overlay; the catch hides it again for the exception path.
        Uni.hideLoading()
        if (responseCode(resp) != 200) {
            Uni.showFailToast(responseMsg(resp, "打开车辆失败"))
            return
        }
        // Missing data becomes an empty map, so the merge falls back to the bound item's own
        // fields.
        val loadedBill = asMap(resp["data"]) ?: emptyMap()
        val billMap = buildRemoteDetailsBill(bindItem, loadedBill)
        val storeId = asLong(billMap["storeId"], 0L)
        val sbId = asLong(billMap["sbId"], 0L)
        val navBillId = asLong(billMap["billId"], billId)
        // Sale status falls back from the merged bill to the bound item, and to a fixed default
        // when both are blank.
        val saleStatus = asString(billMap["saleStatus"], asString(bindItem["saleStatus"])).ifBlank { "库存" }
        // An empty uinfo map counts as missing and is replaced by the logged-in user's info.
        val uinfo = asMap(billMap["uinfo"])?.takeIf { it.isNotEmpty() } ?: currentUserUinfo()

        soldRecordsLambda3(navigateState)(
            "pages/shop/stores/details/details",
            mapOf(
                "shop" to mapOf(
                    "storeId" to storeId,
                    "uinfo" to uinfo,
                ),
                "bill" to billMap,
                "billId" to navBillId,
                "storeId" to storeId,
                "sbId" to sbId,
                "saleStatus" to saleStatus,
                "isBids" to true,
            ),
        )
    } catch (e: Throwable) {
        logger.error("[CustomerSoldRecords] openRemoteBill error", e.message ?: "")
        Uni.hideLoading()
        Uni.showFailToast("网络异常，请稍后再试")
    }
}

/**
 * The caller passes the screen's resolved book id in billId; when the item's positive bookId
 * equals it the item opens locally, otherwise it is fetched. Example: item bookId 12 on book 12
 * opens locally, and item bookId 0 goes remote.
 */
private fun openByBill(billId: Long, scope: CoroutineScope, itemsState: MutableState<List<Map<String, Any?>>>, navigateState: State<(String, Map<String, Any?>) -> Unit>, logger: Logger, pos: Int) {
    val item = soldRecordsLambda13(itemsState).getOrNull(pos) ?: return
    val bookId = asLong(item["bookId"], 0L)
    if (bookId > 0L && bookId == billId) {
        soldRecordsOpenLocalBill(navigateState, item)
        return
    }

    // Launched because the remote open suspends on its request.
    scope.launch { openRemoteBill(logger, navigateState, item) }
}

// Opens the sold-record editor; an index of -1 (or any missing row) opens a new record.
private fun openSoldRecord(
    bookId: Long,
    bookRole: String,
    customerId: Long,
    recordsState: MutableState<List<Map<String, Any>>>,
    onNavigateState: State<(String, Map<String, Any>) -> Unit>,
    index: Int
) {
    // The permission check runs before the placeholder record is built, so a refused book never
    // reaches the editor.
    if (!checkOverviewAuth(bookId)) {
        return
    }
    // Example: index 2 in a two-row list makes getOrNull return null, so the editor receives a
    // record with soldId 0.
    val sold: Map<String, Any> = recordsState.value.getOrNull(index) ?: mapOf("soldId" to 0L)
    onNavigateState.value(
        "pages/book/customer/sold_records/create/create",
        mapOf(
            "book" to mapOf(
                // Falls back to the current book when no valid id was given
                "bookId" to (bookId.takeIf { it > 0L } ?: getBookService().getBookId()),
                "bookRole" to bookRole
            ),
            "customer" to mapOf("id" to customerId),
            "sold" to sold
        )
    )
}

// Subscribes to the events that reload bound bills and sold records, and unsubscribes on dispose.
private fun DisposableEffectScope.subscribeSoldRecordEvents(
    scope: CoroutineScope,
    bookId: Long,
    customerId: Long,
    logger: Logger,
    bindBillsState: MutableState<*>,
    bindLoadingState: MutableState<*>,
    recordsState: MutableState<*>,
    recordsLoadingState: MutableState<*>
): DisposableEffectResult {
    // The casts give back the element types that the loaders write; generic casts are not checked
    // at runtime, so the caller must pass states holding exactly those types.
    val bindSubscription = EventUtil.on("bind-bills.update") { _ ->
        scope.launch {
            loadBindBills(customerId, bookId, logger, bindBillsState as MutableState<List<Map<String, Any?>>>, bindLoadingState as MutableState<Boolean>)
        }
    }
    // Each listener launches its reload in the composition scope, so a reload still running is
    // cancelled when the screen leaves.
    val getRecordsSubscription = EventUtil.on("customer.getRecords") { _ ->
        scope.launch {
            loadSoldRecords(customerId, logger, recordsState as MutableState<List<Map<String, Any?>>>)
        }
    }
    // Only this event forwards its payload to the reload call.
    val refreshRecordsSubscription = EventUtil.on("customer.refreshRecords") { payload ->
        scope.launch {
            refreshSoldRecords(payload, logger, recordsState, bookId, recordsLoadingState)
        }
    }
    // All three listeners are removed together, so no reload can start after the screen is
    // disposed or the ids change.
    return onDispose {
        EventUtil.off(bindSubscription)
        EventUtil.off(getRecordsSubscription)
        EventUtil.off(refreshRecordsSubscription)
    }
}

/**
 * Starts the update in the given scope and returns at once, without waiting for it to finish.
 */
private fun launchSoldRecordUpdate(
    scope: CoroutineScope,
    bookId: Long,
    logger: Logger,
    recordsState: MutableState<*>,
    customerId: Long,
    index: Int
) {
    scope.launch {
        updateSoldRecord(index, bookId, logger, recordsState, customerId)
    }
}

@Composable
private fun SoldStatisticsSection(summary: SoldSummary) {
    // Three equal-weight cells separated by 12dp gaps, so each takes a third of the remaining
    // width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(start = 15.dp, end = 15.dp, bottom = 5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Cost uses the green resource and income the red one; the third cell picks between the
        // same two colours by sign.
        StatItem(
            "总成本(元)",
            formatAmount(summary.cost),
            R.color.color_279F45,
            Modifier.weight(1f)
        )
        Spacer(Modifier.width(12.dp))
        StatItem(
            "总收入(元)",
            formatAmount(summary.sale),
            R.color.color_C40000,
            Modifier.weight(1f)
        )
        Spacer(Modifier.width(12.dp))
        // A non-negative profit is shown in the income colour, a loss in the cost colour
        StatItem(
            "总结余(元)",
            formatAmount(summary.profit),
            if (summary.profit >= 0.0) R.color.color_C40000 else R.color.color_279F45,
            Modifier.weight(1f),
            if (summary.profit >= 0.0) R.color.color_C40000 else R.color.color_279F45,
            R.color.color_save_text
        )
    }
}

/**
 * 统计项组件（带彩色表头）
 */
@Composable
private fun StatItem(
    title: String,
    value: String,
    valueColorRes: Int,
    modifier: Modifier = Modifier,
    headerColorRes: Int = R.color.color_F0F0F0,
    headerTextColorRes: Int = R.color.color_606060
) {
    // The header defaults to a grey background with grey text; only the balance cell overrides
    // both to colour its header.
    val borderColor = colorResource(R.color.color_DCDCDC)
    val bgColor = colorResource(R.color.color_FFFFFF)

    // 固定总高度 50dp（20dp 表头 + 29dp 内容）
    Column(
        modifier = modifier
            .height(50.dp)
            .clip(RoundedCornerShape(5.dp))
            .border(0.5.dp, borderColor, RoundedCornerShape(5.dp))
            .background(bgColor),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 表头（彩色）
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(20.dp)
                .background(colorResource(headerColorRes)),
            contentAlignment = Alignment.Center
        ) {
            // Font sizes go through the display service so titles follow its scaling; long titles
            // are cut to one line with an ellipsis.
            Text(
                text = title,
                color = colorResource(headerTextColorRes),
                fontSize = getDisplayService().getFontSize(12.0f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        // 内容
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(29.dp),
            contentAlignment = Alignment.Center
        ) {
            // The value is bold and kept to one line, so a very long amount ends in an ellipsis
            // instead of wrapping.
            Text(
                text = value,
                color = colorResource(valueColorRes),
                fontSize = getDisplayService().getFontSize(16.0f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

// Lists the sold bills bound to a customer, with loading and empty states,
// and per-item open and unbind actions.
@Composable
private fun SoldBindBillsSection(
    loading: Boolean, bindBills: List<Map<String, Any?>>, bookRole: String,
    onBindClick: () -> Unit, onOpenBill: (Int) -> Unit, onUnbindClick: (Int) -> Unit
) {
    // Loading shows a 90dp white row; an empty list shows the bind prompt; otherwise each bound
    // bill gets its own row.
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        when {
            loading         -> LoadingText(90, true)
            bindBills.isEmpty() -> EmptyBindBills(onBindClick)
            else -> bindBills.forEachIndexed { index, item ->
                Box(
                    modifier = Modifier.fillMaxWidth()
                        .padding(horizontal = 0.dp, vertical = 8.dp)
                        .background(colorResource(id = R.color.color_FFFFFF)),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The status label is fixed, the role comes from resolveRole, and tapping
                    // anywhere on the item opens it by its position.
                    BillItem(
                        bill = item.toBill(), index = index, status = "已售",
                        showCheck = false,
                        role = resolveRole(item, bookRole),
                        showArrow = false,
                        modifier = Modifier.fillMaxWidth().clickable { onOpenBill(index) }
                    )
                    // The delete icon is aligned to the top-end corner over the item, and its own
                    // click handler unbinds that row.
                    Image(
                        painter            = painterResource(id = R.drawable.delete2),
                        contentDescription = "解绑车辆",
                        modifier           = Modifier.align(Alignment.TopEnd)
                            .padding(top = 8.dp, end = 10.dp).size(20.dp).clickable { onUnbindClick(index) }
                    )

                }
            }
        }
    }
}

// Empty-state block shown when no bind bills exist. It draws a clickable bar with
// an image, a "go bind" label and an icon.

@Composable
private fun EmptyBindBills(onClick: () -> Unit) {
    // The whole 70dp bar is clickable, so tapping the image or the label starts binding.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(70.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick)
            .padding(start = 15.dp),
        contentAlignment = Alignment.Center,
    ) {

        // Centred by the Box while the label row is laid over it.
        Image(
            painter = painterResource(id = R.drawable.no_bind),
            contentDescription = null,
            modifier = Modifier
                .width(130.dp)
                .height(65.dp),
        )

        // Fills the width with End arrangement, so the label sits at the right edge above the
        // centred image.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(colorResource(R.color.color_FFFFFF))
                    .padding(start = 10.dp, top = 5.dp, end = 15.dp, bottom = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    text = "去绑定",
                    color = colorResource(R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                )
                Icon(
                    unicode = "\ueac3",
                    iconSize = 13f,
                    iconColor = colorResource(R.color.color_000000),
                    modifier = Modifier.padding(start = 4.dp),
                )
            }
        }
    }
}

// A sold-record row: a timeline marker with a connecting line, beside the record card.
@Composable
private fun SoldRecordCell(
    map: Map<String, Any>,
    index: Int,
    size: Int,
    onClick: () -> Unit,
) {
    // IntrinsicSize.Min makes the row as tall as the card, so the timeline column's fillMaxHeight
    // matches the card height.
    val lineColor = colorResource(R.color.color_8B8B8B)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .width(34.dp)
                .fillMaxHeight(),
        ) {
            // The line starts at the marker for the first item and ends at it for the last.
            if (size > 1) Canvas(modifier = Modifier.fillMaxSize()) {
                // The line runs down the centre of the 34dp timeline column.
                val x = this.size.width / 2

                // The first row starts its line at 10dp, the marker's centre (4dp top padding plus
                // half of 12dp), so nothing is drawn above the first marker.
                val startY = if (index == 0)
                    10.dp.toPx()
                else
                    0f

                // The last row stops at the same 10dp, while middle rows run the full height so
                // their lines join across rows.
                val endY = if (index == size - 1)
                    10.dp.toPx()
                else
                    this.size.height

                drawLine(
                    color = lineColor,
                    start = Offset(x, startY),
                    end = Offset(x, endY),
                    strokeWidth = 1.dp.toPx(),
                )
            }

            // A 12dp circle (6dp corner radius) with a 2dp red ring and a white fill, drawn after
            // the line so it covers it.
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 4.dp)
                    .size(12.dp)
                    .clip(shape = RoundedCornerShape(6.dp))
                    .border(
                        width = 2.dp,
                        color = colorResource(R.color.color_C40000),
                        shape = RoundedCornerShape(6.dp)
                    )
                    .background(colorResource(R.color.color_FFFFFF))
            )
        }

        // Every row but the last gets 10dp bottom padding, which is the gap that the timeline line
        // spans.
        SoldRecordCard(
            item = map,
            modifier = Modifier
                .weight(1f)
                .padding(bottom = if (index < size - 1) 10.dp else 0.dp)
                .clickable(onClick = onClick)
        )
    }
}

// Draws one sold-record card: the header with name and duration,
// the cost and remarks block, and the money row.
@Composable
private fun SoldRecordCard(
    item: Map<String, Any?>,
    modifier: Modifier = Modifier
) {
    // Missing fields become empty strings or zeros through the coercion helpers, so a sparse
    // record still renders.
    val name = item["name"].asString()
    val costMoney = item["costMoney"].asDouble()
    val saleMoney = item["saleMoney"].asDouble()
    val profitMoney = item["profitMoney"].asDouble()
    // Any non-zero isAppr shows the approval stamp, and a non-zero recheck picks the other stamp
    // image.
    val isAppr = item["isAppr"].asInt() != 0
    val recheck = item["recheck"].asInt() != 0
    // The items text and remarks each render only when they are not blank.
    val soldItemsText = item.soldItemsText()
    val duration = item.durationText()
    val remarks = item["remarks"].asString().trim()

    Column(modifier = modifier.fillMaxWidth()) {
        // Entry time and mileage sit above the card, outside its rounded background.
        SoldRecordMetaRow(map = item)

        // A Box so the approval stamp can be centred on top of the card.
        Box(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(colorResource(R.color.color_FFFFFF))
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(35.dp)
                        .background(colorResource(R.color.color_8B8B8B))
                        .padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The name takes the remaining width, so a long name is cut with an ellipsis
                    // before the duration is pushed out.
                    Text(
                        text = name,
                        modifier = Modifier.weight(1f),
                        color = colorResource(R.color.color_save_text),
                        fontSize = getDisplayService().getFontSize(16f).sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Text(
                        text = duration,
                        modifier = Modifier.padding(start = 12.dp),
                        color = colorResource(R.color.color_save_text),
                        fontSize = getDisplayService().getFontSize(13f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }

                Column(modifier = Modifier.fillMaxWidth()) {
                    if (soldItemsText.isNotBlank()) {
                        Text(
                            text = "成本项目：$soldItemsText",
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 12.dp, end = 12.dp, top = 10.dp),
                            color = colorResource(R.color.color_A9A9A9),
                            fontSize = getDisplayService().getFontSize(13f).sp,
                            lineHeight = 20.sp
                        )
                    }
                    if (remarks.isNotBlank()) {
                        Text(
                            text = remarks,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 12.dp, end = 12.dp, top = 8.dp),
                            color = colorResource(R.color.color_A9A9A9),
                            fontSize = getDisplayService().getFontSize(12f).sp,
                            lineHeight = 18.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                    // The divider appears only when at least one of the two text blocks above it
                    // was shown.
                    if (soldItemsText.isNotBlank() || remarks.isNotBlank()) {
                        Spacer(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 10.dp)
                                .height(1.dp)
                                .background(colorResource(R.color.color_F0F0F0))
                        )
                    }

                    // Cost and income sit on the left; the balance and an arrow icon sit on the
                    // right.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(40.dp)
                            .padding(horizontal = 12.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            MoneyText(text = "成本 ${formatAmount(costMoney)}元")
                            MoneyText(
                                text = "收入 ${formatAmount(saleMoney)}元",
                                modifier = Modifier.padding(start = 12.dp)
                            )
                        }

                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = "结余 ${formatAmount(profitMoney)}元",
                                color = colorResource(R.color.color_279F45),
                                fontSize = getDisplayService().getFontSize(13f).sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )

                            Icon(
                                symbol = "\ueac3",
                                iconSize = 14f,
                                iconColor = colorResource(R.color.color_8B8B8B),
                                modifier = Modifier.padding(start = 6.dp)
                            )
                        }
                    }
                }
            }

            // The stamp is drawn after the card content so it overlays the card's centre.
            if (isAppr) {
                Image(
                    painter = painterResource(
                        id = if (recheck) R.drawable.approval2 else R.drawable.approval
                    ),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(56.dp)
                )
            }
        }
    }
}

@Composable
private fun SoldRecordMetaRow(map: Map<String, Any?>) {
    // The first text shown is the raw inTime string, not a parsed time.
    val publishType = asString(map["inTime"]).trim()
    val inMil = asString(map["inMil"]).trim()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, end = 10.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = publishType,
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(14f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // Mileage is shown only when present
        if (inMil.isNotBlank()) {
            Text(
                text = "$inMil公里",
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(14f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(start = 20.dp)
            )
        }
    }
}

@Composable
private fun MoneyText(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        color = colorResource(R.color.color_A9A9A9),
        fontSize = getDisplayService().getFontSize(13f).sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = modifier
    )
}

@Composable
private fun LoadingText(height: Int, backgroundWhite: Boolean = false) {
    // The height is taken in dp; the white background is used in the bind-bill section and the
    // grey one in the record area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(height.dp)
            .background(colorResource(if (backgroundWhite) R.color.color_FFFFFF else R.color.color_F0F0F0)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "加载中...",
            color = colorResource(R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(14f).sp
        )
    }
}

@Composable
private fun EmptyRecords() {
    // Shown under the totals when loading is done and no records came back.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_F0F0F0))
            .padding(bottom = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(R.drawable.no_info),
            contentDescription = "暂无售后记录",
            modifier = Modifier
                .padding(top = 50.dp)
                .size(90.dp)
        )
    }
}

/**
 * Turns the callback-based modal into a suspend call that resumes with result.confirm, true for
 * the confirm button.
 */
private suspend fun showConfirmAwait(
    content: String,
    confirmText: String
): Boolean {
    return suspendCancellableCoroutine { continuation ->
        Uni.showModal(
            content = content,
            showCancel = true,
            cancelText = "取消",
            confirmText = confirmText
        ) { result: UniShowModalResult ->
            if (continuation.isActive) {
                // Resumes only while the waiting coroutine is still active, so a callback that
                // arrives after cancellation is ignored.
                continuation.resume(result.confirm)
            }
        }
    }
}

/**
 * Prefers a positive "id" and otherwise uses "customerId"; for example {"id":0, "customerId":"8"}
 * gives 8.
 */
private fun Map<String, Any?>.customerId(): Long {
    return this["id"].asLong().takeIf { it > 0L } ?: this["customerId"].asLong()
}

private fun currentUserUinfo(): Map<String, Any?> {
    // The wx field is always an empty string; the other fields are trimmed from the user service's
    // current user.
    return mapOf(
        "wx" to "",
        "phone" to userService.user.phone.trim(),
        "portraitUrl" to userService.user.portraitUrl.trim(),
        "nickname" to userService.user.nickname.trim(),
        "userId" to userService.user.userId
    )
}

/**
 * Merges in increasing priority: the bound item, then the fetched data, then its nested bill, so
 * later keys overwrite earlier ones.
 */
private fun buildRemoteDetailsBill(
    bindItem: Map<String, Any?>,
    loadedBill: Map<String, Any?>
): Map<String, Any?> {
    val payloadBill = loadedBill["bill"].asMap().orEmpty()
    val merged = bindItem.toMutableMap().apply {
        putAll(loadedBill)
        putAll(payloadBill)
    }
    val payloadShop = loadedBill["shop"].asMap().orEmpty()
    val bindShop = bindItem["shop"].asMap().orEmpty()
    // Takes the first positive candidate; for example a merged storeId of 0 and a shop storeId of
    // 15 gives 15.
    val storeId = listOf(
        merged["storeId"].asLong(),
        payloadShop["storeId"].asLong(),
        bindShop["storeId"].asLong()
    ).firstOrNull { it > 0L } ?: 0L
    // Accepts either sbId or shopBillId, trying the merged values before the bound item's.
    val shopBillId = listOf(
        merged["sbId"].asLong(),
        merged["shopBillId"].asLong(),
        bindItem["sbId"].asLong(),
        bindItem["shopBillId"].asLong()
    ).firstOrNull { it > 0L } ?: 0L
    // Falls back to the merged "id" last; billId is always written back, even when it ends up as
    // 0.
    val billId = listOf(
        merged["billId"].asLong(),
        bindItem["billId"].asLong(),
        merged["id"].asLong()
    ).firstOrNull { it > 0L } ?: 0L
    // The first non-null image value among the keys is used, and it is written back under carImg.
    val carImg = merged["carImg"] ?: merged["carImage"] ?: bindItem["carImage"]
    val uinfo =
        merged["uinfo"].asMap() ?: payloadShop["uinfo"].asMap() ?: bindShop["uinfo"].asMap()
            ?: currentUserUinfo()
    // storeId and sbId are written only when positive, so a zero never overwrites what the merge
    // already holds.
    return merged.apply {
        put("billId", billId)
        if (storeId > 0L) {
            put("storeId", storeId)
        }
        if (shopBillId > 0L) {
            put("sbId", shopBillId)
        }
        carImg?.let { put("carImg", it) }
        put("saleStatus", merged["saleStatus"].asString(bindItem["saleStatus"].asString()).ifBlank { "库存" })
        put("uinfo", uinfo)
    }
}

private fun resolveRole(item: Map<String, Any?>, bookRole: String): String {
    // The book's role wins when it is not blank, then the item's own role, then a fixed default.
    return bookRole.trim().ifBlank { item["bookRole"].asString().trim() }.ifBlank { "成员" }
}

private fun Map<String, Any?>.soldItemsText(): String {
    // Non-string, non-number entries turn into blank strings and are dropped; for example ["tyre",
    // 12, null] gives "tyre、12".
    return this["items"].asValueList()
        .map { it.asString().trim() }
        .filter { it.isNotBlank() }
        .joinToString("、")
}

/**
 * Uses the absolute difference, so swapped times still give a duration; minutes are dropped.
 */
private fun Map<String, Any?>.durationText(): String {
    val inTime = this["inTime"].asString().trim()
    val outTime = this["outTime"].asString().trim()
    if (inTime.isBlank() || outTime.isBlank()) {
        return ""
    }
    val inMillis = parseDateTime(inTime)
    val outMillis = parseDateTime(outTime)
    // An unparseable time on either side gives an empty string, and the header then shows no
    // duration.
    if (inMillis <= 0L || outMillis <= 0L) {
        return ""
    }
    val diff = kotlin.math.abs(outMillis - inMillis)
    // Whole days and the hours left over; for example a gap of 50.5 hours gives 2 days and 2
    // hours, and exactly 72 hours gives only the day part.
    val days = diff / 86_400_000L
    val hours = (diff / 3_600_000L) % 24L
    // A gap under one hour would build an empty string, so an explicit zero-hour text is returned
    // instead.
    if (days == 0L && hours == 0L) {
        return "0小时"
    }
    return buildString {
        if (days > 0L) {
            append("${days}天")
        }
        if (hours > 0L) {
            append("${hours}小时")
        }
    }
}

private fun parseDateTime(value: String): Long {
    val text = value.trim()
    if (text.isBlank()) {
        return 0L
    }
    // T and slashes are replaced first, so ISO-style and slash-separated values can match the dash
    // patterns.
    val normalized = text.replace("T", " ").replace("/", "-")
    // Try each pattern in turn and take the first that yields a positive timestamp
    for (pattern in listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd")) {
        // Each format is new per attempt; parse errors fall back to 0, and the device's default
        // time zone is used.
        val millis = runCatching {
            SimpleDateFormat(pattern, Locale.CHINA).parse(normalized)?.time ?: 0L
        }.getOrDefault(0L)
        // A result at or before the epoch is treated as a failure, the same as an unparseable
        // value.
        if (millis > 0L) {
            return millis
        }
    }
    return 0L
}

private fun formatAmount(value: Double): String {
    // Delegates formatting to FormatUtil with a precision argument of 2.
    return FormatUtil.formatStatAmount(value, 2)
}

private fun Map<String, Any?>.toBill(): Bill {
    // Absent keys become empty strings, zeros or false; billId falls back to "id" and carSystem to
    // "carSeries".
    return Bill(
        billId = this["billId"].asLong(this["id"].asLong()),
        bookId = this["bookId"].asLong(),
        bookRole = this["bookRole"].asString(),
        billType = this["billType"].asString(),
        carId = this["carId"].asString(),
        carBrand = this["carBrand"].asString(),
        carBrandId = this["carBrandId"].asString(),
        carSystem = this["carSystem"].asString(this["carSeries"].asString()),
        carSeriesId = this["carSeriesId"].asString(),
        carType = this["carType"].asString(),
        carInfoType = this["carInfoType"].asString(),
        carColor = this["carColor"].asString(),
        carGearbox = this["carGearbox"].asString(),
        carMotor = this["carMotor"].asString(),
        truckType = this["truckType"].asString(),
        horsepower = this["horsepower"].asString(),
        truckActuator = this["truckActuator"].asString(),
        truckSeating = this["truckSeating"].asString(),
        trailerType = this["trailerType"].asString(),
        suspendType = this["suspendType"].asString(),
        axlesNumber = this["axlesNumber"].asString(),
        truckMeasure = this["truckMeasure"].asString(),
        vehicleMileage = this["vehicleMileage"].asString(),
        firstLicenceDate = this["firstLicenceDate"].asString(),
        getCarDate = this["getCarDate"].asString(),
        getcarPerson = this["getcarPerson"].asString(),
        getCarChannel = this["getCarChannel"].asString(),
        customerSource = this["customerSource"].asString(),
        carLocation = this["carLocation"].asString(),
        licenseNumber = this["licenseNumber"].asString(),
        carVIN = this["carVIN"].asString(),
        carNum = this["carNum"].asString(),
        carStatus = this["carStatus"].asString(),
        stockDays = this["stockDays"].asInt(),
        carStatusDays = this["carStatusDays"].asString(),
        carImage = this["carImage"].toImageList(),
        carVideo = this["carVideo"].asString(),
        allCost = this["allCost"].toMoneyInfo(),
        allSale = this["allSale"].toMoneyInfo(),
        allYeji = this["allYeji"].toMoneyInfo(),
        yingli = this["yingli"].toMoneyInfo(),
        chengben = this["chengben"].toMoneyInfo(),
        lirun = this["lirun"].toMoneyInfo(),
        yeji = this["yeji"].toMoneyInfo(),
        ticheng = this["ticheng"].toMoneyInfo(),
        externalBiddingPrice = this["externalBiddingPrice"].asString(),
        priceType = this["priceType"].asString(),
        floorPrice = this["floorPrice"].asString(),
        estPrice = this["estPrice"].asString(),
        assessPrice = this["assessPrice"].asString(),
        soldMoney = this["soldMoney"].toMoneyInfo(),
        saleStatus = this["saleStatus"].asString(),
        saleDate = this["saleDate"].asString(),
        assessDate = this["assessDate"].asString(),
        assessPerson = this["assessPerson"].asString(),
        profit = this["profit"].asString(),
        carport = this["carport"].asString(),
        churuStatus = this["churuStatus"].asInt(),
        hecheStatus = this["hecheStatus"].asBoolean()
    )
}

private fun Any?.toMoneyInfo(): MoneyInfo {
    // A map is read as {name, value}; any other value is used as both, so 12.5 gives name "12.5"
    // and value 12.5, and "abc" gives value 0.0.
    val source = this.asMap()
    return if (source != null) {
        MoneyInfo(
            name = source["name"].asString(),
            value = source["value"].asDouble()
        )
    } else {
        MoneyInfo(
            name = this.asString(),
            value = this.asDouble()
        )
    }
}

private fun Any?.toImageList(): ImageList {
    // A map, including JSON object text that asMap parses, is read as {list, first}.
    val source = this.asMap()
    if (source != null) {
        val list = source["list"].asRecordList().mapIndexed { index, item ->
            item.toImageItem(index)
        }
        // When "first" is blank, the first item's URL is used, or an empty string if the list is
        // empty.
        val first = source["first"].asString().ifBlank { list.firstOrNull()?.url.orEmpty() }
        return ImageList(list = list, first = first)
    }
    val text = this.asString().trim()
    // Plain text that does not look like JSON is taken as one image URL.
    if (text.isNotBlank() && !text.startsWith("[") && !text.startsWith("{")) {
        val items = listOf(ImageItem(url = text))
        return ImageList(list = items, first = text)
    }
    // Other values are read as a list whose entries are URL strings or maps; entries with no URL
    // are dropped, and indexes follow the kept entries.
    val urls = this.asValueList().mapNotNull { item ->
        item.asString().trim().takeIf { it.isNotBlank() } ?: item.asMap()?.imageUrl()
    }
    val items = urls.mapIndexed { index, url ->
        ImageItem(sortIndex = index, url = url)
    }
    return ImageList(list = items, first = items.firstOrNull()?.url.orEmpty())
}

private fun Map<String, Any?>.toImageItem(index: Int): ImageItem {
    return ImageItem(
        sortIndex = this["sortIndex"].asInt(index),
        type = this["type"].asInt(),
        url = imageUrl(),
        remarks = this["remarks"].asString()
    )
}

private fun Map<String, Any?>.imageUrl(): String {
    // Tries the keys in a fixed order and returns the first that is not blank, or an empty string
    // when none is set.
    return this["url"].asString()
        .ifBlank { this["src"].asString() }
        .ifBlank { this["path"].asString() }
        .ifBlank { this["image"].asString() }
        .ifBlank { this["img"].asString() }
}

private fun Map<String, Any?>.responseCode(): Int {
    // Reads "code", falls back to "status", and gives 0 when neither is numeric, which every
    // caller treats as failure.
    return this["code"].asInt(this["status"].asInt())
}

private fun Map<String, Any?>.responseMsg(defaultValue: String): String {
    // A missing or blank msg is replaced by the caller's default text.
    return this["msg"].asString(defaultValue).ifBlank { defaultValue }
}

/**
 * Keys become strings and nested JSON values become plain maps and lists; JSON text that fails to
 * parse gives null.
 */
internal fun Any?.asMap(): Map<String, Any?>? = when {
    this == null || this == JSONObject.NULL -> null
    this is Map<*, *> -> entries.associate { (key, value) -> "$key" to normalizeJsonValue(value) }
    this is JSONObject -> toMapValue()
    this is String -> runCatching { JSONObject(this).toMapValue() }.getOrNull()
    else -> null
}

/**
 * Elements that cannot become maps are dropped, and unparseable text or any other type gives an
 * empty list.
 */
private fun Any?.asRecordList(): List<Map<String, Any?>> = when {
    this == null || this == JSONObject.NULL -> emptyList()
    this is JSONArray -> toListValue().mapNotNull(Any?::asMap)
    this is List<*> -> mapNotNull(Any?::asMap)
    this is Array<*> -> mapNotNull(Any?::asMap)
    this is String -> runCatching { JSONArray(this).toListValue().mapNotNull(Any?::asMap) }.getOrDefault(emptyList())
    else -> emptyList()
}

/**
 * Like asRecordList, but keeps every element, with nested JSON values normalised.
 */
private fun Any?.asValueList(): List<Any?> = when {
    this == null || this == JSONObject.NULL -> emptyList()
    this is JSONArray -> toListValue()
    this is List<*> -> this
    this is Array<*> -> toList()
    this is String -> runCatching { JSONArray(this).toListValue() }.getOrDefault(emptyList())
    else -> emptyList()
}

/**
 * Only strings, numbers and booleans convert; a map or a list gives the default, not its toString
 * text.
 */
private fun Any?.asString(defaultValue: String = ""): String = when {
    this == null || this == JSONObject.NULL -> defaultValue
    this is String -> this
    this is Number -> toString()
    this is Boolean -> toString()
    else -> defaultValue
}

/**
 * Numbers are truncated, so 12.9 becomes 12, but the string "12.9" fails toLongOrNull and gives
 * the default.
 */
internal fun Any?.asLong(defaultValue: Long = 0L): Long = when {
    this == null || this == JSONObject.NULL -> defaultValue
    this is Number -> toLong()
    this is String -> trim().toLongOrNull() ?: defaultValue
    this is Boolean -> if (this) 1L else 0L
    else -> defaultValue
}

/**
 * Long values are narrowed with toInt, so numbers beyond the Int range wrap instead of failing.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int = when {
    this == null || this == JSONObject.NULL -> defaultValue
    this is Number -> toInt()
    this is String -> trim().toIntOrNull() ?: defaultValue
    this is Boolean -> if (this) 1 else 0
    else -> defaultValue
}

/**
 * A blank or non-numeric string gives the default; booleans map to 1.0 and 0.0.
 */
private fun Any?.asDouble(defaultValue: Double = 0.0): Double = when {
    this == null || this == JSONObject.NULL -> defaultValue
    this is Number -> toDouble()
    this is String -> trim().toDoubleOrNull() ?: defaultValue
    this is Boolean -> if (this) 1.0 else 0.0
    else -> defaultValue
}

/**
 * Numbers are true when non-zero; strings are trimmed and lowercased, then matched against the
 * listed true and false tokens, including the escaped ones.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean = when {
    this == null || this == JSONObject.NULL -> defaultValue
    this is Boolean -> this
    this is Number -> toInt() != 0
    this is String -> when (trim().lowercase()) {
        "1", "true", "yes", "on", "\u5df2\u5f00\u542f", "\u662f" -> true
        "0", "false", "no", "off", "\u672a\u5f00\u542f", "\u5426" -> false
        else -> defaultValue
    }
    else -> defaultValue
}

/**
 * opt returns the stored value without throwing, and each value is normalised, so nested objects
 * come out as maps.
 */
private fun JSONObject.toMapValue(): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        map.put(key, normalizeJsonValue(opt(key)))
    }
    return map
}

/**
 * Uses opt for each index, so the list keeps the array's length and order, with JSON nulls turned
 * into null.
 */
private fun JSONArray.toListValue(): List<Any?> = (0 until length()).map { index ->
    normalizeJsonValue(opt(index))
}

// Turns nested JSONObject/JSONArray values into plain maps and lists; JSONObject.NULL becomes null.
private fun normalizeJsonValue(value: Any?): Any? = when {
    value == null || value == JSONObject.NULL -> null
    value is JSONObject -> value.toMapValue()
    value is JSONArray -> value.toListValue()
    else -> value
}
