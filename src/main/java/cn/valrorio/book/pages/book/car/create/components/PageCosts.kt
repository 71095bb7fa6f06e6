/*
 * Shows the cost list of a car bill, keeps it in step with cost edits made on a separate cost
 * page, and opens that page for adding or editing an item. PageCosts reads and writes the list on
 * billService.bill, mirrors it in Compose state, and picks one of four states to draw: no
 * authority, loading, empty, or the list. Cost rows open the cost page through onNavigate with a
 * parameter map built from the bill and book services. Edits come back as "car-cost.local-updated"
 * events or stored pending payloads, and applyPageCostsPayload merges them into the list. The
 * merge finds the target row by cost id, by content keys or by index. The PageCostsShakeRegistry
 * key marked before navigating lets the returned-to row shake once.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.book.services.serviceRegistry
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.common.components.ReturnShakeBox
import cn.valrorio.common.models.BillApprovalInfo
import cn.valrorio.common.models.BillApprovalPersonInfo
import cn.valrorio.common.models.BillCostSubItem
import cn.valrorio.common.models.BillItemMoney
import cn.valrorio.common.models.BillItemPerson
import cn.valrorio.common.models.BillVoucherInfo
import cn.valrorio.common.models.CommonCostItem
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PageReturnStateStore

import coil.compose.AsyncImage

import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Route passed to onNavigate for both adding and editing a cost; the "mode" parameter tells the
 * two apart.
 */
private const val ROUTE_CAR_COST = "pages/book/car/cost/cost"
/**
 * The empty-bill image gets a fixed width and height, while the lock image gets only a width and
 * keeps its aspect ratio through ContentScale.Fit.
 */
private val PAGE_COSTS_EMPTY_BILL_IMAGE_WIDTH = 240.dp
private val PAGE_COSTS_EMPTY_BILL_IMAGE_HEIGHT = 160.dp
private val PAGE_COSTS_EMPTY_LOCK_IMAGE_WIDTH = 180.dp

/**
 * Most defaults read billService, so a caller that passes only a BillService gets values taken
 * from its current bill. Default arguments are evaluated on each recomposition, not once.
 */
@Composable
fun PageCosts(
    modifier: Modifier = Modifier,
    billService: BillService = BillService.getInstance(),
    routeBillId: Long = resolvePageCostsRouteBillId(billService),
    initialScrollIndex: Int = 0,
    initialScrollOffset: Int = 0,
    currentTabIndex: Int = 2,
    showCostAddBtn: Boolean = true,
    isLoading: Boolean = false,
    noCostAuthority: Boolean = billService.bill.noAuthority,
    isModifyCost: Boolean = true,
    isStaffGetCost: Boolean = true,
    canDelCost: Boolean = billService.overviewAuth(),
    overviewAuth: Boolean = billService.overviewAuth(),
    canViewCostItem: (CommonCostItem?) -> Boolean = { true },
    canModifyCostItem: (CommonCostItem?) -> Boolean = { billService.overviewAuth() },
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> },
    onCostListChange: (List<CommonCostItem>) -> Unit = {},
    onScrollPositionChange: (Int, Int) -> Unit = { _, _ -> },
    onAddCostItemClick: (() -> Unit)? = null,
    onOffCostItem: ((Int) -> Unit)? = null,
) {
    // Read on every composition; the identity of this list keys the LaunchedEffect below, so
    // replacing bill.costList from outside is copied into costListState on the next recomposition.
    val costList = billService.bill.costList
    val billId = billService.bill.billId

    // Keyed on billId, so a different bill starts a fresh state seeded from its own list instead
    // of showing the previous bill's rows.
    val costListState = remember(billId) { mutableStateOf<List<CommonCostItem>>(billService.bill.costList) }
    val costs = costListState.value
    // Event listeners and click handlers outlive a single composition; reading through this holder
    // gives them the latest list instead of the one captured when they were created.
    val currentCosts = rememberUpdatedState(costs)

    val currentOnScrollPositionChange = rememberUpdatedState(onScrollPositionChange)
    // Keyed on routeBillId, so initialScrollIndex and initialScrollOffset only take effect when
    // the state is created; later changes to them are ignored. Negative values are clamped to 0.
    val listState = remember(routeBillId) {
        LazyListState(
            firstVisibleItemIndex = initialScrollIndex.coerceAtLeast(0),
            firstVisibleItemScrollOffset = initialScrollOffset.coerceAtLeast(0)
        )
    }

    // Remembered once so the add button's clickable keeps the same interaction source across
    // recompositions.
    val addBtnInteractionSource = remember { MutableInteractionSource() }

    LaunchedEffect(costList) {
        costListState.value = billService.bill.costList
    }

    // Emits each new (index, offset) pair; distinctUntilChanged drops repeats, so the callback
    // fires only when the position actually moves.
    LaunchedEffect(listState) {
        snapshotFlow {
            listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset
        }
            .distinctUntilChanged()
            .collect { (index, offset) ->
                currentOnScrollPositionChange.value(index, offset)
            }
    }

    fun updateCostList(nextCosts: List<CommonCostItem>) {
        billService.bill.costList = nextCosts.toList()
        billService.normalizeCostSaleLocalState()
        val normalizedCosts = billService.bill.costList
        costListState.value = normalizedCosts
        onCostListChange(normalizedCosts)
    }

    // Writes a copied list to both the bill and the local state without normalizing or calling
    // onCostListChange. Only the local on/off toggle uses it.
    fun updateCostListDisplayState(nextCosts: List<CommonCostItem>) {
        val stableList = nextCosts.toList()
        billService.bill.costList = stableList
        costListState.value = stableList
    }

    // index 为 -1 时表示新增费用项
    fun openCostPage(index: Int) {
        // With index -1 getOrNull yields null, so canViewCostItem and canModifyCostItem receive
        // null for the add case.
        val current = currentCosts.value.getOrNull(index)
        if (!canViewCostItem(current)) return
        // Registers this billService under routeBillId before navigating, so it is in place when
        // the cost page opens.
        serviceRegistry.setBillService(routeBillId, billService)
        // Marks the row's shake key before leaving; PageCostShakeItem consumes it when the row is
        // composed again. The add case has no item and index -1, so pageCostShakeKey returns a
        // blank key.
        PageCostsShakeRegistry.markPending(pageCostShakeKey(current, index, routeBillId))
        // Reports the scroll position right before navigating, since the snapshotFlow collector
        // only reports changes and may not have run for the current frame.
        currentOnScrollPositionChange.value(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset)
        onNavigate(
            ROUTE_CAR_COST,
            buildCostRouteParams(
                billService = billService,
                routeBillId = routeBillId,
                costList = currentCosts.value,
                index = index,
                current = current,
                canDelCost = canDelCost,
                overviewAuth = overviewAuth,
                canModifyInfo = canModifyCostItem(current)
            )
        )
    }

    // With an onOffCostItem callback the caller changes the bill, and the state then re-reads
    // bill.costList. Without one, only the isOffChildItem flag of the row at index flips, for
    // example false to true, and every other row stays the same object.
    fun toggleCostItem(index: Int) {
        if (onOffCostItem != null) {
            onOffCostItem(index)
            costListState.value = billService.bill.costList
        } else {
            updateCostListDisplayState(
                currentCosts.value.mapIndexed { itemIndex, cost ->
                    if (itemIndex != index) {
                        cost
                    } else {
                        cost.copy(isOffChildItem = !cost.isOffChildItem)
                    }
                }
            )
        }
    }

    // These holders let the listener, which is registered only when billService or costListState
    // changes, call the latest callback and compare against the latest route bill id.
    val currentOnCostListChange = rememberUpdatedState(onCostListChange)
    val currentRouteBillId = rememberUpdatedState(routeBillId)

    // Keyed on costListState too: a new bill id rebuilds that state, and the listener must write
    // into the one shown.
    DisposableEffect(billService, costListState) {
        // The listener is stored under the returned key, which onDispose uses to remove it, so a
        // disposed screen does not keep receiving updates.
        val listenerKey = EventUtil.on("car-cost.local-updated") { payload ->
            val latestRouteBillId = currentRouteBillId.value
            val payloadMap = asPageCostsMap(payload)
            val payloadBillId = asPageCostsLong(payloadMap["billId"], 0L)
            // An update is skipped only when both ids are known and differ. Payload billId 7 with
            // route id 9 is ignored; a payload without billId (read as 0) is applied to whichever
            // bill is shown.
            if (
                payloadBillId > 0L &&
                latestRouteBillId > 0L &&
                payloadBillId != latestRouteBillId
            ) {
                return@on
            }
            // True when the sender has already applied the change to this bill, for example
            // localAppliedBillId 9 on route 9. The list is then only re-read, so the payload is
            // not applied a second time.
            val appliedToBillService =
                asPageCostsLong(payloadMap["localAppliedBillId"], 0L) == latestRouteBillId &&
                    latestRouteBillId > 0L
            val updatedList = if (appliedToBillService) {
                billService.bill.costList
            } else {
                // Otherwise the payload is merged into the displayed list and written back to the
                // bill, with costArray rebuilt and the list normalized.
                applyCarCostLocalUpdateToBillService(
                    billService = billService,
                    currentList = currentCosts.value,
                    payload = payload
                )
            }

            costListState.value = updatedList

            // 费用页本地更新也通知外层。
            currentOnCostListChange.value(updatedList)
        }

        onDispose {
            EventUtil.off(listenerKey)
        }
    }

    // A caller-supplied handler replaces the default, which opens the cost page with index -1 in
    // add mode.
    val handleAddCostClick: () -> Unit = {
        if (onAddCostItemClick != null) {
            onAddCostItemClick()
        } else {
            openCostPage(-1)
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.TopStart
    ) {
        // Branch order matters: missing authority hides everything, even while loading, and the
        // empty state appears only after loading ends.
        when {
            noCostAuthority -> PageCostsNoAuthorityState()
            isLoading -> PageCostsLoadingState()
            // The image shows the empty bill when the user may modify or staff-get costs, and the
            // lock otherwise.
            costs.isEmpty() -> PageCostsEmptyState(showNoBill = isModifyCost || isStaffGetCost)
            else -> PageCostsList(
                costList = costs,
                routeBillId = routeBillId,
                listState = listState,
                onItemClick = { index ->
                    openCostPage(index)
                },
                onOffClick = { index ->
                    toggleCostItem(index)
                }
            )
        }

        // The floating add button appears only on tab index 2, which is also the default of
        // currentTabIndex, and only when showCostAddBtn allows it.
        if (showCostAddBtn && currentTabIndex == 2) {
            GifResourceImage(
                resId = R.drawable.add_cost2,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 30.dp)
                    .size(70.dp)
                    .clickable(
                        interactionSource = addBtnInteractionSource,
                        indication = null,
                        onClick = handleAddCostClick
                    ),
                contentScale = ContentScale.Fit
            )
        }
    }
}

@Composable
private fun PageCostsList(
    costList: List<CommonCostItem>,
    routeBillId: Long,
    listState: LazyListState,
    onItemClick: (Int) -> Unit,
    onOffClick: (Int) -> Unit
) {
    // Rows with refund 1 are hidden, but each entry keeps its index in the full list, so clicks
    // and shake keys refer to the full-list position. Recomputed only when a new list instance
    // arrives.
    val visibleCostEntries = remember(costList) {
        costList.mapIndexedNotNull { index, item ->
            if (item.refund.toInt() == 1) null else PageCostEntry(index, item)
        }
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        state = listState,
        horizontalAlignment = Alignment.Start
    ) {
        items(
            items = visibleCostEntries,
            key = { entry ->
                "${entry.item.costId}_${entry.index}"
            }
        ) { entry ->
            PageCostsListItemContent(
                entry = entry,
                routeBillId = routeBillId,
                costList = costList,
                onItemClick = onItemClick,
                onOffClick = onOffClick
            )
        }

        // Trailing spacer item that ends the list.
        item {
            PageCostsListFooterContent()
        }
    }
}

@Composable
private fun PageCostsEmptyState(showNoBill: Boolean) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = 50.dp),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(if (showNoBill) R.drawable.no_bill_item else R.drawable.lock_cost_detail),
            contentDescription = null,
            modifier = if (showNoBill) {
                Modifier.size(
                    width = PAGE_COSTS_EMPTY_BILL_IMAGE_WIDTH,
                    height = PAGE_COSTS_EMPTY_BILL_IMAGE_HEIGHT
                )
            } else {
                Modifier.width(PAGE_COSTS_EMPTY_LOCK_IMAGE_WIDTH)
            },
            contentScale = ContentScale.Fit
        )
    }
}

@Composable
private fun PageCostsNoAuthorityState() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(R.drawable.lock_cost_detail),
            contentDescription = null,
            modifier = Modifier.width(100.dp),
            contentScale = ContentScale.Fit
        )
    }
}

@Composable
private fun PageCostsLoadingState() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = 28.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        AsyncImage(
            model = R.drawable.loading2,
            contentDescription = null,
            modifier = Modifier.size(72.dp),
            contentScale = ContentScale.Fit
        )
    }
}

// One cost row inside its shake wrapper; the line and last-row flags are read from costList by the
// entry's own index, because the visible rows may be fewer than costList.
@Composable
private fun PageCostsListItemContent(
    entry: PageCostEntry,
    routeBillId: Long,
    costList: List<CommonCostItem>,
    onItemClick: (Int) -> Unit,
    onOffClick: (Int) -> Unit,
) {
    // The same key function as in openCostPage, so the row marked before navigating is the one
    // that shakes on return.
    PageCostShakeItem(pageCostShakeKey(entry.item, entry.index, routeBillId)) {
        Column(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
            BillItem(
                type = "支出",
                cost = entry.item,
                index = entry.index,
                showLine = showPageCostLine(costList, entry.index),
                isLast = isPageCostLast(costList, entry.index),
                list = costList,
                onItemClick = { onItemClick(entry.index) },
                onOffClick = { onOffClick(entry.index) },
            )
        }
    }
}

// Blank space under the list, so the last rows can scroll above what overlays the list bottom.
@Composable
private fun PageCostsListFooterContent() {
    Spacer(modifier = Modifier.fillMaxWidth().height(100.dp))
}

/**
 * Wraps content in ReturnShakeBox and lets it shake once if the registry had a pending mark for
 * this key.
 */
@Composable
internal fun PageCostShakeItem(
    shakeKey: String,
    content: @Composable () -> Unit
) {
    // The registry is consumed once per key when the row is first composed, so a later
    // recomposition with the same key does not shake again.
    val shouldShake = remember(shakeKey) {
        mutableStateOf(PageCostsShakeRegistry.consume(shakeKey))
    }
    // A fresh nanoTime value each time the flag turns on gives ReturnShakeBox a new trigger; 0 is
    // passed while inactive.
    val shakeTime = remember(shouldShake.value, shakeKey) {
        if (shouldShake.value) System.nanoTime() else 0L
    }
    // Clearing the flag when shaking starts also resets shakeTime to 0 through the remember above.
    val onShakeStart = remember(shouldShake) {
        {
            shouldShake.value = false
        }
    }
    ReturnShakeBox(
        trigger = shakeTime,
        active = shouldShake.value,
        onShakeStart = onShakeStart,
        content = content
    )
}

/**
 * Prefers the cost id and falls back to the list index: costId 5 on bill 9 gives
 * "car_create_cost_9_5", while costId 0 at index 3 gives "car_create_cost_9_idx_3". A null item
 * with a negative index gives a blank key.
 */
internal fun pageCostShakeKey(item: CommonCostItem?, index: Int, billId: Long): String {
    val costId = item?.costId ?: 0L
    return when {
        costId > 0L -> "car_create_cost_${billId}_$costId"
        index >= 0 -> "car_create_cost_${billId}_idx_$index"
        else -> ""
    }
}

/**
 * True only for a refund 0 row directly followed by a refund 2 row. Refunds [0, 2, 0] give true at
 * index 0 and false at index 2, where the last-index guard returns before list[index + 1] is read.
 */
internal fun showPageCostLine(list: List<CommonCostItem>, index: Int): Boolean {
    if (index >= list.lastIndex) return false
    return list[index].refund.toInt() == 0 && list[index + 1].refund.toInt() == 2
}

/**
 * A row counts as last when everything after it has refund 1, i.e. is hidden. Refunds [0, 1, 1]
 * make index 0 last; the real last index gives an empty tail and therefore true.
 */
internal fun isPageCostLast(list: List<CommonCostItem>, index: Int): Boolean {
    return list.drop(index + 1).all { it.refund.toInt() == 1 }
}

private fun buildCostRouteParams(
    billService: BillService,
    routeBillId: Long,
    costList: List<CommonCostItem>,
    index: Int,
    current: CommonCostItem?,
    canDelCost: Boolean,
    overviewAuth: Boolean,
    canModifyInfo: Boolean
): Map<String, Any?> {
    val currentBill = billService.bill
    // The route's bookId wins when it parses as a number; otherwise bookService.bookId is used if
    // positive, then bookManagerService.currentBookId.
    val routeBookId = billService.routeParams["bookId"]
    val bookId = asPageCostsLong(
        routeBookId,
        bookService.bookId.takeIf { it > 0L } ?: bookManagerService.currentBookId
    )
    // Falls back to the no-argument getBook when no book matches the resolved id.
    val activeBook = bookService.getBook(bookId) ?: bookService.getBook()
    val targetParams = billService.targetParams()
    val bookRole = billService.currentBookRole()

    return buildMap<String, Any?> {
        // A non-negative index means editing an existing row; -1 means adding, paired with an
        // empty CommonCostItem under "cost".
        put("mode", if (index >= 0) "edit" else "add")
        put("index", index)
        // The same route id is sent under both "billId" and "routeBillId".
        put("billId", routeBillId)
        put("routeBillId", routeBillId)
        put("bookId", bookId)
        put("isAssess", currentBill.isAssess)
        put("costId", current?.costId ?: 0L)
        put("title", if (index >= 0) "修改支出项" else "记一笔成本")
        put("billType", currentBill.billType.ifBlank { "二手车" })
        put("carSystem", currentBill.carSystem)
        put("carTip", currentBill.carSystem)
        put("shareContent", "")
        put("closed", currentBill.closed)
        put("canDelCost", canDelCost)
        put("canModifyInfo", canModifyInfo)
        put("overviewAuth", overviewAuth)
        put("targetName", asPageCostsString(targetParams?.get("name"), ""))
        put("bookOwnerVip", activeBook?.owner?.vip.orEmpty())
        put("bookRole", bookRole)
        put("bookDetails", activeBook?.bookDetails ?: false)
        put("bill", currentBill)
        put("cost", current ?: CommonCostItem())
        put("costList", costList)
        put("costArray", currentBill.costArray)
    }
}

/**
 * A nonzero bill id on the bill wins. Otherwise route params are tried in the order routeBillId,
 * billId, id: with billId 0 and routeParams {"billId": "42"} the result is 42, and 0 when none
 * parses.
 */
private fun resolvePageCostsRouteBillId(billService: BillService): Long {
    val currentBillId = billService.bill.billId
    return if (currentBillId != 0L) {
        currentBillId
    } else {
        asPageCostsLong(
            billService.routeParams["routeBillId"],
            asPageCostsLong(
                billService.routeParams["billId"],
                asPageCostsLong(billService.routeParams["id"], 0L)
            )
        )
    }
}

/**
 * Merges a local update payload into currentList and stores the result on the bill. The returned
 * list is the one read after normalizeCostSaleLocalState, so it may differ from the merged list.
 */
fun applyCarCostLocalUpdateToBillService(
    billService: BillService,
    currentList: List<CommonCostItem> = billService.bill.costList,
    payload: Any?
): List<CommonCostItem> {
    val nextList = applyPageCostsPayload(currentList, payload)
    billService.bill.costList = nextList
    // costArray holds each item's name, or costName when the name is blank, trimmed; items whose
    // name ends up blank are left out.
    billService.bill.costArray = nextList.map { item ->
        item.name.ifBlank { item.costName }.trim()
    }.filter { name ->
        name.isNotBlank()
    }
    billService.normalizeCostSaleLocalState()
    return billService.bill.costList
}

/**
 * Per-bill key, so bill 15 uses "car-create.pending-cost-local-updated.15" and pending updates of
 * different bills stay apart.
 */
private fun pendingCarCostLocalUpdateKey(billId: Long): String {
    return "car-create.pending-cost-local-updated.$billId"
}

/**
 * Bill id 0 and a null payload are not stored.
 */
fun storePendingCarCostLocalUpdate(billId: Long, payload: Any?) {
    if (billId == 0L || payload == null) return
    PageReturnStateStore.put(pendingCarCostLocalUpdateKey(billId), payload)
}

/**
 * Returns null for bill id 0 without touching the store.
 */
fun consumePendingCarCostLocalUpdate(billId: Long): Any? {
    if (billId == 0L) return null
    return PageReturnStateStore.take(pendingCarCostLocalUpdateKey(billId))
}

fun clearPendingCarCostLocalUpdate(billId: Long) {
    if (billId == 0L) return
    PageReturnStateStore.remove(pendingCarCostLocalUpdateKey(billId))
}

/**
 * Applies one add, modify, approve, delete or restore payload to a copy of currentList and returns
 * that copy. An unknown type, or a payload that is not a map, returns the unchanged copy.
 */
private fun applyPageCostsPayload(
    currentList: List<CommonCostItem>,
    payload: Any?
): List<CommonCostItem> {
    val payloadMap = asPageCostsMap(payload)
    val type = asPageCostsString(payloadMap["type"], "")
    val index = asPageCostsInt(payloadMap["index"], -1)
    // Takes the "cost" entry, or the first map in "costList" when "cost" is missing or not
    // convertible.
    val cost = toPageCostsCommonCostItem(payloadMap["cost"])
        ?: asPageCostsMapList(payloadMap["costList"]).firstOrNull()?.let { item ->
            toPageCostsCommonCostItem(item)
        }
    val originCost = toPageCostsCommonCostItem(payloadMap["originCost"])
    // An explicit "costId" in the payload overrides the id inside the cost.
    val costId = asPageCostsLong(payloadMap["costId"], cost?.costId ?: 0L)
    val originCostId = originCost?.costId ?: 0L
    val nextList = currentList.toMutableList()

    // Content fingerprint used when ids are missing. Each text field falls back to its sibling
    // when blank: a row named "Fuel" with money value "200" produces a key that starts
    // "Fuel|200|". Two rows match only if all eight parts agree.
    fun syncKey(item: CommonCostItem?): String {
        if (item == null) return ""
        return listOf(
            item.name.ifBlank { item.costName }.trim(),
            item.allMoney.value.ifBlank { item.allMoney.name },
            item.createTime.ifBlank { item.costTime },
            item.remarks.trim(),
            item.payDate.trim(),
            item.refund.toInt().toString(),
            item.refundId.toString(),
            item.items.size.toString(),
        ).joinToString("|")
    }

    // Coarser fingerprint of name, refund and refundId only, used as a late fallback when amounts
    // or dates may have been edited.
    fun looseKey(item: CommonCostItem?): String {
        if (item == null) return ""
        return listOf(
            item.name.ifBlank { item.costName }.trim(),
            item.refund.toInt().toString(),
            item.refundId.toString(),
        ).joinToString("|")
    }

    // Ids of 0 or below never match, so unsaved rows are never found by id.
    fun findByCostId(targetCostId: Long): Int {
        if (targetCostId <= 0L) return -1
        return nextList.indexOfFirst { item ->
            item.costId == targetCostId
        }
    }

    // Tries the snapshot's own positive cost id first, then an exact content match, and returns
    // the first match.
    fun findSnapshot(snapshot: CommonCostItem?): Int {
        if (snapshot == null) return -1

        val byCostId = snapshot.costId.takeIf { it > 0L }?.let { targetCostId ->
            nextList.indexOfFirst { item ->
                item.costId == targetCostId
            }
        } ?: -1
        if (byCostId >= 0) return byCostId

        val snapshotKey = syncKey(snapshot)
        if (snapshotKey.isBlank()) return -1

        return nextList.indexOfFirst { item ->
            syncKey(item) == snapshotKey
        }
    }

    fun findByOriginCost(): Int {
        if (originCostId > 0L) {
            val byId = findByCostId(originCostId)
            if (byId >= 0) return byId
        }

        val originName = originCost?.name.orEmpty()
        if (originName.isBlank()) return -1

        return nextList.indexOfFirst { item ->
            item.name == originName && item.allMoney.value == originCost?.allMoney?.value
        }
    }

    // Resolves which row the payload targets, from strongest to weakest evidence, and returns -1
    // when nothing fits.
    fun nextIndex(): Int {
        // A payload cost id present in the list settles the target immediately.
        findByCostId(costId).takeIf { it >= 0 }?.let { return it }

        // Next, the given index is trusted if the row there still matches the original snapshot's
        // content.
        val originKey = syncKey(originCost)
        if (
            index >= 0 &&
            index < nextList.size &&
            originKey.isNotBlank() &&
            syncKey(nextList[index]) == originKey
        ) {
            return index
        }

        findSnapshot(originCost).takeIf { it >= 0 }?.let { return it }

        // If an id was given but neither that id nor the original snapshot was found, the row is
        // taken as gone, and guessing by content or index is not attempted.
        if (costId > 0L || originCostId > 0L) return -1

        // Without ids, the index is checked against the new cost's content, then the whole list is
        // searched for it.
        val currentKey = syncKey(cost)
        if (
            index in nextList.indices &&
            currentKey.isNotBlank() &&
            syncKey(nextList[index]) == currentKey
        ) {
            return index
        }

        findSnapshot(cost).takeIf { it >= 0 }?.let { return it }

        // The index is accepted when the row there has the same name, refund and refundId as
        // either snapshot.
        if (index in nextList.indices) {
            val byIndex = nextList[index]
            val byIndexLooseKey = looseKey(byIndex)
            if (byIndexLooseKey == looseKey(originCost) || byIndexLooseKey == looseKey(cost)) {
                return index
            }
        }

        // Name search: if several rows share the name, the given index wins when it is one of
        // them; a single match wins on its own. Two rows named "Fuel" at 1 and 4 with index 4 give
        // 4.
        if (costId <= 0L) {
            val costName = asPageCostsString(payloadMap["costName"], "").trim()
            val indices = nextList.mapIndexedNotNull { itemIndex, item ->
                if (item.name.ifBlank { item.costName }.trim() == costName) {
                    itemIndex
                } else {
                    null
                }
            }
            if (indices.contains(index)) return index
            if (indices.size == 1) return indices.first()
        }

        // Last resort is the raw index when it is in range.
        if (index in nextList.indices) return index

        return -1
    }

    when (type) {
        "新增" -> {
            // Without a cost, the unchanged copy is returned.
            val addedCost = cost ?: return nextList
            val addedIndex = if (addedCost.costId > 0L) {
                nextList.indexOfFirst { item ->
                    item.costId == addedCost.costId
                }
            } else {
                -1
            }
            // A positive id that is already listed replaces that row, so a repeated add does not
            // duplicate it; otherwise the cost is appended at the end.
            if (addedIndex >= 0) {
                nextList[addedIndex] = addedCost
            } else {
                nextList.add(addedCost)
            }

            // 新增 refund=2 的项时，把 refundId 指向的项标记为 refund=1，并回指新增项。
            if (addedCost.refund.toInt() == 2 && addedCost.refundId > 0L) {
                val saleIndex = nextList.indexOfFirst { item ->
                    item.costId == addedCost.refundId
                }
                if (saleIndex >= 0) {
                    nextList[saleIndex] = nextList[saleIndex].copy(
                        refund = 1.0,
                        refundId = addedCost.costId
                    )
                }
            }
        }

        "修改", "审批" -> {
            // A missing cost or an unresolved index leaves the list as it was.
            cost?.let { nextItem ->
                val nextIndex = nextIndex()
                if (nextIndex in nextList.indices) {
                    nextList[nextIndex] = nextItem
                }
            }
        }

        "删除" -> {
            // Reads the refundId before removing the row so the linked row can still be found.
            // That row is then searched by cost id, which the earlier removal does not shift.
            val nextIndex = nextIndex()
            val deletedCost = nextList.getOrNull(nextIndex)

            // 删除 refund=2 的项时，一并移除其 refundId 指向的项。
            val deletedRefundId = deletedCost
                ?.takeIf { it.refund.toInt() == 2 }
                ?.refundId
                ?: 0L

            if (nextIndex in nextList.indices) {
                nextList.removeAt(nextIndex)
            }

            if (deletedRefundId > 0L) {
                val saleIndex = nextList.indexOfFirst { item ->
                    item.costId == deletedRefundId
                }
                if (saleIndex >= 0) {
                    nextList.removeAt(saleIndex)
                }
            }
        }

        "还原" -> {
            // Unlike delete, refundId is read here whatever the row's refund value is.
            val nextIndex = nextIndex()
            val restoredCost = nextList.getOrNull(nextIndex)

            // 还原时移除该项，并清除其 refundId 指向项的 refund 关联。
            val restoredRefundId = restoredCost?.refundId ?: 0L

            if (nextIndex in nextList.indices) {
                nextList.removeAt(nextIndex)
            }

            if (restoredRefundId > 0L) {
                val saleIndex = nextList.indexOfFirst { item ->
                    item.costId == restoredRefundId
                }
                if (saleIndex >= 0) {
                    nextList[saleIndex] = nextList[saleIndex].copy(refund = 0.0, refundId = 0L)
                }
            }
        }
    }

    return nextList
}

/**
 * A CommonCostItem passes through unchanged; anything that does not read as a non-empty map yields
 * null.
 */
private fun toPageCostsCommonCostItem(value: Any?): CommonCostItem? {
    return when (value) {
        is CommonCostItem -> value
        else -> {
            val source = asPageCostsMap(value)
            if (source.isEmpty()) {
                null
            } else {
                // Money comes from "allMoney", falling back to "money" and then "costAmount" as
                // plain text.
                val allMoney = toPageCostsMoney(
                    source["allMoney"],
                    asPageCostsString(source["money"], asPageCostsString(source["costAmount"], ""))
                )
                // name prefers "costName" while costName prefers "name", so a source with only one
                // of the two keys fills both fields with the same text. costAmount falls back to
                // the parsed money value, and isOffChildItem defaults to true.
                CommonCostItem(
                    costId = asPageCostsLong(source["costId"], asPageCostsLong(source["id"], 0L)),
                    name = asPageCostsString(source["costName"], asPageCostsString(source["name"], "")),
                    costAmount = asPageCostsDouble(source["costAmount"], asPageCostsDouble(allMoney.value, 0.0)),
                    costTime = asPageCostsString(source["costTime"], asPageCostsString(source["payDate"], "")),
                    costName = asPageCostsString(source["name"], asPageCostsString(source["costName"], "")),
                    ownerId = asPageCostsString(source["ownerId"], ""),
                    owner = asPageCostsString(source["owner"], ""),
                    itemId = asPageCostsLong(source["itemId"], 0L),
                    allMoney = allMoney,
                    payStatus = asPageCostsString(source["payStatus"], ""),
                    payer = toPageCostsPerson(source["payer"], fallbackUserId = asPageCostsString(source["payUid"], ""), fallbackName = asPageCostsString(source["bookkeeper"], "")),
                    payDate = asPageCostsString(source["payDate"], asPageCostsString(source["costTime"], "")),
                    items = asPageCostsMapList(source["items"]).map(::toPageCostsSubItem),
                    remarks = asPageCostsString(source["remarks"], ""),
                    type = asPageCostsString(source["type"], ""),
                    refund = asPageCostsDouble(source["refund"], 0.0),
                    refundId = asPageCostsLong(source["refundId"], 0L),
                    payUid = asPageCostsLong(source["payUid"], 0L),
                    payType = asPageCostsLong(source["payType"], 0L),
                    imgList = asPageCostsStringList(source["imgList"]),
                    isOffChildItem = asPageCostsBoolean(source["isOffChildItem"], true),
                    approval = toPageCostsApproval(source["approval"]),
                    lastApproval = asPageCostsString(source["lastApproval"], "未申请"),
                    createTime = asPageCostsString(source["createTime"], "")
                )
            }
        }
    }
}

/**
 * Converts one sub-item map; missing payType defaults to "其他", and nested payer, approval and
 * voucher each fall back to their empty forms.
 */
private fun toPageCostsSubItem(source: Map<String, Any?>): BillCostSubItem {
    return BillCostSubItem(
        itemId = asPageCostsLong(source["itemId"], 0L),
        money = toPageCostsMoney(source["money"]),
        remainder = toPageCostsMoney(source["remainder"]),
        payType = asPageCostsString(source["payType"], "其他"),
        payTypeId = asPageCostsLong(source["payTypeId"], 0L),
        payStatus = asPageCostsString(source["payStatus"], ""),
        payer = toPageCostsPerson(source["payer"]),
        payDate = asPageCostsString(source["payDate"], ""),
        approval = toPageCostsApproval(source["approval"]),
        voucher = toPageCostsVoucher(source["voucher"])
    )
}

/**
 * A map gives name and value separately, and name falls back to value. A scalar such as 200 gives
 * name = value = "200".
 */
private fun toPageCostsMoney(value: Any?, defaultValue: String = ""): BillItemMoney {
    val source = asPageCostsMap(value)
    return if (source.isEmpty()) {
        val raw = asPageCostsString(value, defaultValue)
        BillItemMoney(name = raw, value = raw)
    } else {
        BillItemMoney(
            name = asPageCostsString(source["name"], asPageCostsString(source["value"], defaultValue)),
            value = asPageCostsString(source["value"], defaultValue)
        )
    }
}

/**
 * The fallback id and name fill in when the source is not a map or lacks those keys.
 */
private fun toPageCostsPerson(value: Any?, fallbackUserId: String = "", fallbackName: String = ""): BillItemPerson {
    val source = asPageCostsMap(value)
    return if (source.isEmpty()) {
        BillItemPerson(userId = fallbackUserId, name = fallbackName)
    } else {
        BillItemPerson(
            userId = asPageCostsString(source["userId"], fallbackUserId),
            name = asPageCostsString(source["name"], fallbackName),
            portrait = asPageCostsString(source["portrait"], "")
        )
    }
}

/**
 * A missing approval and a missing status both read as "未申请", so items from payloads without
 * approval data get the same status.
 */
private fun toPageCostsApproval(value: Any?): BillApprovalInfo {
    val source = asPageCostsMap(value)
    return if (source.isEmpty()) {
        BillApprovalInfo(status = "未申请")
    } else {
        BillApprovalInfo(
            status = asPageCostsString(source["status"], "未申请"),
            flowId = asPageCostsLong(source["flowId"], 0L),
            flowName = asPageCostsString(source["flowName"], ""),
            recheck = asPageCostsBoolean(source["recheck"], false),
            recheckStep = asPageCostsInt(source["recheckStep"], 0),
            persons = asPageCostsAnyList(source["persons"]),
            person1 = toPageCostsApprovalPerson(source["person1"]),
            person2 = toPageCostsApprovalPerson(source["person2"]),
            person3 = toPageCostsApprovalPerson(source["person3"]),
            reply = asPageCostsString(source["reply"], ""),
            remarks = asPageCostsString(source["remarks"], ""),
            createTime = asPageCostsString(source["createTime"], ""),
        )
    }
}

/**
 * No empty check: a non-map value still produces a person with blank fields.
 */
private fun toPageCostsApprovalPerson(value: Any?): BillApprovalPersonInfo {
    val source = asPageCostsMap(value)
    return BillApprovalPersonInfo(
        name = asPageCostsString(source["name"], ""),
        userId = asPageCostsString(source["userId"], "")
    )
}

private fun toPageCostsVoucher(value: Any?): BillVoucherInfo {
    val source = asPageCostsMap(value)
    return if (source.isEmpty()) {
        BillVoucherInfo()
    } else {
        BillVoucherInfo(
            send = asPageCostsBoolean(source["send"], false),
            jie = asPageCostsString(source["jie"], ""),
            jieName = asPageCostsString(source["jieName"], ""),
            dai = asPageCostsString(source["dai"], ""),
            daiName = asPageCostsString(source["daiName"], ""),
            setting = asPageCostsString(source["setting"], ""),
            name = asPageCostsString(source["name"], ""),
            money = asPageCostsString(source["money"], ""),
            files = asPageCostsAnyList(source["files"]),
            date = asPageCostsString(source["date"], ""),
            bsId = asPageCostsLong(source["bsId"], 0L),
            vid = asPageCostsLong(source["vid"], 0L),
            first = asPageCostsBoolean(source["first"], false),
            bookset = asPageCostsString(source["bookset"], "")
        )
    }
}

/**
 * Drops entries that are not maps and maps that are empty; a non-list value gives an empty list.
 */
private fun asPageCostsMapList(value: Any?): List<Map<String, Any?>> {
    return when (value) {
        is List<*> -> value.mapNotNull { item ->
            val map = asPageCostsMap(item)
            map.takeIf { it.isNotEmpty() }
        }
        else -> emptyList()
    }
}

/**
 * Also accepts a comma-separated string: "a, b,,c" gives ["a", "b", "c"].
 */
private fun asPageCostsStringList(value: Any?): List<String> {
    return when (value) {
        is List<*> -> value.mapNotNull { item -> item?.toString() }
        is Array<*> -> value.mapNotNull { item -> item?.toString() }
        is String -> value.split(",").map { item -> item.trim() }.filter { item -> item.isNotEmpty() }
        else -> emptyList()
    }
}

/**
 * Keeps the non-null elements of a list or array; anything else gives an empty list.
 */
private fun asPageCostsAnyList(value: Any?): List<Any> {
    return when (value) {
        is List<*> -> value.filterNotNull()
        is Array<*> -> value.filterNotNull()
        else -> emptyList()
    }
}

/**
 * Keys are turned into strings and null keys are dropped. Keys that collide after conversion, such
 * as 1 and "1", keep the later entry.
 */
private fun asPageCostsMap(value: Any?): Map<String, Any?> {
    val source = value as? Map<*, *> ?: return emptyMap()
    return source.entries.mapNotNull { (key, item) ->
        key?.toString()?.let { normalizedKey -> normalizedKey to item }
    }.toMap()
}

/**
 * Blank strings count as missing, but numbers and booleans are always converted, so 0 becomes "0"
 * rather than the default.
 */
private fun asPageCostsString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        null -> defaultValue
        is String -> value.ifBlank { defaultValue }
        is Number, is Boolean -> value.toString()
        else -> value.toString().ifBlank { defaultValue }
    }
}

/**
 * Numbers are truncated (12.9 gives 12); strings are trimmed and parsed, and text that does not
 * parse falls back to the default.
 */
private fun asPageCostsLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: defaultValue
        else -> defaultValue
    }
}

/**
 * Same rules as asPageCostsLong, narrowed to Int.
 */
private fun asPageCostsInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull() ?: defaultValue
        else -> defaultValue
    }
}

/**
 * Thousands separators are removed before parsing, so "1,234.5" gives 1234.5.
 */
private fun asPageCostsDouble(value: Any?, defaultValue: Double = 0.0): Double {
    return when (value) {
        is Number -> value.toDouble()
        is String -> value.trim().replace(",", "").toDoubleOrNull() ?: defaultValue
        else -> defaultValue
    }
}

/**
 * Any nonzero number is true. The string forms are matched after trimming and lowercasing, so
 * "Yes" is true and unknown words take the default.
 */
private fun asPageCostsBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase()) {
            "1", "true", "yes", "on", "y" -> true
            "0", "false", "no", "off", "n" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}
