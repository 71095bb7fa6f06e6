/*
 * Shows a book's accounts of one type and status and hands the tapped one back to whoever opened
 * the page. A launched effect copies the route params into remembered states, then fills the list
 * through loadItems; an update-item event reloads it the same way. selectItem records the choice,
 * emits a single payload under the callback id and calls the latest back callback. The balance
 * line appears only when the book's details are viewable. Its toggle flips local state only after
 * the server answers with code 200.
 */
package cn.valrorio.book.pages.book.common.paytype_selector

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.bookItemsService
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.asLong
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.math.BigDecimal

/**
 * 选择账户：账本的收/支账户（params.type、status），点一项即回传并返回。
 * 结果经 callbackId（或 event、returnEvent）发回（Uni.emit，无人监听时留待 consumeResult）：
 * PaytypeItem.toRouteMap() 加 index（params.index），以及 Uni 约定的 returnEvent 与 data {id, name}。
 * 可看账本详情时显示余额，余额显示可切换；右上角「编辑」打开账户编辑页，改动经 update-item 刷新列表。
 */
@Composable
fun BookCommonPaytypeSelectorPaytypeSelectorPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("PaytypeSelector") }
    val scope = rememberCoroutineScope()
    // Read through State so that coroutines and remembered handlers always call the newest lambdas
    // without restarting any effect.
    val latestOnBack = rememberUpdatedState(onBack)
    val latestOnNavigate = rememberUpdatedState(onNavigate)
    val book = remember { mutableStateOf(PaytypeBook()) }
    // The defaults match the fallbacks the route effect uses for missing or blank params.
    val type = remember { mutableStateOf("payType") }
    val status = remember { mutableStateOf("支出") }
    val items = remember { mutableStateOf<List<PaytypeItem>>(emptyList()) }
    val curItem = remember { mutableStateOf("") }
    // 0 means no id was passed, and isSelected then matches by name instead.
    val curItemId = remember { mutableStateOf(0L) }
    val showBalance = remember { mutableStateOf(false) }
    val callbackId = remember { mutableStateOf("") }
    // -1 when the route carries no usable index; it is still sent in the payload.
    val callbackIndex = remember { mutableStateOf(-1) }
    val openingAccountSettings = remember { mutableStateOf(false) }

    // Reruns for each new params map, overwriting every state before reloading the list.
    LaunchedEffect(params) {
        // The nested book map wins for bookId, and the flat bookId is read only when that map has
        // none. managerRole is set only by an exact true, while bookDetails stays true unless it
        // is exactly false.
        val routeBook = params["book"] as? Map<*, *>
        book.value = PaytypeBook(
            bookId = (routeBook?.get("bookId") ?: params["bookId"]).asLong(),
            bookRole = routeBook?.get("bookRole")?.toString().orEmpty(),
            managerRole = routeBook?.get("managerRole") == true,
            bookDetails = routeBook?.get("bookDetails") != false,
        )
        // A blank value falls back like a missing one, so an empty status still gives "支出".
        type.value = params["type"]?.toString()?.ifBlank { null } ?: "payType"
        status.value = params["status"]?.toString()?.ifBlank { null } ?: "支出"
        // The first non-null of the aliases wins; the same applies to the id and callback keys
        // below.
        curItem.value = (params["curItem"] ?: params["account"])?.toString().orEmpty()
        curItemId.value = (params["curItemId"] ?: params["accountId"]).asLong()
        callbackId.value = (params["callbackId"] ?: params["event"] ?: params["returnEvent"])?.toString().orEmpty()
        // "3" gives 3, while "abc" or a missing index gives -1.
        callbackIndex.value = params["index"]?.toString()?.toIntOrNull() ?: -1
        // loadItems catches its own failures, so the permission read below still runs after a
        // failed load.
        loadItems(logger, book, type, status, items)
        // Any exception, or any value other than exactly true, leaves the balance hidden.
        showBalance.value = runCatching { allowedPermissions(book)["showBalance"] == true }.getOrDefault(false)
    }
    // The edit page fires update-item after an account was added, changed, deleted or sorted.
    DisposableEffect(Unit) {
        // Keyed on Unit, so it subscribes once for the page's life and reloads with the current
        // book, type and status states.
        UpdateSubscriptionDisposable(EventUtil.on("update-item") {
            scope.launch { loadItems(logger, book, type, status, items) }
        })
    }

    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        NavBar(
            title = "选择${status.value}账户",
            rightText = "编辑",
            onBackClick = onBack,
            onRightClick = OpenAccountSettingsAction(scope, openingAccountSettings, logger, book, latestOnNavigate),
        )
        // Without detail access the balance toggle row is not drawn at all.
        if (book.value.bookDetails) {
            Row(
                modifier = Modifier.fillMaxWidth().height(44.dp).clickable {
                    scope.launch {
                        // A failed request gives null, and null.toString() is "null", so it falls
                        // into the failure toast.
                        val result = runCatching { toggleBalanceResponse(userService.runtimeUserId, book) }.getOrNull()
                        // Only the local flag flips; it is not re-read from the server afterwards.
                        if (result?.get("code").toString() == "200") showBalance.value = !showBalance.value
                        else Uni.showFailToast("设置失败")
                    }
                }.padding(horizontal = 15.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = if (showBalance.value) "隐藏余额" else "显示余额",
                    color = colorResource(R.color.color_A9A9A9),
                    fontSize = displayService.getFontSize(13f).sp,
                )
            }
        }
        // Read once so that the count, keys and row content all come from the same list in this
        // composition.
        val list = items.value
        val content = PaytypeListItemContent(list, scope, latestOnBack, curItemId, curItem, showBalance, book,
            callbackId, callbackIndex)
        LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f).background(colorResource(R.color.color_FFFFFF))) {
            // The lambda given builds keys such as "7_2" for id 7 at row 2, so repeated ids still
            // get distinct keys.
            items(count = list.size, key = PaytypeItemKey({ index, item -> "${item.id}_$index" }, list),
                contentType = PaytypeItemContentType(list)) { index -> with(content) { invoke(index) } }
        }
    }
}

/**
 * Draws one account row: the name in red bold when selected, an optional bank and card line under
 * it, and the balance text and colour as the caller prepared them.
 */
@Composable
internal fun PaytypeSelectorListItemRow(
    item: PaytypeItem,
    selected: Boolean,
    showRowBalance: Boolean,
    rowBalance: String,
    rowBalanceColor: Int,
    onSelect: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().height(55.dp).clickable(onClick = onSelect).padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = item.itemName,
                color = colorResource(if (selected) R.color.color_C40000 else R.color.color_000000),
                fontSize = displayService.getFontSize(15f).sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            )
            // The trim drops the joining space when one side is blank, so bank "" with card "1234"
            // shows "1234".
            if (item.bank.isNotBlank() || item.cardNum.isNotBlank()) {
                Text(
                    text = "${item.bank} ${item.cardNum}".trim(),
                    color = colorResource(R.color.color_A9A9A9),
                    fontSize = displayService.getFontSize(12f).sp,
                )
            }
        }
        if (showRowBalance) {
            Text(text = rowBalance, color = colorResource(rowBalanceColor), fontSize = displayService.getFontSize(14f).sp)
        }
    }
}

/**
 * Replaces the list only on success. On failure it logs the message and keeps the previous list,
 * so a failed reload never empties the page.
 */
private suspend fun loadItems(
    logger: Logger,
    book: MutableState<PaytypeBook>,
    type: MutableState<String>,
    status: MutableState<String>,
    items: MutableState<List<PaytypeItem>>,
) {
    try {
        items.value = bookItemsService.getItems(book.value.bookId, type.value, status.value, forceRefresh = true).map {
            PaytypeItem(it.id, it.displayName, it.sort, it.bank, it.cardNum, it.remarks, it.balance, true)
        }
    } catch (e: Exception) {
        logger.error("[PaytypeSelector] load items failed", e.message)
    }
}

/**
 * A positive id takes precedence over the name. With id 0 and curItem "现金", the row named 现金 is
 * the selected one.
 */
internal fun isSelected(curItemId: MutableState<Long>, curItem: MutableState<String>, item: PaytypeItem): Boolean =
    if (curItemId.value > 0L) item.id == curItemId.value else item.itemName == curItem.value

/**
 * Needs both the user's toggle and the book's detail access.
 */
internal fun canShowRowBalance(showBalance: MutableState<Boolean>, book: MutableState<PaytypeBook>): Boolean =
    showBalance.value && book.value.bookDetails

/**
 * Goes through Double.toString, so 12.50 gives "12.5" and 100.0 gives "100", never "1E+2".
 */
internal fun formatAmount(value: Double): String = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()

/**
 * Sets the current item before emitting, so the states hold the chosen row when the opener
 * receives the result.
 */
internal fun selectItem(
    scope: CoroutineScope,
    curItem: MutableState<String>,
    curItemId: MutableState<Long>,
    callbackId: MutableState<String>,
    callbackIndex: MutableState<Int>,
    latestOnBack: State<() -> Unit>,
    item: PaytypeItem,
) {
    curItem.value = item.itemName
    // In the emitted map, the added index, returnEvent and data entries override any same-named
    // keys from toRouteMap, because the right side of Map plus wins.
    curItemId.value = item.id
    // One payload for both kinds of opener: the item (and its row index) for a callbackId listener,
    // returnEvent and data for a Uni.on / consumeResult one.
    Uni.emit(callbackId.value, item.toRouteMap() + mapOf("index" to callbackIndex.value,
        "returnEvent" to callbackId.value, "data" to mapOf("id" to item.id, "name" to item.itemName)))
    // Leaves the page right after emitting, through the latest back callback.
    latestOnBack.value()
}

/**
 * Opens the account edit page with the book's id, role and manager flag and the type payType; the
 * list refreshes when that page fires update-item.
 */
internal fun openAccountSettings(
    scope: CoroutineScope,
    openingAccountSettings: MutableState<Boolean>,
    logger: Logger,
    book: MutableState<PaytypeBook>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
) {
    latestOnNavigate.value("pages/book/common/paytype_selector/edit/edit", mapOf(
        "book" to mapOf("bookId" to book.value.bookId, "bookRole" to book.value.bookRole,
            "managerRole" to book.value.managerRole),
        "type" to "payType",
    ))
}
