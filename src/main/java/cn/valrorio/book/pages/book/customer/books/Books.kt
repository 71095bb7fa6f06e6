/*
 * Shows a list of account books for the user to pick one, then either returns the choice to the
 * caller as a sticky event or sends a vehicle bill to the chosen book. Route parameters are parsed
 * once per params map into a route state, and a LaunchedEffect keyed on that state loads the books
 * and each book's owner phone. A tap goes through selectBook; in sell-car mode it runs a
 * permission check, an optional VIN duplicate check, a confirmation modal and then the submit
 * call. submittingState is shared by the check and submit coroutines and blocks a second run while
 * one is in progress.
 */
package cn.valrorio.book.pages.book.customer.books

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * Forwards every argument to CashbookCustomerBooksBooksPage and leaves its modifier at the
 * default.
 */
@Composable
fun Books(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onBackDelta: (Int) -> Unit = { onBack() },
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    CashbookCustomerBooksBooksPage(
        params = params,
        onBack = onBack,
        onBackDelta = onBackDelta,
        onNavigate = onNavigate,
    )
}

/**
 * Forwards the same way as Books, under a second name.
 */
@Composable
fun CustomerBooksBooksPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onBackDelta: (Int) -> Unit = { onBack() },
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    CashbookCustomerBooksBooksPage(
        params = params,
        onBack = onBack,
        onBackDelta = onBackDelta,
        onNavigate = onNavigate,
    )
}

@Composable
fun CashbookCustomerBooksBooksPage(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onBackDelta: (Int) -> Unit = { onBack() },
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    val logger = remember { Logger("CustomerBooksPage") }
    val service = remember { BillService.getInstance() }
    // Keyed on params, so the route state and the book-list load that depends on it are only
    // redone when a different params map arrives.
    val routeState = remember(params) { params.toCustomerBooksRouteState() }
    // rememberUpdatedState lets coroutines and modal callbacks that were created earlier still
    // call the newest onBack and onBackDelta lambdas after a recomposition.
    val currentOnBack = rememberUpdatedState(onBack)
    val currentOnBackDelta = rememberUpdatedState(onBackDelta)
    val booksState = remember { mutableStateOf<List<CustomerBookItem>>(emptyList()) }
    val loadingState = remember { mutableStateOf(true) }
    val submittingState = remember { mutableStateOf(false) }

    // If routeState changes, the running load is cancelled and a new one starts.
    LaunchedEffect(routeState) {
        loadingState.value = true
        val books = try {
            // Keeps only books with a positive id, a non-blank name and a type other than the
            // fixed excluded one. It then calls getBook once per kept book, one after another. A
            // null detail or owner gives an empty phone.
            getBookService().getBookList()
                .filter { book -> book.bookId > 0L && book.bookName.trim().isNotBlank() && book.bookType.trim() != "总览账本" }
                .map { book ->
                    val detail = getBookService().getBook(book.bookId)
                    CustomerBookItem(
                        bookId = book.bookId,
                        bookName = book.bookName.trim(),
                        ownerPhone = detail?.owner?.phone ?: "",
                    )
                }
        } catch (e: Throwable) {
            logger.error("[CustomerBooks] loadBooks error", e.message ?: "")
            // The error is logged first. Cancellation, from leaving the page or a route change, is
            // rethrown so that it shows no failure toast.
            if (e is CancellationException) throw e
            Uni.showFailToast("获取账本失败")
            emptyList()
        } finally {
            loadingState.value = false
        }
        // On failure the list is set to empty, so the empty placeholder appears rather than a
        // stale list.
        booksState.value = books
    }

    // The modal text depends on assess. Its cancel button means "contact admin": pressing it dials
    // the owner phone if one was loaded, and otherwise shows a toast.
    fun showPermissionDenied(book: CustomerBookItem) {
        val assess = routeState.assess == 1
        Uni.showModal(
            content = if (assess) {
                "您在此账本暂无新建评估车辆权限，无法发送车辆；如需发送请联系此账本管理员给您开通新建评估车辆权限。"
            } else {
                "您在此账本暂无上车权限，无法发送车辆；如需发送请联系此账本管理员给您开通上车权限。"
            },
            showCancel = true,
            cancelText = "联系管理员",
            confirmText = "确定",
            success = { result ->
                if (result.cancel) {
                    if (book.ownerPhone.isBlank()) {
                        Uni.showToast("暂无管理员电话")
                    } else {
                        Uni.makePhoneCall(book.ownerPhone)
                    }
                }
            },
        )
    }

    // Ignores the call while another check or submit is running.
    fun submitSellCar(book: CustomerBookItem) {
        if (submittingState.value) return
        scope.launch {
            submittingState.value = true
            Uni.showLoading("正在发送...")
            try {
                val result = withContext(Dispatchers.IO) {
                    // The customer fields are sent empty. Only the bill, the target book, assess
                    // and the VIN come from the route.
                    service.sellCarResult(
                        billId = routeState.sendBillId,
                        targetBookId = book.bookId,
                        assess = routeState.assess,
                        vin = routeState.vin,
                        customer = null,
                        customerName = "",
                        customerPhone = "",
                    )
                }
                Uni.hideLoading()
                if (result.success) {
                    // On success it notifies customer listeners, then reloads either the assess
                    // list or the yard stock of the target book, depending on assess.
                    EventUtil.fire(
                        "customer.updateCustomer",
                        mapOf(
                            "billId" to routeState.sendBillId,
                            "targetBookId" to book.bookId,
                            "assess" to routeState.assess,
                        ),
                    )
                    if (routeState.assess == 1) {
                        EventUtil.fire(
                            "assess.reload",
                            mapOf("bookId" to book.bookId),
                        )
                    } else {
                        EventUtil.fire(
                            "book.stock.reload",
                            mapOf("bookId" to book.bookId),
                        )
                    }
                    Uni.showSuccessToast("发送成功")
                    // Waits 1.1 s so the success toast shows before the page goes back. backDelta
                    // pages are popped; for example, with sendBillId 12 and no backDelta it pops
                    // 2.
                    delay(1100)
                    currentOnBackDelta.value(routeState.backDelta)
                } else {
                    Uni.showFailToast(result.message.ifBlank { "发送失败" })
                }
            } catch (e: Throwable) {
                logger.error("[CustomerBooks] send sell car error", e.message ?: "")
                // Loading is hidden on every failure, including cancellation, and this happens
                // before the rethrow.
                Uni.hideLoading()
                if (e is CancellationException) throw e
                Uni.showFailToast("网络异常，请稍后再试")
            } finally {
                // Clears the flag on success, failure and cancellation alike.
                submittingState.value = false
            }
        }
    }

    // A blank existingStatus gives the plain question. Otherwise the text names the status the VIN
    // is already in. Only the confirm button leads to submitting.
    fun showSendConfirmation(book: CustomerBookItem, existingStatus: String = "") {
        val exists = existingStatus.isNotBlank()
        Uni.showModal(
            content = if (exists) "该车架号已在${existingStatus}车辆里，确定继续发送吗？" else "确定发送到此账本吗？",
            showCancel = true,
            cancelText = "取消",
            confirmText = "确定",
            success = { result ->
                if (result.confirm) {
                    submitSellCar(book)
                }
            },
        )
    }

    // Checks first whether the current user may create assessments (assess = 1) or receive
    // vehicles into the yard of the chosen book.
    fun selectSellCarTarget(book: CustomerBookItem) {
        if (submittingState.value) return
        scope.launch {
            submittingState.value = true
            Uni.showLoading("校验中...")
            try {
                val hasPermission = withContext(Dispatchers.IO) {
                    if (routeState.assess == 1) {
                        service.canCreateAssess(book.bookId)
                    } else {
                        service.canReceiveInYard(book.bookId)
                    }
                }
                if (!hasPermission) {
                    Uni.hideLoading()
                    // Each branch clears the flag before opening a modal; otherwise the guard in
                    // submitSellCar would reject the later confirm.
                    submittingState.value = false
                    showPermissionDenied(book)
                    return@launch
                }
                // With no VIN there is nothing to check for duplicates, so the user goes straight
                // to confirmation.
                if (routeState.vin.isBlank()) {
                    Uni.hideLoading()
                    submittingState.value = false
                    showSendConfirmation(book)
                    return@launch
                }
                val duplicate = withContext(Dispatchers.IO) {
                    service.validateVinForSellCar(
                        billId = routeState.sendBillId,
                        bookId = book.bookId,
                        assess = routeState.assess,
                        vin = routeState.vin,
                    )
                }
                Uni.hideLoading()
                submittingState.value = false
                // A null result is treated as a failed check and stops the flow with no modal.
                if (duplicate == null) {
                    Uni.showFailToast("校验车辆状态失败")
                    return@launch
                }
                // A positive billId means the VIN already exists. A missing or blank status falls
                // back to "当前". For example, {"billId": "35", "status": " "} gives "当前", while
                // {"billId": 0} gives "" and the plain question.
                val existingStatus = if (duplicate["billId"].asLong() > 0L) {
                    duplicate["status"].asString("当前").trim().ifBlank { "当前" }
                } else {
                    ""
                }
                showSendConfirmation(book, existingStatus)
            } catch (e: Throwable) {
                logger.error("[CustomerBooks] validate sell car error", e.message ?: "")
                Uni.hideLoading()
                submittingState.value = false
                if (e is CancellationException) throw e
                Uni.showFailToast("网络异常，请稍后再试")
            }
        }
    }

    fun selectBook(book: CustomerBookItem) {
        // In sell-car mode a tap starts the check flow and never returns a result to the caller.
        if (routeState.sendingSellCar) {
            selectSellCarTarget(book)
            return
        }

        // The payload sends bookId twice, as both "id" and "bookId", next to a fixed type label.
        val payload = mapOf<String, Any?>(
            "type" to "账本",
            "id" to book.bookId,
            "bookId" to book.bookId,
            "bookName" to book.bookName,
        )

        // retainResult chooses which EventUtil sticky call is used, under the same callback id.
        if (routeState.retainResult) {
            EventUtil.fireStickyRetained(routeState.callbackId, payload)
        } else {
            EventUtil.fireSticky(routeState.callbackId, payload)
        }
        currentOnBack.value()
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The title follows showShop, which defaults to true when the parameter is absent or not
        // recognized.
        NavBar(
            title = if (routeState.showShop) "选择账本和店铺" else "选择账本",
            onBackClick = currentOnBack.value,
        )

        // Loading is checked first, so an empty list only shows the empty placeholder once loading
        // has finished.
        when {
            loadingState.value -> {
                CustomerBooksLoading(modifier = Modifier.weight(1f))
            }
            booksState.value.isEmpty() -> {
                CustomerBooksEmpty(modifier = Modifier.weight(1f))
            }
            else -> {
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .background(colorResource(R.color.color_F0F0F0)),
                ) {
                    // Rows are keyed by bookId. Keys must be unique, and LazyColumn throws if two
                    // entries share one.
                    items(
                        items = booksState.value,
                        key = { item -> item.bookId },
                    ) { book ->
                        CustomerBookRow(
                            item = book,
                            onClick = { selectBook(book) },
                        )
                    }
                    // Adds 20 dp of blank space after the last row.
                    item {
                        Spacer(modifier = Modifier.height(20.dp))
                    }
                }
            }
        }
    }
}

// 账本列表行。
@Composable
internal fun CustomerBookRow(
    item: CustomerBookItem,
    onClick: () -> Unit,
) {
    // A fixed-height, full-width clickable row. The name takes weight 1f and is cut to one line
    // with an ellipsis, which keeps the icon at the right edge. Font size goes through the display
    // service's scaling.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(53.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = item.bookName,
            modifier = Modifier
                .weight(1f)
                .padding(start = 15.dp, end = 10.dp),
            color = colorResource(R.color.color_333333),
            fontSize = getDisplayService().getFontSize(15f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Icon(
            symbol = "\ueac3",
            iconSize = 13f,
            iconColor = colorResource(R.color.color_A9A9A9),
            modifier = Modifier.padding(end = 15.dp),
        )
    }
    // The divider sits outside the Row, so it is not part of the clickable area.
    Divider(
        thickness = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC),
    )
}

// 加载中占位。
@Composable
private fun CustomerBooksLoading(modifier: Modifier = Modifier) {
    // Fills the weighted space with a centered spinner on the page background.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            color = colorResource(R.color.color_C40000),
            strokeWidth = 2.dp,
        )
    }
}

// 空数据占位。
@Composable
private fun CustomerBooksEmpty(modifier: Modifier = Modifier) {
    // Fills the same space as the loading view with a centered "暂无账本" text.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "暂无账本",
            color = colorResource(R.color.color_A9A9A9),
            fontSize = getDisplayService().getFontSize(14f).sp,
        )
    }
}

// 运行时解析支持的账本路由参数。
private fun Map<String, Any>.toCustomerBooksRouteState(): CustomerBooksRouteState {
    // "event" wins over "callbackId", and if both are blank "customer-books" is used. For example,
    // {"event": " ", "callbackId": "pick"} gives "pick".
    val callbackId = get("event").asString().trim().ifBlank {
        get("callbackId").asString().trim().ifBlank { "customer-books" }
    }
    // sendBillId is parsed first because the default backDelta depends on it. assess is clamped,
    // so 5 becomes 1 and -1 becomes 0. backDelta is at least 1, so "0" becomes 1. sourceBookId
    // falls back to the book service's current book id.
    val sendBillId = get("sendBillId").asLong()
    return CustomerBooksRouteState(
        showShop = get("showShop").asBoolean(true),
        callbackId = callbackId,
        sendBillId = sendBillId,
        sourceBookId = get("bookId").asLong(getBookService().getBookId()),
        vin = get("vin").asString().trim(),
        assess = get("assess").asInt().coerceIn(0, 1),
        backDelta = get("backDelta").asInt(if (sendBillId > 0L) 2 else 1).coerceAtLeast(1),
        retainResult = get("retainResult").asBoolean(),
    )
}

// 将值转换为字符串，支持默认值
private fun Any?.asString(defaultValue: String = ""): String {
    // Strings are returned untrimmed, so callers trim them. Any other non-null value uses
    // toString.
    return when (this) {
        is String -> this
        null -> defaultValue
        else -> this.toString()
    }
}

// 将值转换为布尔值，支持多种字符串格式
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    // A number is true when its integer part is non-zero, so 0.5 is false. An unrecognized string
    // such as "maybe" gives the default.
    return when (this) {
        is Boolean -> this
        is Number -> this.toInt() != 0
        is String -> when (this.trim().lowercase(Locale.ROOT)) {
            "1", "true", "yes", "on" -> true
            "0", "false", "no", "off" -> false
            else -> defaultValue
        }

        else -> defaultValue
    }
}

// 将值转换为长整数，支持默认值
private fun Any?.asLong(defaultValue: Long = 0L): Long {
    // A decimal string falls back to a Double and is truncated, so "12.9" gives 12. Unparsable
    // text such as "abc" gives the default, and true gives 1.
    return when (this) {
        is Number -> this.toLong()
        is String -> this.trim().toLongOrNull() ?: this.trim().toDoubleOrNull()?.toLong()
        ?: defaultValue

        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

// 将值转换为整数，支持默认值
private fun Any?.asInt(defaultValue: Int = 0): Int {
    // Parses the same way as asLong but to Int, so "2.0" gives 2 and false gives 0.
    return when (this) {
        is Number -> this.toInt()
        is String -> this.trim().toIntOrNull() ?: this.trim().toDoubleOrNull()?.toInt()
        ?: defaultValue

        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}
