/*
 * Lists the contracts of one bill, optionally narrowed to one type, and lets the user pick one.
 * The composable reads route parameters into remembered states once and launches a reload on each
 * resume. It shows a lazy list keyed by contract id, with a placeholder when the list is empty.
 * The refresh function stores the loaded rows, keeps the picked contract in step with its reloaded
 * row, and bumps a version counter that rebuilds the list. A click either hands the raw contract
 * back through a named event and goes back, or opens the preview with the book context.
 */
package cn.valrorio.book.pages.book.contract.select.contracts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.contract.contract.components.item.ContractSelectItemData
import cn.valrorio.book.pages.book.contract.contract.components.item.toContractSelectItemData
import cn.valrorio.book.services.asBoolean
import cn.valrorio.book.services.asLong
import cn.valrorio.book.services.asMap
import cn.valrorio.book.services.asMapList
import cn.valrorio.book.services.asString
import cn.valrorio.book.services.responseCode
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Endpoint for the bill's contracts, posted with the user, book, bill and type.
 */
private const val API_GET_CONTRACTS = "contract/get/contracts"
private const val ROUTE_PREVIEW = "pages/book/contract/preview/preview/preview"

/**
 * Used by the refresh to log a thrown error before the toast.
 */
private val logger = Logger("ContractSelectContracts")

/**
 * 车辆的合同：列出单据（billId）的合同（可限定类型）；带 eventName 打开时点选的合同经该事件交回并返回，否则打开合同预览。
 */
@Composable
fun BookContractSelectContractsContractsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    // Lets item callbacks built earlier still call the newest onBack.
    val latestOnBack = rememberUpdatedState(onBack)
    val latestOnNavigate = rememberUpdatedState<(String, Map<String, Any>) -> Unit> { route, args -> onNavigate(route, args) }
    // Re-derived when params changes, but the states below use remember without keys and read
    // params only on the first composition.
    val bookMap = remember(params) { params["book"].asMap().orEmpty() }
    // A positive route bookId wins, else a positive book.bookId, else the current book.
    val bookId = remember { mutableStateOf(params["bookId"].asLong().takeIf { it > 0 } ?: bookMap["bookId"].asLong().takeIf { it > 0 } ?: bookService.getBookId()) }
    val billId = remember { mutableStateOf(params["billId"].asLong()) }
    // Sent as the type filter and used as the bar title; a blank value shows 车辆合同.
    val contractType = remember { mutableStateOf(params["type"].asString()) }
    // When not blank, picking a contract returns it through this event instead of opening the
    // preview.
    val eventName = remember { mutableStateOf(params["eventName"].asString()) }
    @Suppress("UNCHECKED_CAST")
    val target = remember { mutableStateOf((params["target"].asMap()?.filterValues { it != null } as Map<String, Any>?).orEmpty()) }
    val closed = remember { mutableStateOf(params["closed"].asBoolean()) }
    // Built from the resolved bookId rather than the map's own value, so the bookId state must be
    // created first.
    val book = remember {
        val owner = bookMap["owner"].asMap().orEmpty()
        mutableStateOf(ContractsBookInfo(bookId.value, bookMap["bookRole"].asString(), bookMap["manageContract"].asBoolean(), ContractsBookOwner(owner["userId"].asLong(), owner["phone"].asString())))
    }
    // The contract picked last; starts as the default item.
    val contract = remember { mutableStateOf(ContractSelectItemData()) }
    val dataList = remember { mutableStateOf(emptyList<ContractSelectItemData>()) }
    // Incremented after every successful load. It keys the LazyColumn below, so each load builds
    // the list afresh and its scroll position starts over.
    val listRenderVersion = remember { mutableIntStateOf(0) }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Loads when the page shows and again on coming back from a contract.
    DisposableEffect(lifecycleOwner) {
        // Each ON_RESUME launches a reload. Adding the observer to a page that is already resumed
        // also delivers ON_RESUME, so the first load starts here.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) scope.launch { refreshOnObserve(bookId, billId, contractType, contract, dataList, listRenderVersion) }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        NavBar(title = contractType.value.ifBlank { "车辆合同" }, onBackClick = onBack)
        // Read once, so the count, keys, content and empty check all use the same list.
        val items = dataList.value
        val itemContent = ItemsIndexedContent(items, latestOnBack, latestOnNavigate, eventName, target, closed, book, contract)
        // Keys rows by contractId.
        val itemKey = ItemsIndexedKeyFunction({ _, item -> (item as ContractSelectItemData).contractId }, items)
        key(listRenderVersion.intValue) {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // When the key function gives null, the index is used instead. LazyColumn keys
                // must be unique, so two rows with the same contractId cannot be shown together.
                items(count = items.size, key = { itemKey(it) ?: it }, contentType = ItemsIndexedTypeFunction(items)) { index ->
                    itemContent(this, index)
                }
                // The placeholder exists only while the list is empty, and it has its own fixed
                // key.
                if (items.isEmpty()) {
                    item(key = "empty") {
                        Text(
                            text = "暂无合同",
                            modifier = Modifier.fillMaxWidth().padding(top = 120.dp),
                            color = colorResource(R.color.color_C4C4C4),
                            fontSize = displayService.getFontSize(14f).sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }
                // Always the last item, after either the rows or the placeholder.
                item(content = `ComposableSingletons$ContractsKt`.bottomSpacer)
            }
        }
    }
}

/** The bill's contracts (of the type, when one is given); the chosen contract follows its reloaded row. */
suspend fun cashbookContractSelectContractsContractsPageRefreshData(
    bookId: MutableState<Long>,
    billId: MutableState<Long>,
    contractType: MutableState<String>,
    contract: MutableState<ContractSelectItemData>,
    dataList: MutableState<List<ContractSelectItemData>>,
    listRenderVersion: MutableIntState,
) {
    // Any thrown error, including one from the request itself, ends in the network toast and
    // leaves the list as it was.
    try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                API_GET_CONTRACTS,
                mapOf("userId" to userService.user.userId, "bookId" to bookId.value, "billId" to billId.value, "type" to contractType.value)
            )
        }
        // A non-200 answer shows the server msg, or 加载失败, and keeps the current list and version.
        if (response.responseCode() != 200) {
            Uni.showFailToast(response["msg"].asString().ifBlank { "加载失败" })
            return
        }
        val data = response["data"]
        // data may be a map holding list or the list itself; both forms give the same rows.
        dataList.value = (data.asMap()?.get("list") ?: data).asMapList().map { it.toContractSelectItemData() }
        // Points the picked contract at its reloaded row with the same contractId; if no row
        // matches, the old value stays.
        contract.value = dataList.value.firstOrNull { it.contractId == contract.value.contractId } ?: contract.value
        // Bumped after the list is set, so the rebuilt LazyColumn shows the new rows.
        listRenderVersion.intValue += 1
    } catch (e: Throwable) {
        logger.error("[ContractSelectContracts] refreshData error", e.message ?: "")
        Uni.showFailToast("网络异常，请稍后再试")
    }
}

/**
 * Handles a tap on a row. With an event name the pick is handed back and the page closes;
 * otherwise the preview opens with the contract and the book context.
 */
fun cashbookContractSelectContractsContractsPageOnItemClick(
    eventName: MutableState<String>,
    onBack: State<() -> Unit>,
    onNavigate: State<(String, Map<String, Any>) -> Unit>,
    target: MutableState<Map<String, Any>>,
    closed: MutableState<Boolean>,
    book: MutableState<ContractsBookInfo>,
    contract: MutableState<ContractSelectItemData>,
    item: ContractSelectItemData,
) {
    // Recorded first, so both paths leave the picked contract set.
    contract.value = item
    if (eventName.value.isNotBlank()) {
        // The raw map goes out through the event, then onBack closes the page without any
        // navigation.
        EventUtil.fire(eventName.value, item.raw)
        onBack.value()
        return
    }
    val owner = mapOf("userId" to book.value.owner.userId, "phone" to book.value.owner.phone)
    // Passes the raw row as contract, along with the book, target and closed values this page was
    // opened with.
    onNavigate.value(
        ROUTE_PREVIEW,
        mapOf(
            "contract" to item.raw,
            "book" to mapOf("bookId" to book.value.bookId, "bookRole" to book.value.bookRole, "manageContract" to book.value.manageContract, "owner" to owner),
            "target" to target.value,
            "closed" to closed.value
        )
    )
}
