/*
 * Builds the "send to" screen for one car bill: route parameters are normalized into a
 * ShareRouteState, then the caller's books and stores are loaded off the main thread and listed
 * under optional exit and assessment actions. The page composable owns the MutableState holders
 * for the exit flag, bill, book and both lists, and passes them into top-level handlers that read
 * and write them from coroutines launched in its composition scope. Tapping a store toggles
 * real-time sync or posts the bill to that store. Tapping a book checks the VIN and then copies
 * the bill. The assessment action goes through two confirmation modals before posting. The
 * coercion helpers at the end turn Map, JSONObject, JSONArray or JSON-string values from routes
 * and responses into typed fields with defaults.
 */
package cn.valrorio.book.pages.book.car.share.share

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.valrorio.core.utils.Logger
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.delay
import cn.valrorio.book.services.billRefreshService
import cn.valrorio.common.utils.UniShowModalResult
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import cn.valrorio.book.pages.book.car.share.share.ShareStoreItem
import cn.valrorio.common.services.displayService
import coil.compose.AsyncImage
import cn.valrorio.book.services.serviceRegistry
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.models.Book
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.bookService
import org.json.JSONArray
import org.json.JSONObject

/**
 * A lazy-list item that pads the end of a list by 50dp plus the system navigation bar inset, so
 * the last row can scroll clear of it.
 */
val shareSpacer: @Composable (LazyItemScope.() -> Unit) = {
    Spacer(
        modifier = Modifier
            .height(50.dp)
            .navigationBarsPadding()
    )
}

private const val ROUTE_CREATE_CAR = "pages/book/car/create/create"
// ---------------------------------------------------------------------------
// 分享页面
// ---------------------------------------------------------------------------

@Composable
fun Share(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Both public entry points forward their arguments unchanged to the page builder, so all
    // behaviour lives there.
    PagesTemplateCashbookCarShareShareSharePageBuilder(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

// API endpoints
private const val API_SHARE_STORE_BILL = "stores/share/book/bill?"
private const val API_SHARE_BOOK_BILL = "bill/share/staff?"
private const val API_MODIFY_SYNC_STATUS = "stores/modify/syncStatus"
private const val API_SYNC_STATUS = "stores/get/syncStatus2"
private const val API_EXIT_BILL = "bill/exit?"
private const val API_REIN_BILL = "bill/rein?"
private const val API_TO_ASSESS = "bill/toAssess?"
private const val API_CHECK_VIN = "bill/check/vin/v2"

/**
 * The catch blocks below log through this tag with only the exception message, not the stack
 * trace.
 */
private val shareLogger = Logger("SharePage")

@Composable
fun BookCarShareShareSharePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    PagesTemplateCashbookCarShareShareSharePageBuilder(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}


// Share page: keeps the route state and page data in remembered state, loads
// books and stores in the background, and draws the nav bar and the lazy list.
@Composable
fun PagesTemplateCashbookCarShareShareSharePageBuilder(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Recomputed only when params changes by equality; every other remembered holder is keyed on
    // routeState, so a new route resets them all.
    val routeState = remember(params) { params.toShareRouteState() }
    // Kept as State so coroutines started earlier still call the newest back and navigate lambdas
    // without restarting the effect.
    val latestOnBack = rememberUpdatedState(onBack)
    val latestOnNavigate = rememberUpdatedState(onNavigate)
    // Coroutines launched by the handlers below run in this scope and are cancelled when the page
    // leaves composition.
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val isExit = remember(routeState) { mutableStateOf(routeState.isExit) }
    val bill = remember(routeState) { mutableStateOf(routeState.bill) }
    val book = remember(routeState) { mutableStateOf(routeState.book) }
    // Both lists start empty and are filled only by the LaunchedEffect below, so the store and
    // book sections stay hidden until loading succeeds.
    val bookList = remember(routeState) { mutableStateOf(emptyList<ShareBookItem>()) }
    val storesList = remember(routeState) { mutableStateOf(emptyList<ShareStoreItem>()) }
    val colorF0F0F0 = colorResource(R.color.color_F0F0F0)
    val colorFFFFFF = colorResource(R.color.color_FFFFFF)
    val color111111 = colorResource(R.color.color_111111)
    val color333333 = colorResource(R.color.color_333333)
    val color606060 = colorResource(R.color.color_606060)
    val colorA9A9A9 = colorResource(R.color.color_A9A9A9)
    val colorDCDCDC = colorResource(R.color.color_DCDCDC)
    val color8B8B8B = colorResource(R.color.color_8B8B8B)

    // Runs once per routeState. An invalid route shows a fail toast and goes back without loading
    // anything.
    LaunchedEffect(routeState) {
        if (!routeState.valid) {
            Uni.showFailToast("页面参数错误")
            latestOnBack.value()
            return@LaunchedEffect
        }
        // Returns to the top so a new route does not keep the old scroll position.
        listState.scrollToItem(0)
        // Re-seeds the holders from the route, since handlers may have changed them since they
        // were remembered.
        isExit.value = routeState.isExit
        bill.value = routeState.bill
        book.value = routeState.book
        try {
            // Books and then stores are fetched one after the other on the IO dispatcher, so an
            // exception from the book loader also skips the store load and leaves both lists as
            // they were.
            val fetchedBooks = withContext(Dispatchers.IO) { NextBooksLoader(routeState)() }
            val nextStores = withContext(Dispatchers.IO) { NextStoresLoader()() }
            // Both lists are published before the sync check so rows show at once; every store
            // carries sync as loaded until the next assignment.
            bookList.value = fetchedBooks
            storesList.value = nextStores
            // The sync lookup needs the loaded stores, so it has to follow the store load.
            val checkedIds = withContext(Dispatchers.IO) { SyncIdsLoader(routeState, nextStores)() }
            // Replaces the list with sync set from membership in checkedIds. For example, stores 7
            // and 9 with checkedIds {9} give store 9 sync=true and store 7 sync=false.
            storesList.value = nextStores.map { it.copy(sync = checkedIds.contains(it.storeId)) }
        } catch (e: Exception) {
            // Any failure in the three loads lands here. Lists already published stay on screen.
            shareLogger.error("[SharePage] loadData error", e.message)
        }
    }

    // Keyed on emptiness, so the effect restarts when the store list switches between empty and
    // non-empty; it only scrolls in the non-empty case.
    LaunchedEffect(storesList.value.isNotEmpty()) {
        if (storesList.value.isNotEmpty()) {
            listState.scrollToItem(0)
        }
    }

    // The nav bar sits on top and the list takes the remaining height through weight(1f).
    Column(modifier = Modifier.fillMaxSize().background(colorF0F0F0)) {
        NavBar(title = "发送至", onBackClick = latestOnBack.value)
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f).background(colorF0F0F0),
            state = listState,
        ) {
            // The builder reads each state's value while building the list, so writes to these
            // holders rebuild the affected items.
            shareListItems(
                isExit, bill, colorFFFFFF, color111111, color8B8B8B, colorDCDCDC, book, scope,
                latestOnBack, storesList, color606060, color333333, bookList, colorA9A9A9, latestOnNavigate,
            )
        }
    }
}


/**
 * The exit and assessment actions when the page was opened for them, then the stores the car can
 * be sent to, then the books it can be copied into.
 */
private fun LazyListScope.shareListItems(
    isExit: MutableState<Boolean>,
    bill: MutableState<ShareBill>,
    panelBackground: Color,
    primaryText: Color,
    arrowColor: Color,
    dividerColor: Color,
    book: MutableState<ShareBookItem>,
    scope: CoroutineScope,
    latestOnBack: State<() -> Unit>,
    storesList: MutableState<List<ShareStoreItem>>,
    secondaryText: Color,
    contentText: Color,
    bookList: MutableState<List<ShareBookItem>>,
    weakText: Color,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
) {
    // The exit and assess rows appear only when the route asked for them. toShareRouteState forces
    // this on for non-assessment bills that have a registry context.
    if (readFlag(isExit)) {
        item(key = "exit") {
            // The label depends on exitStatus: 0 gives "退库车辆" (take out of stock) and any other
            // value gives "还原车辆" (restore).
            ShareActionItem(R.drawable.exit_icon, if (readBill(bill).exitStatus == 0) "退库车辆" else "还原车辆", panelBackground, primaryText, arrowColor, dividerColor) {
                onExit(scope, bill, book, latestOnBack)
            }
        }
        item(key = "assess") {
            ShareActionItem(R.drawable.add_assess, "评估车辆", panelBackground, primaryText, arrowColor, dividerColor) {
                // pageBuilderOnAssess checks permission, asks twice and then posts the bill to
                // assessment.
                pageBuilderOnAssess(scope, book, bill, latestOnBack)
            }
        }
    }
    // LazyColumn needs keys that are unique across the whole list, so storeId must not repeat in
    // storesList. The prefixes keep store and book keys from clashing.
    if (readStoreItems(storesList).isNotEmpty()) {
        item(key = "stores-title") { ShareSectionTitle("店铺", secondaryText) }
        items(readStoreItems(storesList), key = { "store-${it.storeId}" }) { item ->
            ShareStoreRow(
                item, panelBackground, primaryText, contentText, secondaryText, dividerColor, arrowColor,
                onSyncClick = { onSyncStore(scope, book, storesList, item) },
                onClick = { onStoreClick(bill, scope, latestOnBack, item) },
            )
        }
    }
    if (readBookItems(bookList).isNotEmpty()) {
        item(key = "books-title") { ShareSectionTitle("账本", secondaryText) }
        // bookId must be unique within bookList for the same key reason as the stores.
        items(readBookItems(bookList), key = { "book-${it.bookId}" }) { item ->
            ShareBookRow(item, panelBackground, primaryText, weakText, dividerColor, arrowColor) {
                // Permission check, then the VIN check, then a confirmation before the copy.
                onBookClick(scope, bill, latestOnNavigate, latestOnBack, item)
            }
        }
    }
}

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBill(state: MutableState<ShareBill>): ShareBill = state.value

// ==================== 顶层函数（缩进=0，供 Composable 调用）====================

private fun readStoreItems(state: MutableState<List<ShareStoreItem>>): List<ShareStoreItem> = state.value

/**
 * Gates both sending and sync toggling. Adding is allowed when carAdd is "是" (yes) or the role is
 * administrator or manager; for example carAdd "否" with role "成员" is refused.
 */
private fun canAddStore(item: ShareStoreItem): Boolean =
    item.carAdd == "是" || item.storeRole == "管理员" || item.storeRole == "管理者"

/**
 * Trims the number first. A blank phone only shows a "no contact phone" toast, and a dialer
 * failure becomes a fail toast instead of propagating.
 */
private fun callPhone(phone: String) {
    val target = phone.trim()
    if (target.isEmpty()) return Uni.showToast("暂无联系电话")
    runCatching { Uni.makePhoneCall(target) }.onFailure {
        Uni.showFailToast("拨打失败")
    }
}

/**
 * Confirming dials the store owner's phone. If the owner phone is blank, callPhone just shows its
 * toast.
 */
private fun showStorePermissionDialog(item: ShareStoreItem) {
    Uni.showModal(
        content = "您暂无权限添加车辆到此店铺，请联系【${item.storeName}】店铺创建人开通您在此店铺的添加车辆权限。",
        showCancel = true,
        cancelText = "取消",
        confirmText = "联系店铺创建人",
        success = { res -> if (res.confirm) callPhone(item.owner.phone) }
    )
}

private fun readBookItem(state: MutableState<ShareBookItem>): ShareBookItem = state.value

private fun readBookItems(state: MutableState<List<ShareBookItem>>): List<ShareBookItem> = state.value

/**
 * Same flow as the store dialog, but it dials the book owner's phone.
 */
private fun showBookPermissionDialog(item: ShareBookItem) {
    Uni.showModal(
        content = "您在此账本内没有上车权限，不能复制车辆到此账本内。",
        showCancel = true,
        cancelText = "取消",
        confirmText = "联系创建人",
        success = { res -> if (res.confirm) callPhone(item.owner.phone) }
    )
}

/**
 * Tells listeners which tab to show: index 3 when the bill is sold ("已售"), otherwise 2. For
 * example, "库存" gives 2.
 */
internal fun emitUpdateBillStatus(state: MutableState<ShareBill>) {
    val index = if (readBill(state).saleStatus == "已售") 3 else 2
    EventUtil.fire("book.tabIndex", mapOf("index" to index))
}

/**
 * Fires "exit.reload" tagged with source "share" so listeners can reload their exit lists.
 */
internal fun emitExitReload() {
    EventUtil.fire("exit.reload", mapOf("source" to "share"))
}

// ==================== onStoreClick 拆分（顶层函数）====================

internal suspend fun submitStore(
    billState: MutableState<ShareBill>,
    onStoreClickRef: State<() -> Unit>,
    item: ShareStoreItem
) {
    // Read once before the request. The user id and the bill values are taken at call time, not
    // when the modal was shown.
    val uid = userService.user.userId
    // Every path hides this loading: right after the response, or in the catch block.
    Uni.showLoading("正在同步...")
    try {
        // Posts one bill id in a list to the chosen store on the IO dispatcher. A blank saleStatus
        // is sent as "库存" (in stock).
        val res = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                url = "stores/share/book/bill?",
                data = mapOf(
                    "userId" to uid,
                    "list" to listOf(readBill(billState).billId),
                    "saleStatus" to (readBill(billState).saleStatus.takeIf { it.isNotBlank() } ?: "库存"),
                    "storeId" to item.storeId,
                )
            )
        }
        // Hidden before any toast or modal so they are not covered by the loading overlay.
        Uni.hideLoading()
        // responseCode reads "code" first and falls back to "status".
        if (res.responseCode() == 200) {
            // A non-empty "data" list means the car is already in this store
            if (res["data"].asShareList().isEmpty()) {
                Uni.showSuccessToast("同步成功")
                // Waits a second so the success toast is visible before the page is closed.
                kotlinx.coroutines.delay(1000)
                // onStoreClick passes the page's back callback here, so a successful sync leaves
                // the page.
                onStoreClickRef.value()
            } else {
                Uni.showModal(content = "此车已在“${item.storeName}”店铺了，不能重复添加。", showCancel = false, confirmText = "确定")
            }
        } else {
            // The server message is shown when present and non-blank; otherwise the message is
            // "同步失败" (sync failed).
            Uni.showModal(content = res.responseMsg("同步失败"), showCancel = false, confirmText = "确定")
        }
    } catch (e: Exception) {
        // Network or parse errors end in a generic retry toast. The page stays open.
        shareLogger.error("[SharePage] submitStore error", e.message)
        Uni.hideLoading()
        Uni.showFailToast("网络异常，请稍后再试")
    }
}

// ==================== 主业务：点击关联店铺 ====================

private fun onStoreClick(
    billState: MutableState<ShareBill>,
    scope: kotlinx.coroutines.CoroutineScope,
    onStoreClickRef: State<() -> Unit>,
    item: ShareStoreItem
) {
    // Refused stores get the contact-owner dialog instead of a confirmation.
    if (!canAddStore(item)) {
        showStorePermissionDialog(item)
        return
    }
    // The online listing price is stored as text. Empty, non-numeric or zero text parses to 0.0
    // and blocks the send. For example, "" and "abc" are refused and "12.5" passes.
    if (asShareDouble(readBill(billState).externalBiddingPrice) == 0.0) {
        Uni.showToast("请填写线上店铺标价")
        return
    }
    // The modal callback is not a suspend function, so the submit runs in a new coroutine in the
    // page scope.
    Uni.showModal(
        content = "确定将车辆同步到\"${item.storeName}\"吗？",
        showCancel = true, cancelText = "取消", confirmText = "确定",
        success = { res -> if (res.confirm) scope.launch { submitStore(billState, onStoreClickRef, item) } }
    )
}


/**
 * switch=0 asks to turn sync off when the store is currently synced, and 1 asks to turn it on.
 * item.sync is the value the row showed when it was tapped.
 */
private suspend fun syncStoreRequest(item: ShareStoreItem, book: MutableState<ShareBookItem>): Any? {
    val params = mutableMapOf<String, Any>("storeId" to item.storeId, "bookId" to book.value.bookId)
    params["switch"] = if (item.sync) 0 else 1
    return httpManager.post("book/sync/write", params)
}

/**
 * Loading is shown before the coroutine starts; the success, error and exception paths each hide
 * it.
 */
internal fun onSyncStore(scope: CoroutineScope, book: MutableState<ShareBookItem>, stores: MutableState<List<ShareStoreItem>>, item: ShareStoreItem) {
    if (!canAddStore(item)) { showStorePermissionDialog(item); return }
    Uni.showLoading("请稍后")
    scope.launch {
        try {
            // A response that is not a Map throws ClassCastException, which the catch below turns
            // into the network toast.
            val resp = withContext(Dispatchers.IO) { syncStoreRequest(item, book) } as Map<String, *>
            Uni.hideLoading()
            if (resp.responseCode() == 200) {
                // Flips only the matching store, working on the list's current value so other rows
                // keep their state.
                stores.value = stores.value.map { if (it.storeId == item.storeId) it.copy(sync = !it.sync) else it }
                // item.sync still holds the pre-tap value, so true means sync was just turned off
                // and shows "已关闭同步" (sync closed).
                Uni.showToast(if (item.sync) "已关闭同步" else "已开启同步")
            } else {
                Uni.showFailToast(resp.responseMsg("操作失败"))
            }
        } catch (e: Exception) {
            shareLogger.error("[SharePage] onSyncStore error", e.message)
            Uni.hideLoading()
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

/**
 * Returns true to go on copying and false when the user chooses to open the existing car. A blank
 * VIN, a response with no match, or any exception all return true.
 */
private suspend fun checkVin(state: MutableState<ShareBill>, navigate: State<(String, Map<String, *>) -> Unit>, bookId: Long): Boolean {
    // The VIN is trimmed, so whitespace-only counts as empty and skips the request.
    val vin = readBill(state).carVIN.trim()
    if (vin.isEmpty()) return true
    Uni.showLoading("请稍后")
    try {
        val resp = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>("bill/check/vin/v2", mapOf<String, Any>(
                "bookId" to bookId,
                "billId" to readBill(state).billId,
                "carVIN" to vin
            ))
        }
        Uni.hideLoading()
        // A missing or non-map "data" becomes an empty map, which yields billId 0 and lets the
        // copy continue.
        val data = resp["data"].asShareMap() ?: emptyMap()
        val billId = data["billId"].asShareLong()
        // A positive billId means another car in this book already has the VIN.
        if (billId <= 0) return true
        // The coroutine suspends until the modal callback resumes it. Cancel first resumes with
        // false and then navigates to the car edit page with the matching bill id, this book id
        // and isAssess=true when the status is "评估" (assessment).
        val status = data["status"].asShareString()
        // Confirm keeps entering this car; cancel opens the car that already has this VIN.
        return suspendCoroutine { c ->
            Uni.showModal(null, "该车架号已在${status}车辆里，确定继续录入吗？", false, true, "去查看", "继续复制") { res ->
                if (res.confirm) c.resume(true)
                else { c.resume(false); navigate.value("pages/book/car/create/create", mapOf("title" to "修改车辆", "bill" to mapOf("billId" to billId, "bookId" to bookId), "isAssess" to (status == "评估"))) }
            }
        }
    } catch (e: Exception) {
        // Failures before the modal hide the loading and fall through to true, so a failed check
        // does not block the copy.
        shareLogger.error("[SharePage] checkVin error", e.message)
        Uni.hideLoading()
    }
    return true
}


/**
 * Copies the bill into targetBookId for the current user. Success shows a toast, waits a second
 * and calls back once; a non-200 response shows the server message in a modal.
 */
internal suspend fun submitBook(
    billState: MutableState<ShareBill>,
    onBackState: State<() -> Unit>,
    targetBookId: Long
) {
    // Each exit path hides this loading before showing any toast or modal.
    Uni.showLoading(title = "正在复制车辆")
    try {
        // The user id and bill id are read at submit time, after the confirmation modal has
        // closed.
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "bill/share/staff?", mapOf(
                    "bookId" to targetBookId,
                    "billId" to billState.value.billId,
                    "userId" to userService.user.userId
                )
            )
        }

        Uni.hideLoading()

        if (response.responseCode() == 200) {
            Uni.showSuccessToast("复制成功")
            delay(1000)
            // A single back step returns from the share page after a successful copy.
            onBackState.value()
        } else {
            // Falls back to "复制失败" (copy failed) when "msg" is missing or blank.
            val msg = response.responseMsg("复制失败")
            Uni.showModal(content = msg, showCancel = false, confirmText = "确定")
        }
    } catch (e: Exception) {
        // Exceptions keep the page open and show a generic network toast.
        shareLogger.error("[SharePage] submitBook error", e.message)
        Uni.hideLoading()
        Uni.showFailToast("网络异常，请稍后再试")
    }
}

/**
 * 点击账本：
 * 1. 非管理员且非车辆创建者 → 弹出权限提示，不可选
 * 2. 否则校验车架号，未通过则结束
 * 3. 校验通过 → 确认后复制到该账本
 */
private fun onBookClick(
    scope: CoroutineScope,
    billState: MutableState<ShareBill>,
    onNavigateState: State<(String, Map<String, Any?>) -> Unit>,
    onBackState: State<() -> Unit>,
    item: ShareBookItem,
) {
    // The whole flow runs in one coroutine because checkVin suspends while its modal is open.
    scope.launch {
        // ✅ 非管理员且非车辆创建者 → 直接弹权限提示
        if (item.bookRole != "管理员" && !item.carCreate) {
            // Non-administrators without carCreate only get the contact-owner dialog. No request
            // is made.
            showBookPermissionDialog(item)
            return@launch
        }

        // ✅ 校验车架号
        val passed = checkVin(billState, onNavigateState, item.bookId)
        // false means the user chose to view the existing car, and checkVin has already navigated
        // there.
        if (!passed) return@launch

        // ✅ 车架号校验通过 → 确认后再执行复制
        Uni.showModal(
            content = "确定复制到【${item.bookName}】吗？",
            showCancel = true,
            cancelText = "取消",
            confirmText = "确定",
            success = { modalResult ->
                if (modalResult.confirm) {
                    // The modal callback is not suspending, so the copy is launched separately in
                    // the same page scope.
                    scope.launch {
                        submitBook(
                            billState = billState,
                            onBackState = onBackState,
                            targetBookId = item.bookId
                        )
                    }
                }
            }
        )
    }
}


// Sends the exit ("bill/exit?") or re-entry ("bill/rein?") request in a new coroutine.
private fun pageBuilderOnExitDoSubmit(
    scope: CoroutineScope,
    exitBill: Boolean,
    bill: MutableState<ShareBill>,
    book: MutableState<ShareBookItem>,
    latestOnBack: State<() -> Unit>,
) {
    scope.launch {
        val path = if (exitBill) "bill/exit?" else "bill/rein?"
        submitExit(scope, bill, book, latestOnBack, path, exitBill)
    }
}

/**
 * Single-confirmation variant: submits only when the modal was confirmed, and does nothing on
 * cancel.
 */
internal fun pageBuilderOnExitConfirmed(
    scope: CoroutineScope,
    exitBill: Boolean,
    bill: MutableState<ShareBill>,
    book: MutableState<ShareBookItem>,
    latestOnBack: State<() -> Unit>,
    result: UniShowModalResult,
) {
    if (result.confirm) {
        pageBuilderOnExitDoSubmit(scope, exitBill, bill, book, latestOnBack)
    }
}

// After the first confirmation, asks a second time with the given content before submitting.
internal fun pageBuilderOnExitFirstConfirmed(
    secondContent: String,
    scope: CoroutineScope,
    exitBill: Boolean,
    bill: MutableState<ShareBill>,
    book: MutableState<ShareBookItem>,
    latestOnBack: State<() -> Unit>,
    firstResult: UniShowModalResult,
) {
    // Cancelling the first modal ends the flow without a second prompt.
    if (!firstResult.confirm) return
    Uni.showModal(
        content = secondContent,
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定"
    ) { secondResult ->
        if (secondResult.confirm) {
            // Only a second confirmation reaches the submit. Cancel at either step sends nothing.
            pageBuilderOnExitDoSubmit(scope, exitBill, bill, book, latestOnBack)
        }
    }
}

/**
 * 提交评估车辆：调用 bill/toAssess。
 */
internal suspend fun pageBuilderSubmitAssess(
    bill: MutableState<ShareBill>,
    book: MutableState<ShareBookItem>,
    latestOnBack: State<() -> Unit>,
) {
    // Shown before the try, so both the response path and the catch block hide it.
    Uni.showLoading("正在发送")
    try {
        // The user, bill and book ids are read from current state at submit time.
        val requestData = mapOf(
            "userId" to userService.user.userId,
            "billId" to bill.value.billId,
            "bookId" to book.value.bookId
        )
        // Posted on the IO dispatcher; the result is expected to be a string-keyed map.
        val responseMap: Map<String, Any?> = withContext(Dispatchers.IO) {
            httpManager.post("bill/toAssess?", requestData)
        }
        Uni.hideLoading()
        // A non-200 code shows the server message, or "发送失败" (send failed), and skips the events
        // and cache removal.
        if (responseMap.responseCode() != 200) {
            Uni.showFailToast(responseMap.responseMsg("发送失败"))
            return
        }
        Uni.showSuccessToast("发送成功")
        // Fired before the caches are cleared, using the bill's current saleStatus to pick the
        // tab.
        emitUpdateBillStatus(bill)
        // 从库存和已售缓存中移除该账单
        billRefreshService.delBillStock(bill.value.billId)
        // The bill is removed from both the stock and the sold caches, since once it is sent to
        // assessment it should not stay in either list.
        billRefreshService.delBillSold(bill.value.billId)
        // Gives the success toast a second on screen before leaving.
        delay(1000)
        // Calls the back callback twice in a row; each call is a separate back action for the
        // host.
        repeat(2) { latestOnBack.value.invoke() }
    } catch (e: Exception) {
        // Errors keep the page open with a generic network toast.
        shareLogger.error("[SharePage] submitAssess error", e.message)
        Uni.hideLoading()
        Uni.showFailToast("网络异常，请稍后再试")
    }
}

/**
 * 点击"评估车辆"：无权限则弹框告知；有权限则二次确认后发送。
 */
internal fun pageBuilderOnAssess(scope: CoroutineScope, book: MutableState<ShareBookItem>, bill: MutableState<ShareBill>, latestOnBack: State<() -> Unit>) {
    // The permission check runs on the IO dispatcher inside the page scope before any modal is
    // shown.
    scope.launch {
        // A false result shows an information modal and stops. Only a true result leads to the two
        // confirmations.
        val hasAuth = withContext(Dispatchers.IO) {
            ShareAssessAuthCheck(book)
        }
        if (!hasAuth) {
            Uni.showModal(
                content = "您暂无权限发送到评估车辆，请联系账本管理员开通权限",
                showCancel = false,
                confirmText = "确定"
            )
            return@launch
        }
        // Two nested confirmations; the second one tells the user where assessment cars can be
        // found.
        Uni.showModal(
            content = "确定发送到评估车辆里吗？",
            showCancel = true,
            cancelText = "取消",
            confirmText = "确定"
        ) { confirmResult ->
            if (!confirmResult.confirm) return@showModal
            Uni.showModal(
                content = "评估车辆统一在账本首页右上角“更多”→“评估车辆”里，确定发送吗？",
                showCancel = true,
                cancelText = "取消",
                confirmText = "确定"
            ) { confirmResult2 ->
                if (!confirmResult2.confirm) return@showModal
                // Both confirmations are required. The submit runs in a new coroutine because the
                // modal callback is not suspending.
                scope.launch {
                    pageBuilderSubmitAssess(bill, book, latestOnBack)
                }
            }
        }
    }
}

/**
 * A 30dp header row with the text indented 15dp. Its font size is scaled through the display
 * service.
 */
@Composable
private fun ShareSectionTitle(
    text: String,
    secondaryText: Color
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp)
            .padding(start = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 14 base size passes through getFontSize, so the user's display scaling applies.
        Text(
            text = text,
            color = secondaryText,
            fontSize = getDisplayService().getFontSize(14f).sp
        )
    }
}

/**
 * A 55dp tappable row with an icon, a one-line label, a trailing arrow glyph and a half-dp
 * divider. The whole column is the tap target.
 */
@Composable
private fun ShareActionItem(
    iconRes: Int,
    text: String,
    panelBackground: Color,
    primaryText: Color,
    arrowColor: Color,
    dividerColor: Color,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(panelBackground)
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // weight(1f) lets the content row take the height left after the divider.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(vertical = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(iconRes),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 15.dp)
                        .size(28.dp)
                )
                // Long labels end in an ellipsis on one line, so the row height stays fixed.
                Text(
                    text = text,
                    modifier = Modifier.padding(start = 10.dp),
                    color = primaryText,
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            // The arrow is a glyph from the shared Icon component, drawn in arrowColor with 15dp
            // end padding.
            Icon(
                symbol = "\uEAC3",
                iconSize = 14f,
                iconColor = arrowColor,
                modifier = Modifier.padding(end = 15.dp)
            )
        }
        HorizontalDivider(
            thickness = 0.5.dp,
            color = dividerColor
        )
    }
}

/**
 * Draws one row of the store list: the store picture, its name and role icon, the sync
 * toggle, the send action and a divider beneath it.
 */
@Composable
private fun ShareStoreRow(
    item: ShareStoreItem,
    panelBackground: Color,
    primaryText: Color,
    contentText: Color,
    secondaryText: Color,
    dividerColor: Color,
    arrowColor: Color,
    onSyncClick: () -> Unit,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The whole row sends the car. The sync column below has its own clickable, so taps on it
        // toggle sync instead.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(55.dp)
                .background(panelBackground)
                .clickable(onClick = onClick)
                .padding(horizontal = 0.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A blank portrait loads the local empty drawable. The same drawable covers
                // placeholder, error and fallback, so the slot never stays blank.
                AsyncImage(
                    model = if (item.storePortrait.isBlank()) R.drawable.empty else item.storePortrait,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 15.dp)
                        .size(width = 39.dp, height = 39.dp)
                        .clip(RoundedCornerShape(5.dp))
                        .border(0.5f.dp, dividerColor, RoundedCornerShape(5.dp))
                        .background(dividerColor),
                    placeholder = painterResource(R.drawable.empty),
                    error = painterResource(R.drawable.empty),
                    fallback = painterResource(R.drawable.empty),
                    contentScale = ContentScale.Crop
                )
                Column(
                    modifier = Modifier
                        .padding(start = 10.dp)
                        .weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = item.storeName,
                        color = primaryText,
                        fontSize = displayService.getFontSize(15f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // The badge comes from storeRole: administrator, manager or any other role.
                    Image(
                        painter = painterResource(shopRoleIconRes(item)),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(top = 2.dp)
                            .size(width = 54.dp, height = 12.dp),
                        contentScale = ContentScale.Fit
                    )
                }
            }
            Row(
                modifier = Modifier.padding(start = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A separate tap target for the sync toggle and its caption.
                Column(
                    modifier = Modifier.clickable(onClick = onSyncClick),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // toggle2 is drawn when sync is on and toggle1 when it is off. After a
                    // successful toggle, onSyncStore flips item.sync in the list.
                    Image(
                        painter = painterResource(if (item.sync) R.drawable.toggle2 else R.drawable.toggle1),
                        contentDescription = null,
                        modifier = Modifier.size(width = 38.dp, height = 23.dp)
                    )
                    Text(
                        text = "新上车辆实时同步",
                        modifier = Modifier.padding(top = 5.dp),
                        color = secondaryText,
                        fontSize = displayService.getFontSize(10f).sp,
                        maxLines = 1
                    )
                }
                Row(
                    modifier = Modifier.padding(start = 15.dp, end = 15.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The "发送" (send) label and its arrow are decoration only; the tap is handled
                    // by the row's clickable.
                    Text(
                        text = "发送",
                        modifier = Modifier.padding(end = 5.dp),
                        color = contentText,
                        fontSize = displayService.getFontSize(12f).sp
                    )
                    Icon("\uEAC3", iconSize = 14f, iconColor = arrowColor)
                }
            }
        }
        // The divider sits below the 55dp row, outside its clickable and background.
        HorizontalDivider(thickness = 0.5f.dp, color = dividerColor)
    }
}

/**
 * Only the phone is kept, and callPhone uses it to reach a store or book owner.
 */
data class ShareOwner(
    val phone: String = ""
)

/**
 * billId 0 marks a missing bill; the route is valid only with a positive id. saleStatus defaults
 * to "库存" (in stock) and exitStatus 0 selects the take-out-of-stock label.
 */
data class ShareBill(
    val billId: Long = 0L,
    val saleStatus: String = "库存",
    val exitStatus: Int = 0,
    val carVIN: String = "",
    val externalBiddingPrice: String = "",
    val closed: Boolean = false
)

/**
 * bookRole and carCreate decide whether copying into this book is allowed; bookId must be positive
 * for a valid route.
 */
data class ShareBookItem(
    val bookId: Long = 0L,
    val bookName: String = "",
    val bookRole: String = "成员",
    val roleName: String = "成员",
    val managerRole: Boolean = false,
    val carCreate: Boolean = false,
    val createAssess: Boolean = false,
    val owner: ShareOwner = ShareOwner()
)

/**
 * The defaults give valid=false, so a route that fails to parse makes the page show an error and
 * go back.
 */
internal data class ShareRouteState(
    val valid: Boolean = false,
    val isExit: Boolean = false,
    val bill: ShareBill = ShareBill(),
    val book: ShareBookItem = ShareBookItem()
)


/**
 * Returns the ids of stores that already sync with this book. An empty set comes back when the
 * user id or bookId is not positive, when there are no stores, on a non-200 code or on any
 * exception. The stores list is only checked for emptiness.
 */
internal suspend fun loadSyncStoreIds(bookId: Long, stores: List<ShareStoreItem>): Set<Long> {
    val ownerId = userService.user.userId
    if (ownerId <= 0L || bookId <= 0L || stores.isEmpty()) return emptySet()
    return try {
        val response = httpManager.post<Map<String, Any?>>(
            "stores/get/syncStatus2",
            mapOf(
                "userId" to ownerId,
                "bookId" to bookId,
                "syncType" to "账本"
            )
        )
        if (response.responseCode() != 200) return emptySet()
        // Each element may be a map holding storeId or a bare id. Non-positive ids are dropped.
        // For example, [{"storeId":9}, "12", {"x":1}] gives {9, 12}.
        response["data"].asShareList().mapNotNull { item -> item.asShareMap()?.get("storeId").asShareLong(item.asShareLong()).takeIf { it > 0 } }.toSet()
    } catch (e: Exception) {
        shareLogger.error("[SharePage] loadSyncStatus error", e.message)
        emptySet()
    }
}

/**
 * Builds the route state from the raw params. When the registry has a context for the billId, its
 * bill and route params take priority over the raw ones.
 */
private fun Map<String, Any?>.toShareRouteState(): ShareRouteState {
    val routeData = unwrapShareRouteParams()
    // The "bill" entry may be a model object, a map or a JSON string; anything else gives default
    // fields.
    val billIdContainer = routeData["bill"].toShareBill()
    // A top-level "billId" wins over the id inside "bill". For example, {"billId":"42"} gives 42
    // even with no bill map.
    val billId = routeData["billId"].asShareLong(billIdContainer.billId)
    val context = serviceRegistry.getBillService(billId)
    return if (context != null) {
        // The context bill is converted with billId as the fallback id. If it still has no
        // positive id, the route's bill with that id is used instead.
        val bill = context.bill.toShareBill(billId).let { converted ->
            if (converted.billId > 0L) converted else billIdContainer.copy(billId = billId)
        }
        // Context params are unwrapped the same way as the route params.
        val contextData = context.routeParams.unwrapShareRouteParams()
        // The book comes from the context "book" or else the route "book". If it has no positive
        // id, it is looked up by bookId taken from the context, then the route, then
        // bookService.bookId; failing that, the route book is used as is.
        val book = (contextData["book"] ?: routeData["book"]).toShareBookItem().let { item ->
            val bookId = contextData["bookId"].asShareLong(routeData["bookId"].asShareLong(bookService.bookId))
            if (item.bookId > 0L) item else bookService.getBook(bookId)?.toShareBookItem() ?: routeData["book"].toShareBookItem()
        }
        // The bill counts as an assessment when either the registry bill says so or the context
        // params flag it.
        val isAssess = context.bill.isAssess || contextData["isAssess"].asShareBoolean(false)
        ShareRouteState(
            valid = bill.billId > 0L && book.bookId > 0L,
            // Only assessment bills honour the route's exit flag; others always open as exit.
            isExit = if (isAssess) routeData["isExit"].asShareBoolean(false) else true,
            bill = bill,
            book = book
        )
    } else {
        // Without a context, the book comes from the route, else a lookup by the route bookId or
        // bookService.bookId, else the unresolved route item.
        val book = routeData["book"].toShareBookItem().let { item ->
            val bookId = routeData["bookId"].asShareLong(bookService.bookId)
            if (item.bookId > 0L) item else bookService.getBook(bookId)?.toShareBookItem() ?: item
        }
        // Here an id inside the bill map wins over the top-level billId. The top-level id is used
        // only when the map has none.
        val bill = if (billIdContainer.billId > 0L) billIdContainer else billIdContainer.copy(billId = billId)
        ShareRouteState(
            valid = bill.billId > 0L && book.bookId > 0L,
            isExit = routeData["isExit"].asShareBoolean(false),
            bill = bill,
            book = book
        )
    }
}

/**
 * Unwraps one level only: the first of "param", "params" or "data" that coerces to a map,
 * including JSON strings, is used; otherwise the map itself.
 */
private fun Map<String, Any?>.unwrapShareRouteParams(): Map<String, Any?> {
    return this["param"].asShareMap()
        ?: this["params"].asShareMap()
        ?: this["data"].asShareMap()
        ?: this
}

/**
 * ShareBill values pass through unchanged and ignore defaultBillId. Bill and BillDetail are copied
 * with a non-positive id replaced by the default and a blank saleStatus replaced by "库存".
 */
private fun Any?.toShareBill(defaultBillId: Long = 0L): ShareBill {
    return when (val value = this) {
        is ShareBill -> value
        is Bill -> ShareBill(
            billId = value.billId.takeIf { it > 0L } ?: defaultBillId,
            saleStatus = value.saleStatus.ifBlank { "库存" },
            exitStatus = value.exitStatus,
            carVIN = value.carVIN,
            externalBiddingPrice = value.externalBiddingPrice,
            closed = value.closed
        )

        is BillDetail -> ShareBill(
            billId = value.billId.takeIf { it > 0L } ?: defaultBillId,
            saleStatus = value.saleStatus.ifBlank { "库存" },
            exitStatus = value.exitStatus,
            carVIN = value.carVIN,
            externalBiddingPrice = value.externalBiddingPrice,
            closed = value.closed
        )

        else -> {
            // Anything that is not a map or JSON object string becomes an empty map, so every
            // field takes its default and billId takes defaultBillId.
            val map = value.asShareMap().orEmpty()
            ShareBill(
                billId = map["billId"].asShareLong(defaultBillId),
                saleStatus = map["saleStatus"].asShareString("库存").ifBlank { "库存" },
                exitStatus = asShareInt(map["exitStatus"], 0),
                carVIN = map["carVIN"].asShareString(),
                externalBiddingPrice = map["externalBiddingPrice"].asShareString(),
                closed = map["closed"].asShareBoolean(false)
            )
        }
    }
}

/**
 * ShareBookItem values pass through and Book models are converted. Anything else is read as a map
 * whose missing roles become empty strings, not the data class default.
 */
private fun Any?.toShareBookItem(): ShareBookItem {
    return when (val value = this) {
        is ShareBookItem -> value
        is Book -> value.toShareBookItem()
        else -> {
            // A non-map value gives bookId 0, which makes the route invalid unless a lookup fills
            // the book in.
            val map = value.asShareMap().orEmpty()
            ShareBookItem(
                bookId = map["bookId"].asShareLong(0L),
                bookName = map["bookName"].asShareString(),
                bookRole = map["bookRole"].asShareString(),
                roleName = map["roleName"].asShareString(),
                managerRole = map["managerRole"].asShareBoolean(false),
                carCreate = map["carCreate"].asShareBoolean(false),
                createAssess = map["createAssess"].asShareBoolean(false),
                owner = map["owner"].toShareOwner()
            )
        }
    }
}

/**
 * createAssess is always false here. A null owner gives an empty phone.
 */
internal fun Book.toShareBookItem(): ShareBookItem {
    return ShareBookItem(
        bookId = bookId,
        bookName = bookName,
        bookRole = bookRole,
        roleName = roleName,
        managerRole = managerRole,
        carCreate = carCreate,
        createAssess = false,
        owner = ShareOwner(phone = owner?.phone.orEmpty())
    )
}

/**
 * storeId is widened to Long for the lazy-list keys and the sync lookup. sync starts false until
 * the load effect marks the synced stores.
 */
internal fun Shop.toShareStoreItem(): ShareStoreItem {
    return ShareStoreItem(
        storeId = storeId.toLong(),
        storeName = storeName,
        storePortrait = storePortrait,
        carAdd = carAdd,
        storeRole = storeRole,
        owner = ShareOwner(phone = owner.phone),
        sync = false
    )
}

/**
 * A non-map owner gives an empty phone; a present phone is trimmed.
 */
private fun Any?.toShareOwner(): ShareOwner {
    val map = asShareMap().orEmpty()
    return ShareOwner(phone = map["phone"].asShareString().trim())
}

/**
 * Partners are split by managerRole into manager and partner icons. Unknown roles, including the
 * empty role from map parsing, get the member icon.
 */
internal fun bookRoleIconRes(item: ShareBookItem): Int {
    return when {
        item.bookRole == "管理员" -> R.drawable.book_root
        item.bookRole == "合伙人" && item.managerRole -> R.drawable.book_manager
        item.bookRole == "合伙人" && !item.managerRole -> R.drawable.book_partner
        item.bookRole == "核心员工" -> R.drawable.book_core
        else -> R.drawable.book_member
    }
}

/**
 * Only the administrator and manager roles get their own badges; every other role shows the member
 * badge.
 */
private fun shopRoleIconRes(item: ShareStoreItem): Int {
    return when (item.storeRole) {
        "管理员" -> R.drawable.shop_root
        "管理者" -> R.drawable.shop_manager
        else -> R.drawable.shop_member
    }
}

/**
 * "code" wins when it coerces to a number, otherwise "status", otherwise 0. For example,
 * {"status":"200"} gives 200 and {"code":"x","status":200} also gives 200.
 */
private fun Map<String, Any?>.responseCode(): Int {
    return asShareInt(this["code"], asShareInt(this["status"], 0))
}

/**
 * A missing, blank or non-scalar "msg" gives defaultValue; numbers and booleans are shown as their
 * text.
 */
internal fun Map<String, Any?>.responseMsg(defaultValue: String): String {
    return this["msg"].asShareString(defaultValue).ifBlank { defaultValue }
}

/**
 * Maps are copied with stringified keys in their original order, JSONObjects are converted deeply,
 * and strings are parsed as a JSON object. A blank string, a failed parse or any other type gives
 * null.
 */
private fun Any?.asShareMap(): Map<String, Any?>? {
    if (this == null || this == JSONObject.NULL) return null
    return when (this) {
        is Map<*, *> -> linkedMapOf<String, Any?>().also { result ->
            forEach { (key, value) -> result[key.toString()] = value }
        }

        is JSONObject -> toShareMap()
        is String -> trim()
            .takeIf { it.isNotEmpty() }
            ?.let { runCatching { JSONObject(it).toShareMap() }.getOrNull() }

        else -> null
    }
}

/**
 * A single map or JSONObject becomes a one-element list. Lists are returned as they are. JSON
 * array strings are parsed, and a failed parse gives an empty list.
 */
private fun Any?.asShareList(): List<Any?> {
    if (this == null || this == JSONObject.NULL) return emptyList()
    return when (this) {
        is List<*> -> this
        is JSONArray -> toShareList()
        is String -> trim()
            .takeIf { it.isNotEmpty() }
            ?.let { runCatching { JSONArray(it).toShareList() }.getOrDefault(emptyList()) }
            ?: emptyList()

        is Map<*, *>, is JSONObject -> listOf(this)
        else -> emptyList()
    }
}

/**
 * Values are normalized recursively, so nested objects and arrays become Kotlin maps and lists and
 * JSON nulls become null.
 */
private fun JSONObject.toShareMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        result[key] = opt(key).normalizeShareJsonValue()
    }
    return result
}

/**
 * opt returns JSONObject.NULL for JSON nulls, which normalization turns into null.
 */
private fun JSONArray.toShareList(): List<Any?> {
    return (0 until length()).map { index -> opt(index).normalizeShareJsonValue() }
}

/**
 * Scalars are kept as they are. Only JSON containers and JSON null are converted.
 */
private fun Any?.normalizeShareJsonValue(): Any? {
    return when (this) {
        null, JSONObject.NULL -> null
        is JSONObject -> toShareMap()
        is JSONArray -> toShareList()
        else -> this
    }
}

/**
 * Numbers and booleans are stringified, so 12 gives "12" and 1.0 gives "1.0". Maps, lists and
 * JSONObject.NULL give defaultValue.
 */
private fun Any?.asShareString(defaultValue: String = ""): String {
    return when (val value = this) {
        null -> defaultValue
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * Numbers truncate, so 12.9 gives 12. Strings are trimmed and must be whole numbers, so "12.5"
 * gives defaultValue. true gives 1.
 */
private fun Any?.asShareLong(defaultValue: Long = 0L): Long {
    return when (val value = this) {
        null -> defaultValue
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

// Helpers that coerce loosely typed JSON values.

private fun asShareInt(value: Any?, default: Int): Int {
    // Same rules as asShareLong, but for Int. A Long outside the Int range keeps only its low 32
    // bits through toInt.
    return when (value) {
        null, JSONObject.NULL -> default
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull() ?: default
        is Boolean -> if (value) 1 else 0
        else -> default
    }
}

private fun asShareDouble(value: Any?, default: Double = 0.0): Double {
    // Used by the price check before sending, where empty or unparsable text gives the default
    // 0.0.
    return when (value) {
        null, JSONObject.NULL -> default
        is Number -> value.toDouble()
        is String -> value.trim().toDoubleOrNull() ?: default
        is Boolean -> if (value) 1.0 else 0.0
        else -> default
    }
}

/**
 * Numbers are true only when they truncate to 1, so 2 gives false and 1.9 gives true.
 */
// The same reader in receiver form, as the page also calls it.
@JvmName("asShareBooleanOf")
private fun Any?.asShareBoolean(default: Boolean = false): Boolean = asShareBoolean(this, default)

/**
 * Strings are trimmed and lowercased before matching, so " YES" gives true, and unknown words such
 * as "maybe" give the default. The receiver form above calls this one; its JvmName keeps the two
 * from compiling to the same JVM signature.
 */
private fun asShareBoolean(value: Any?, default: Boolean = false): Boolean {
    return when (value) {
        null, JSONObject.NULL -> default
        is Boolean -> value
        is Number -> value.toInt() == 1
        is String -> when (value.trim().lowercase()) {
            "1", "true", "yes", "y", "是" -> true
            "0", "false", "no", "n", "否" -> false
            else -> default
        }
        else -> default
    }
}
