/*
 * Shows a list of the user's other books as targets for a daily bill, then sends the bill to the
 * chosen book. When `params` changes, the page reads the bill id and date range from the route
 * parameters. It then loads the book list off the main thread, leaving out the current book.
 * Tapping a row refreshes that book's permissions. The user then sees either a no-permission
 * dialog or a confirm dialog, and confirming runs the send on the IO dispatcher. After a
 * successful send the page goes back one second later. Page state lives in remembered
 * `MutableState` holders that the page passes to top-level helper functions. The `sending` flag
 * keeps a second send from starting while one is running.
 */
package cn.valrorio.book.pages.book.daily.books

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.services.DailySendBillResult
import cn.valrorio.book.services.bookDailyBillService
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * One logger shared by every helper in this file; each message also carries its own
 * "[DailyBooksPage]" prefix.
 */
private val dailyBooksLogger = Logger("DailyBooksPage")

/**
 * Route entry point that forwards `params` and `onBack` to the page composable.
 */
@Composable
fun BookDailyBooksBooksPage(params: Map<String, Any?> = emptyMap(), onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }) {
    CashbookDailyBooksBooksPage(params, onBack = onBack)
}

/**
 * 同步日常账单到其它账本-选择账本列表页
 */
@Composable
internal fun CashbookDailyBooksBooksPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) {
    // The scope is tied to this composition, so the load and send coroutines are cancelled when
    // the page leaves the screen.
    val scope = rememberCoroutineScope()
    // The send coroutine calls back one second after success, so it reads this holder to get the
    // newest `onBack` rather than the one captured when the coroutine started.
    val latestOnBack = rememberUpdatedState(onBack)
    val currentBookId = remember { mutableStateOf(0L) }
    val billPayload = remember { mutableStateOf(DailyBillPayload()) }
    val bookList = remember { mutableStateOf<List<DailyBookItem>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val sending = remember { mutableStateOf(false) }

    // Keyed on `params`, so both steps run again when the map changes. `readRouteParams` must run
    // first because `loadBooks` filters on the `currentBookId` it sets.
    LaunchedEffect(params) {
        readRouteParams(params, currentBookId, billPayload)
        loadBooks(scope, loading, currentBookId, bookList)
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        NavBar("选择账本", onBackClick = onBack)
        // Priority is spinner, then empty message, then list, so an empty list shows the empty
        // state only after loading has finished.
        if (loading.value) {
            DailyBooksLoadingState()
        } else if (bookList.value.isEmpty()) {
            DailyBooksEmptyState()
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(R.color.color_F0F0F0))
            ) {
                // Adding the index keeps keys unique even if two items share a bookId; for
                // example, two items with bookId 7 get keys "7_0" and "7_1".
                itemsIndexed(
                    items = bookList.value,
                    key = { index, item -> "${item.bookId}_$index" }
                ) { _, item ->
                    DailyBookRow(item = item) {
                        onBookClick(scope, sending, billPayload, latestOnBack, item)
                    }
                }
                item(key = "daily_books_bottom_space") {
                    Spacer(modifier = Modifier.height(40.dp))
                }
            }
        }
    }
}

/**
 * A non-empty nested "bill" value wins over top-level keys. For example, `bill` given as the JSON
 * text {"billId":12} yields billId 12 with empty dates. A non-empty `bill` that lacks "billId"
 * gives 0 and does not fall back to the top-level keys.
 */
private fun readRouteParams(
    params: Map<String, Any?>,
    currentBookId: MutableState<Long>,
    billPayload: MutableState<DailyBillPayload>
) {
    // Sets the current book id here so the list can exclude that book.
    currentBookId.value = bookService.getBookId()
    val bill = asRouteMap(params["bill"])
    billPayload.value = if (bill.isNotEmpty()) {
        DailyBillPayload(
            billId = asLong(bill["billId"]),
            startDate = asString(bill["startDate"]),
            endDate = asString(bill["endDate"])
        )
    } else {
        DailyBillPayload(
            billId = asLong(params["billId"]),
            startDate = asString(params["startDate"]),
            endDate = asString(params["endDate"])
        )
    }
}

private fun loadBooks(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    currentBookId: MutableState<Long>,
    bookList: MutableState<List<DailyBookItem>>
) {
    // Set before the launch so the spinner shows in the same frame, not after the coroutine
    // starts.
    loading.value = true
    scope.launch {
        try {
            val books = withContext(Dispatchers.Default) {
                fetchBooks(currentBookId)
            }
            bookList.value = books
        } catch (e: Exception) {
            // On failure the list is cleared, so the page shows the empty state instead of stale
            // rows.
            dailyBooksLogger.error("[DailyBooksPage] loadBooks error", e.message)
            bookList.value = emptyList()
        } finally {
            loading.value = false
        }
    }
}

@Composable
private fun DailyBooksLoadingState() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            color = colorResource(R.color.color_C40000),
            strokeWidth = 2.dp
        )
    }
}

@Composable
private fun DailyBooksEmptyState() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.Center
    ) {
        Text(
            "暂无可发送账本",
            color = colorResource(R.color.color_A9A9A9),
            fontSize = displayService.getFontSize(14f).sp
        )
    }
}

private fun onBookClick(
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    billPayload: MutableState<DailyBillPayload>,
    latestOnBack: State<() -> Unit>,
    item: DailyBookItem
) {
    // Ignores taps while a send is in progress.
    if (sending.value) return
    scope.launch {
        var currentItem = item
        Uni.showLoading()
        try {
            // If this lookup throws or returns null, the permission check below uses the fields
            // the row already had.
            val refreshed = withContext(Dispatchers.IO) {
                fetchLatestBook(item)
            }
            if (refreshed != null) {
                currentItem = item.merge(refreshed)
            }
            Uni.hideLoading()
        } catch (e: Exception) {
            Uni.hideLoading()
            dailyBooksLogger.error("[DailyBooksPage] refreshPermissions error", e.message)
        }

        // The send is allowed only for the "管理员" role or when `dailyCreate` is true; any other
        // role with `dailyCreate` false gets the no-permission dialog.
        if (currentItem.bookRole != "管理员" && !currentItem.dailyCreate) {
            showNoAuthDialog(currentItem)
            return@launch
        }
        showSendConfirm(scope, sending, billPayload, latestOnBack, currentItem)
    }
}

/**
 * The confirm button of this dialog tries to call the book owner's phone number carried on the
 * item.
 */
private fun showNoAuthDialog(item: DailyBookItem) {
    Uni.showModal(
        title = "提示",
        content = "您在此账本内没有日常账单记账权限，不能发送到此账本（如需记账请联系此账本创建人）。",
        showCancel = true,
        cancelText = "取消",
        confirmText = "联系创建人"
    ) { result: UniShowModalResult ->
        if (result.confirm) {
            makePhoneCall(item.ownerPhone)
        }
    }
}

private fun showSendConfirm(
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    billPayload: MutableState<DailyBillPayload>,
    latestOnBack: State<() -> Unit>,
    item: DailyBookItem
) {
    // Only a confirmed result leads to a send; cancelling does nothing.
    Uni.showModal(
        title = "提示",
        content = "确定发送至【${item.bookName}】账本吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定"
    ) { result: UniShowModalResult ->
        if (result.confirm) {
            submitSend(scope, sending, billPayload, latestOnBack, item)
        }
    }
}

private fun submitSend(
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    billPayload: MutableState<DailyBillPayload>,
    latestOnBack: State<() -> Unit>,
    item: DailyBookItem
) {
    // Checked again because this runs from a dialog callback, and a send may have started after
    // the dialog opened.
    if (sending.value) return
    val bill = billPayload.value
    // Rejects an unknown target or bill before any request; for example, billId 0 from missing
    // route params shows this toast and sends nothing.
    if (item.bookId <= 0L || bill.billId <= 0L) {
        Uni.showToast("账单参数异常，无法发送")
        return
    }
    // Set before the launch so a tap in the meantime is already blocked; the `finally` block
    // clears it on every exit path.
    sending.value = true
    scope.launch {
        Uni.showLoading("正在发送")
        try {
            val result = withContext(Dispatchers.IO) {
                sendBillResult(item, billPayload)
            }
            Uni.hideLoading()
            if (!result.success) {
                // Uses the service's message when it has one and a generic failure text when it is
                // blank.
                Uni.showFailToast(result.msg.ifBlank { "发送失败" })
                return@launch
            }
            Uni.showSuccessToast("发送成功")
            // Gives the success toast time to show before the page closes.
            delay(1000)
            latestOnBack.value()
        } catch (e: CancellationException) {
            Uni.hideLoading()
            throw e
        } catch (e: Exception) {
            dailyBooksLogger.error("[DailyBooksPage] submitSend error", e.message)
            Uni.hideLoading()
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            sending.value = false
        }
    }
}

private fun makePhoneCall(phoneNumber: String) {
    // Trimmed first, so a number made only of spaces counts as missing and shows the toast.
    val phone = phoneNumber.trim()
    if (phone.isBlank()) {
        Uni.showToast("未获取到创建人电话")
        return
    }
    // A failure inside the platform call becomes a failure toast instead of reaching the caller.
    runCatching {
        Uni.makePhoneCall(phone)
    }.onFailure {
        Uni.showFailToast("拨打失败")
    }
}

@Composable
private fun DailyBookRow(
    item: DailyBookItem,
    onClick: () -> Unit
) {
    // The whole 50dp row is the tap target, and the long book name is cut to one line with an
    // ellipsis.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .border(0.5.dp, colorResource(R.color.color_DCDCDC))
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            item.bookName,
            modifier = Modifier
                .weight(1f)
                .padding(start = 15.dp, end = 10.dp),
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(17f).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Icon(
            "\ueac3",
            14f,
            colorResource(R.color.color_000000),
            modifier = Modifier.padding(end = 15.dp)
        )
    }
}

// Books that can receive the bill, excluding the current one
private fun fetchBooks(currentBookId: MutableState<Long>): List<DailyBookItem> {
    // Also drops ids of 0 or below. For example, with current id 5, books with ids 0, 3 and 5
    // leave only 3. The current id is read when the list is fetched, on the Default dispatcher.
    return bookService.getBookList()
        .filter { book -> book.bookId > 0L && book.bookId != currentBookId.value }
        .map { book -> book.toDailyBookItem() }
}

private fun fetchLatestBook(item: DailyBookItem): Book? {
    // The caller treats a null result as "keep the cached row".
    return bookService.getBookInfo(item.bookId)
}

private suspend fun sendBillResult(item: DailyBookItem, billPayload: MutableState<DailyBillPayload>): DailySendBillResult {
    // Reads the payload at send time, so it sends whatever `readRouteParams` last stored.
    val bill = billPayload.value
    return bookDailyBillService.sendDailyBill(item.bookId, bill.billId, bill.startDate, bill.endDate)
}

/**
 * A missing owner gives an empty phone, which `makePhoneCall` later reports as not available.
 */
private fun Book.toDailyBookItem(): DailyBookItem {
    return DailyBookItem(
        bookId = bookId,
        bookName = bookName,
        bookRole = bookRole,
        dailyCreate = dailyCreate,
        ownerPhone = owner?.phone.orEmpty()
    )
}

/**
 * Snapshot of the book fields this page needs, for both the row display and the permission check.
 */
private data class DailyBookItem(
    val bookId: Long,
    val bookName: String,
    val bookRole: String,
    val dailyCreate: Boolean,
    val ownerPhone: String
)

/**
 * Fields from the refreshed book replace the row's fields, except a blank new phone. For example,
 * an old phone "123" with a new owner missing keeps "123".
 */
private fun DailyBookItem.merge(book: Book): DailyBookItem {
    return copy(
        bookId = book.bookId,
        bookName = book.bookName,
        bookRole = book.bookRole,
        dailyCreate = book.dailyCreate,
        ownerPhone = book.owner?.phone.orEmpty().ifBlank { ownerPhone }
    )
}

/**
 * Accepts a map as-is with an unchecked cast, a `JSONObject`, or JSON text. Text that cannot be
 * parsed, and any other type, give an empty map.
 */
private fun asRouteMap(value: Any?): Map<String, Any?> {
    @Suppress("UNCHECKED_CAST")
    return when (value) {
        is Map<*, *> -> value as Map<String, Any?>
        is JSONObject -> value.toMapValue()
        is String -> runCatching { JSONObject(value).toMapValue() }.getOrDefault(emptyMap())
        else -> emptyMap()
    }
}

/**
 * Null gives the default; other non-strings use `toString`, so 12 becomes "12".
 */
private fun asString(value: Any?, default: String = ""): String {
    return when (value) {
        is String -> value
        null -> default
        else -> value.toString()
    }
}

/**
 * For example, "12" gives 12, "abc" gives the default 0, 3.9 gives 3 because `toLong` drops the
 * fraction, and true gives 1.
 */
private fun asLong(value: Any?, default: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: default
        is Boolean -> if (value) 1L else 0L
        else -> default
    }
}

private fun JSONObject.toMapValue(): Map<String, Any?> {
    // A linked map keeps the order in which `keys()` returned the entries.
    val map = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        map[key] = when (val value = opt(key)) {
            // `JSONObject.NULL` becomes a real Kotlin null. Nested objects and arrays are
            // converted recursively, so the result holds no org.json types.
            JSONObject.NULL -> null
            is JSONObject -> value.toMapValue()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
    return map
}

private fun JSONArray.toListValue(): List<Any?> {
    // Array elements get the same conversion as object values, keeping index order.
    return List(length()) { index ->
        when (val value = opt(index)) {
            JSONObject.NULL -> null
            is JSONObject -> value.toMapValue()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
}
