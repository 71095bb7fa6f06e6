/*
 * Shows the sales list of a car bill held by a BillService and keeps that list in step with edits
 * made on the separate sale page. PageSales picks one of four states: no authority, loading,
 * empty, or the list. It opens the sale route with a parameter map built from the bill. It also
 * listens for "car-sale.local-updated" events and merges each payload into the bill's saleList
 * through applyCarSaleLocalUpdateToBillService. That merge decodes loosely typed maps with the
 * asPageSales* and toPageSales* converters and finds the target row by saleId or by content keys.
 * PageSalesShakeRegistry marks the opened row so it shakes once when shown again, and
 * PageReturnStateStore can hold one pending payload per bill id.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Column
import cn.valrorio.common.models.PersonInfo
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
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
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.models.BillDetailSimpleUser
import cn.valrorio.common.models.BillItemMoney
import cn.valrorio.common.models.BillItemPerson
import cn.valrorio.common.models.BillSaleSubItem
import cn.valrorio.common.models.BillVoucherInfo
import cn.valrorio.common.models.CommonSaleItem
import cn.valrorio.common.models.SaleType
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PageReturnStateStore
import coil.compose.AsyncImage
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Route passed to onNavigate for both adding and editing a sale; the "mode" entry of the params
 * map tells the two apart.
 */
private const val ROUTE_CAR_SALE = "pages/book/car/sale/sale"
private val PAGE_SALES_EMPTY_BILL_IMAGE_WIDTH = 240.dp
private val PAGE_SALES_EMPTY_BILL_IMAGE_HEIGHT = 160.dp
private val PAGE_SALES_EMPTY_LOCK_IMAGE_WIDTH = 100.dp

/**
 * Hosts the sales tab for the bill in billService, and most parameter defaults are read from that
 * service when the call is composed. Data flows one way for display: the bill's saleList goes into
 * local state, then into the list. Edits come back either through the event listener, which writes
 * the bill and calls onSaleListChange, or through the off toggle. Navigation goes through
 * openSalePage, which saves the scroll position first so a caller can restore it with
 * initialScrollIndex and initialScrollOffset.
 */
@Composable
fun PageSales(
    modifier: Modifier = Modifier,
    billService: BillService = BillService.getInstance(),
    routeBillId: Long = resolvePageSalesRouteBillId(billService),
    initialScrollIndex: Int = 0,
    initialScrollOffset: Int = 0,
    currentTabIndex: Int = 3,
    showSaleAddBtn: Boolean = true,
    isLoading: Boolean = false,
    noSaleAuthority: Boolean = billService.getBill().noAuthority,
    isModifySale: Boolean = true,
    isStaffGetSale: Boolean = true,
    isOnlyStaffSale: Boolean = false,
    canDelSale: Boolean = billService.overviewAuth(),
    overviewAuth: Boolean = billService.overviewAuth(),
    saleStatusAuth: Boolean = billService.overviewAuth(),
    canViewSaleItem: (CommonSaleItem?) -> Boolean = { true },
    canModifySaleItem: (CommonSaleItem?) -> Boolean = { billService.overviewAuth() },
    canModifySalePerson: (CommonSaleItem?) -> Boolean = { billService.overviewAuth() },
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    onSaleListChange: (List<CommonSaleItem>) -> Unit = {},
    onScrollPositionChange: (Int, Int) -> Unit = { _, _ -> },
    onAddSaleItemClick: (() -> Unit)? = null,
    onOffSaleItem: ((Int) -> Unit)? = null
) {
    // Local copy of the bill's saleList, recreated when the bill id changes, so switching bills
    // does not keep the old rows; the effect below, the event handler and the off toggle all write
    // it.
    val saleListState = remember(billService.getBill().billId) { mutableStateOf(billService.getBill().saleList) }
    // Click lambdas and the long-lived event listener read the list and callbacks through these
    // State holders, so they see the newest values without the effects being restarted.
    val latestSaleList = rememberUpdatedState(saleListState.value)
    val latestOnScrollPositionChange = rememberUpdatedState(onScrollPositionChange)
    val latestOnSaleListChange = rememberUpdatedState(onSaleListChange)
    val displaySaleList = saleListState.value
    // Keyed on routeBillId, so the initial index and offset apply only when the bill changes;
    // negative values are clamped to 0.
    val listState = remember(routeBillId) {
        androidx.compose.foundation.lazy.LazyListState(
            firstVisibleItemIndex = initialScrollIndex.coerceAtLeast(0),
            firstVisibleItemScrollOffset = initialScrollOffset.coerceAtLeast(0)
        )
    }
    val interactionSource = remember { MutableInteractionSource() }

    // Restarts whenever the bill's saleList differs by equality from the previous key, and copies
    // it into local state so a list replaced elsewhere shows up here.
    androidx.compose.runtime.LaunchedEffect(billService.getBill().saleList) {
        saleListState.value = billService.getBill().saleList
    }

    // Reports each distinct (index, offset) pair to the latest callback; distinctUntilChanged
    // drops repeats, for example two reads of (4, 120) in a row give one call.
    androidx.compose.runtime.LaunchedEffect(listState) {
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
            .distinctUntilChanged()
            .collect { (index, offset) ->
                latestOnScrollPositionChange.value(index, offset)
            }
    }

    // Registers one listener per key set and removes it in onDispose, so recomposing with the same
    // bill does not stack listeners.
    DisposableEffect(billService, routeBillId, saleListState) {
        val eventKey = EventUtil.on("car-sale.local-updated") { payload ->
            val payloadMap = asPageSalesMap(payload)
            val payloadBillId = asPageSalesLong(payloadMap["billId"], 0L)
            // Applies the payload when either id is missing (0 or less) or both ids match. For
            // example, payload billId 12 on routeBillId 15 is ignored, while payload billId 0 is
            // applied to whichever bill is shown.
            if (payloadBillId <= 0L || routeBillId <= 0L || payloadBillId == routeBillId) {
                // If the payload says it was already applied to this bill (localAppliedBillId
                // equals a positive routeBillId), the bill's list is taken as it is. Otherwise the
                // payload is merged into the displayed list, and that merge also writes the bill.
                val nextList = if (
                    asPageSalesLong(payloadMap["localAppliedBillId"], 0L) == routeBillId &&
                    routeBillId > 0L
                ) {
                    billService.getBill().saleList
                } else {
                    applyCarSaleLocalUpdateToBillService(
                        billService = billService,
                        currentList = latestSaleList.value,
                        payload = payload
                    )
                }
                // Both the local state and the caller get the same list, so the screen and the
                // parent agree.
                saleListState.value = nextList
                latestOnSaleListChange.value(nextList)
            }
        }

        onDispose {
            EventUtil.off(eventKey)
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.TopStart
    ) {
        // Order matters here: missing authority beats loading, and loading beats an empty list, so
        // a bill without rights shows only the lock picture.
        when {
            noSaleAuthority -> PageSalesNoAuthorityState()
            isLoading -> PageSalesLoadingState()
            displaySaleList.isEmpty() -> PageSalesEmptyState(
                showNoBill = showPageSalesNoBill(
                    isModifySale = isModifySale,
                    isStaffGetSale = isStaffGetSale,
                    isOnlyStaffSale = isOnlyStaffSale
                )
            )
            else -> PageSalesList(
                detail = billService.getBill(),
                list = displaySaleList,
                routeBillId = routeBillId,
                listState = listState,
                onItemClick = { index ->
                    openSalePage(
                        saleListState = latestSaleList,
                        canViewSaleItem = canViewSaleItem,
                        routeBillId = routeBillId,
                        service = billService,
                        listState = listState,
                        onNavigate = onNavigate,
                        canDelSale = canDelSale,
                        overviewAuth = overviewAuth,
                        saleStatusAuth = saleStatusAuth,
                        canModifyInfo = canModifySaleItem,
                        canModifyPerson = canModifySalePerson,
                        onScrollPositionChange = latestOnScrollPositionChange,
                        index = index
                    )
                },
                onOffClick = { index ->
                    if (onOffSaleItem != null) {
                        // After the external handler runs, the list is re-read from the bill, so
                        // the display follows whatever the handler wrote there.
                        onOffSaleItem(index)
                        saleListState.value = billService.getBill().saleList
                    } else {
                        // Without a handler, the row's isOffChildItem flag is flipped locally and
                        // written to the bill; onSaleListChange is not called on this path.
                        toggleSaleItem(billService, latestSaleList, saleListState, index)
                    }
                }
            )
        }

        // The floating add button shows only on tab 3. Its click opens the sale page in add mode
        // (index -1) unless onAddSaleItemClick replaces that.
        if (showSaleAddBtn && currentTabIndex == 3) {
            GifResourceImage(
                resId = R.drawable.add_sale2,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 30.dp)
                    .size(70.dp)
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null
                    ) {
                        if (onAddSaleItemClick != null) {
                            onAddSaleItemClick()
                        } else {
                            openSalePage(
                                saleListState = latestSaleList,
                                canViewSaleItem = canViewSaleItem,
                                routeBillId = routeBillId,
                                service = billService,
                                listState = listState,
                                onNavigate = onNavigate,
                                canDelSale = canDelSale,
                                overviewAuth = overviewAuth,
                                saleStatusAuth = saleStatusAuth,
                                canModifyInfo = canModifySaleItem,
                                canModifyPerson = canModifySalePerson,
                                onScrollPositionChange = latestOnScrollPositionChange,
                                index = -1
                            )
                        }
                    },
                contentScale = ContentScale.Fit
            )
        }
    }
}

private fun updateSaleList(
    service: BillService,
    onSaleListChange: (List<CommonSaleItem>) -> Unit,
    state: MutableState<List<CommonSaleItem>>,
    list: List<CommonSaleItem>
) {
    service.getBill().saleList = list.toList()
    service.normalizeCostSaleLocalState()
    val processed = service.getBill().saleList
    state.value = processed
    onSaleListChange(processed)
}

/**
 * Writes one copy of the list to both the bill and the state, so later changes to the caller's
 * list object reach neither. Unlike applyCarSaleLocalUpdateToBillService, this does not call
 * normalizeCostSaleLocalState.
 */
private fun updateSaleListDisplayState(
    service: BillService,
    state: MutableState<List<CommonSaleItem>>,
    list: List<CommonSaleItem>
) {
    val cloned = list.toList()
    service.getBill().saleList = cloned
    state.value = cloned
}

/**
 * Opens the sale page for row index, or for a new sale when index is -1, and returns early when
 * canViewSaleItem rejects the row. Before navigating it does three things in order: it registers
 * the service in serviceRegistry under routeBillId, it marks the row's shake key pending in
 * PageSalesShakeRegistry for PageSaleShakeItem to consume later, and it reports the current scroll
 * position.
 */
private fun openSalePage(
    saleListState: androidx.compose.runtime.State<List<CommonSaleItem>>,
    canViewSaleItem: (CommonSaleItem?) -> Boolean,
    routeBillId: Long,
    service: BillService,
    listState: LazyListState,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    canDelSale: Boolean,
    overviewAuth: Boolean,
    saleStatusAuth: Boolean,
    canModifyInfo: (CommonSaleItem?) -> Boolean,
    canModifyPerson: (CommonSaleItem?) -> Boolean,
    onScrollPositionChange: androidx.compose.runtime.State<(Int, Int) -> Unit>,
    index: Int
) {
    // getOrNull turns -1 or an out-of-range index into null; the route params then send saleId 0
    // and an empty CommonSaleItem.
    val current = saleListState.value.getOrNull(index)
    if (!canViewSaleItem(current)) return
    serviceRegistry.setBillService(routeBillId, service)
    // For a new sale (null item, index -1) pageSaleShakeKey yields a blank key.
    PageSalesShakeRegistry.markPending(pageSaleShakeKey(current, index, routeBillId))
    onScrollPositionChange.value(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset)
    onNavigate(
        ROUTE_CAR_SALE,
        buildSaleRouteParams(
            billService = service,
            routeBillId = routeBillId,
            saleList = saleListState.value,
            index = index,
            current = current,
            canDelSale = canDelSale,
            overviewAuth = overviewAuth,
            saleStatusAuth = saleStatusAuth,
            canModifyInfo = canModifyInfo(current),
            canModifyPerson = canModifyPerson(current)
        )
    )
}

/**
 * Builds a new list in which only the row at index has isOffChildItem flipped. An index outside
 * the list changes no item but still writes the copy to the bill and the state.
 */
private fun toggleSaleItem(
    service: BillService,
    latestSaleList: State<List<CommonSaleItem>>,
    state: MutableState<List<CommonSaleItem>>,
    index: Int
) {
    val next = latestSaleList.value.mapIndexed { itemIndex, item ->
        if (itemIndex != index) return@mapIndexed item
        item.copy(
            isOffChildItem = !item.isOffChildItem
        )
    }
    updateSaleListDisplayState(service, state, next)
}

/**
 * Shows rows whose refund value is not 1 and keeps each row's position in the full list, so
 * clicks, keys and line decisions all refer to the bill's list. For example, with refunds [0, 1,
 * 2], rows 0 and 2 are shown, and tapping the second visible row calls onItemClick(2).
 */
@Composable
private fun PageSalesList(
    detail: BillDetail,
    list: List<CommonSaleItem>,
    routeBillId: Long,
    listState: LazyListState,
    onItemClick: (Int) -> Unit,
    onOffClick: (Int) -> Unit
) {
    // Recomputed only when list changes by equality, not on every recomposition.
    val visibleItems = remember(list) {
        list.mapIndexedNotNull { index, item ->
            if (item.refund.toInt() == 1) null else PageSaleEntry(index = index, item = item)
        }
    }
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        state = listState,
        horizontalAlignment = Alignment.Start
    ) {
        // Keys combine saleId with the full-list index, so unsaved rows that share saleId 0 stay
        // distinct, for example 0_3 and 0_4.
        items(
            items = visibleItems,
            key = { entry -> "${entry.item.saleId}_${entry.index}" }
        ) { entry ->
            PageSalesListItem(
                entry = entry,
                detail = detail,
                list = list,
                routeBillId = routeBillId,
                onItemClick = onItemClick,
                onOffClick = onOffClick
            )
        }
        // 100.dp matches the add button's 70.dp size plus its 30.dp bottom padding, so the last
        // row can scroll clear of the button.
        item {
            Spacer(modifier = Modifier.height(100.dp))
        }
    }
}

/**
 * The empty-bill picture gets a fixed 240 by 160 box; the lock picture gets only a 100.dp width,
 * and its height follows from ContentScale.Fit.
 */
@Composable
private fun PageSalesEmptyState(
    showNoBill: Boolean
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = 50.dp),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(if (showNoBill) R.drawable.no_bill_item else R.drawable.lock_sale_detail),
            contentDescription = null,
            modifier = if (showNoBill) {
                Modifier.size(
                    width = PAGE_SALES_EMPTY_BILL_IMAGE_WIDTH,
                    height = PAGE_SALES_EMPTY_BILL_IMAGE_HEIGHT
                )
            } else {
                Modifier.width(PAGE_SALES_EMPTY_LOCK_IMAGE_WIDTH)
            },
            contentScale = ContentScale.Fit
        )
    }
}

@Composable
private fun PageSalesNoAuthorityState() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(R.drawable.lock_sale_detail),
            contentDescription = null,
            modifier = Modifier.width(100.dp),
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * The loading picture is loaded by Coil's AsyncImage from a drawable id and placed near the top
 * instead of centred.
 */
@Composable
private fun PageSalesLoadingState() {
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

// One sale row inside its shake wrapper; the sale type, person and date shown come from the bill.
@Composable
private fun PageSalesListItem(
    entry: PageSaleEntry,
    detail: BillDetail,
    list: List<CommonSaleItem>,
    routeBillId: Long,
    onItemClick: (Int) -> Unit,
    onOffClick: (Int) -> Unit,
) {
    // The key is built from the same saleId, full-list index and bill id that openSalePage uses,
    // so the row that was opened finds its pending mark.
    PageSaleShakeItem(pageSaleShakeKey(entry.item, entry.index, routeBillId)) {
        Column(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
            // showLine and isLast are computed on the full list, including rows that are hidden
            // because their refund value is 1.
            BillItem(
                type = "收入",
                sale = entry.item,
                saleType = resolvePageSalesSaleType(detail),
                salePerson = resolvePageSalesPersonName(detail),
                salePersonPortrait = resolvePageSalesPersonPortrait(detail),
                saleDate = detail.saleDate,
                index = entry.index,
                showLine = showPageSaleLine(list, entry.index),
                isLast = isPageSaleLast(list, entry.index),
                list = list,
                onItemClick = { onItemClick(entry.index) },
                onOffClick = { onOffClick(entry.index) },
            )
        }
    }
}

/**
 * Reads the pending mark for shakeKey once per key through PageSalesShakeRegistry.consume. If a
 * mark was pending, the row shakes once and onShakeEnd clears the flag, so later recompositions
 * with the same key do not shake again.
 */
@Composable
fun PageSaleShakeItem(
    shakeKey: String,
    content: @Composable () -> Unit
) {
    var shouldShake by remember(shakeKey) {
        mutableStateOf(PageSalesShakeRegistry.consume(shakeKey))
    }
    // The start time is 0 while idle; each time shouldShake becomes true it takes a fresh
    // nanoTime, which ReturnShakeBox receives as its trigger.
    val shakeStartTime = remember(shouldShake, shakeKey) { if (shouldShake) System.nanoTime() else 0L }
    ReturnShakeBox(
        trigger = shakeStartTime,
        active = shouldShake,
        onShakeEnd = { shouldShake = false },
        content = content
    )
}

/**
 * Prefers saleId, so a saved row keeps its key when it moves. Unsaved rows fall back to the index,
 * and a null item at index -1 gets a blank key. For example, bill 7 with saleId 42 gives
 * car_create_sale_7_42, and saleId 0 at index 3 gives car_create_sale_7_idx_3.
 */
fun pageSaleShakeKey(
    item: CommonSaleItem?,
    index: Int,
    billId: Long
): String {
    val saleId = item?.saleId ?: 0L
    if (saleId > 0L) return "car_create_sale_${billId}_$saleId"
    return if (index >= 0) "car_create_sale_${billId}_idx_$index" else ""
}

/**
 * True when the row has refund 0 and the next row in the full list has refund 2. The check index <
 * lastIndex returns false for the last row before list[index + 1] is read.
 */
fun showPageSaleLine(
    list: List<CommonSaleItem>,
    index: Int
): Boolean {
    return index < list.lastIndex &&
        list[index].refund.toInt() == 0 &&
        list[index + 1].refund.toInt() == 2
}

/**
 * True when every later row has refund 1, which PageSalesList hides; the final row has no later
 * rows, so it also gets true. For example, with refunds [0, 2, 1], index 1 is last and index 0 is
 * not.
 */
fun isPageSaleLast(
    list: List<CommonSaleItem>,
    index: Int
): Boolean {
    return ((index + 1) until list.size).all { list[it].refund.toInt() == 1 }
}

/**
 * Copies the bill's sale type into the row view model and uses "全款销售" when the stored type is
 * blank.
 */
fun resolvePageSalesSaleType(
    bill: BillDetail
): BillItemSaleTypeView {
    return BillItemSaleTypeView(
        money = bill.saleType.money,
        downPayment = bill.saleType.downPayment,
        monthlyMoney = bill.saleType.monthlyMoney,
        type = bill.saleType.type.ifBlank { "全款销售" }
    )
}

/**
 * The trimmed salePersonInfo name wins; the trimmed plain salePerson string is used only when that
 * name is empty.
 */
fun resolvePageSalesPersonName(bill: BillDetail): String {
    val name = bill.salePersonInfo.name.trim()
    return if (name.isNotEmpty()) name else bill.salePerson.trim()
}

/**
 * Gives a blank portrait when no person name resolves; otherwise it returns
 * bill.portrait.salePerson as stored.
 */
fun resolvePageSalesPersonPortrait(bill: BillDetail): String {
    if (resolvePageSalesPersonName(bill).isEmpty()) return ""
    return bill.portrait.salePerson
}

/**
 * Packs everything the sale route receives and reads the bill at click time, so the map reflects
 * the bill as it is when tapped. index >= 0 selects edit mode and the edit title; otherwise it
 * selects add mode. billId and routeBillId carry the same value, and carSystem is sent under two
 * keys. The nested salePerson userId uses salePersonInfo.userId when it is positive, otherwise
 * salePersonId parsed as a number, otherwise 0.
 */
private fun buildSaleRouteParams(
    billService: BillService,
    routeBillId: Long,
    saleList: List<CommonSaleItem>,
    index: Int,
    current: CommonSaleItem?,
    canDelSale: Boolean,
    overviewAuth: Boolean,
    saleStatusAuth: Boolean,
    canModifyInfo: Boolean,
    canModifyPerson: Boolean
): Map<String, Any?> {
    val bill = billService.getBill()
    // Uses bookId from the route params. When that is missing or not a number, it falls back to
    // bookService.bookId if positive, else to bookManagerService.currentBookId; the fallback is
    // evaluated even when it is not needed.
    val bookId = asPageSalesLong(
        billService.getRouteParams()["bookId"],
        bookService.bookId.takeIf { it > 0L } ?: bookManagerService.currentBookId
    )
    // If no book exists for that id, the no-argument getBook() is used, and a null book sends ""
    // for the vip flag and false for bookDetails.
    val book = bookService.getBook(bookId) ?: bookService.getBook()
    val target = billService.targetParams()
    val bookRole = billService.currentBookRole()
    return mapOf(
        "mode" to if (index >= 0) "edit" else "add",
        "index" to index,
        "billId" to routeBillId,
        "routeBillId" to routeBillId,
        "bookId" to bookId,
        "saleId" to (current?.saleId ?: 0L),
        "title" to if (index >= 0) "修改收入项" else "记一笔收入",
        "billType" to bill.billType.ifBlank { "二手车" },
        "carSystem" to bill.carSystem,
        "carTip" to bill.carSystem,
        "shareContent" to "",
        "closed" to bill.closed,
        "canDelSale" to canDelSale,
        "canModifyInfo" to canModifyInfo,
        "canModifyPerson" to canModifyPerson,
        "saleStatus" to bill.saleStatus.ifBlank { "库存" },
        "saleStatusAuth" to saleStatusAuth,
        "overviewAuth" to overviewAuth,
        "targetName" to asPageSalesString(target?.get("name"), ""),
        "bookOwnerVip" to (book?.owner?.vip ?: ""),
        "bookRole" to bookRole,
        "bookDetails" to (book?.bookDetails ?: false),
        "bill" to bill,
        "sale" to (current ?: CommonSaleItem()),
        "saleList" to saleList,
        "saleArray" to bill.saleArray,
        "saleData" to mapOf(
            "salePerson" to mapOf(
                "name" to resolvePageSalesPersonName(bill),
                "userId" to (bill.salePersonInfo.userId.takeIf { it > 0L } ?: asPageSalesLong(bill.salePersonId, 0L))
            ),
            "saleDate" to bill.saleDate,
            "portrait" to resolvePageSalesPersonPortrait(bill),
            "saleType" to mapOf(
                "type" to bill.saleType.type.ifBlank { "全款销售" },
                "money" to bill.saleType.money,
                "downPayment" to bill.saleType.downPayment,
                "monthlyMoney" to bill.saleType.monthlyMoney,
                "loanCompany" to bill.saleType.loanCompany
            )
        ),
        "customer" to bill.customer
    )
}

/**
 * Returns the bill's own id when it is nonzero, including negative ids. Otherwise it tries the
 * route params routeBillId, then billId, then id. For example, {billId: "9", id: 5} gives 9, and
 * an unparsable routeBillId such as "x" also falls through to 9.
 */
private fun resolvePageSalesRouteBillId(
    billService: BillService
): Long {
    val billId = billService.getBill().billId
    if (billId != 0L) return billId
    return asPageSalesLong(
        billService.getRouteParams()["routeBillId"],
        asPageSalesLong(
            billService.getRouteParams()["billId"],
            asPageSalesLong(billService.getRouteParams()["id"], 0L)
        )
    )
}

/**
 * Merges one payload into currentList and writes the result to the bill's saleList. It then
 * rebuilds saleArray, copies any bill-level fields the payload carried, and normalizes. The
 * returned list is read back from the bill after normalizeCostSaleLocalState, not the merged list
 * itself.
 */
fun applyCarSaleLocalUpdateToBillService(
    billService: BillService,
    currentList: List<CommonSaleItem> = billService.getBill().saleList,
    payload: Any?
): List<CommonSaleItem> {
    val result = applyPageSalesPayload(currentList, payload)
    billService.getBill().saleList = result.saleList
    // saleArray is built from the merged list before normalization, using each row's name or else
    // its saleName, trimmed, with blanks dropped. For example, names " A " and "" with saleName
    // "B" give ["A", "B"].
    billService.getBill().saleArray = result.saleList
        .map { item ->
            (item.name.ifBlank { item.saleName }).trim()
        }
        .filter { it.isNotBlank() }
    applyPageSalesBillFields(billService, result)
    billService.normalizeCostSaleLocalState()
    return billService.getBill().saleList
}

/**
 * One store key per bill id, so pending payloads for different bills do not collide.
 */
private fun pendingCarSaleLocalUpdateKey(billId: Long): String {
    return "car-create.pending-sale-local-updated.$billId"
}

/**
 * Bill id 0 and null payloads are ignored, and every payload for the same bill uses the same key.
 */
fun storePendingCarSaleLocalUpdate(billId: Long, payload: Any?) {
    if (billId == 0L || payload == null) return
    PageReturnStateStore.put(pendingCarSaleLocalUpdateKey(billId), payload)
}

/**
 * Takes the payload out of the store under the bill's key; bill id 0 returns null without touching
 * the store.
 */
fun consumePendingCarSaleLocalUpdate(billId: Long): Any? {
    if (billId == 0L) return null
    return PageReturnStateStore.take(pendingCarSaleLocalUpdateKey(billId))
}

fun clearPendingCarSaleLocalUpdate(billId: Long) {
    if (billId == 0L) return
    PageReturnStateStore.remove(pendingCarSaleLocalUpdateKey(billId))
}

/**
 * Applies one edit payload to a copy of currentList, choosing the action by the "type" string. An
 * unknown type leaves the rows as they are, but the bill-level fields are still collected.
 */
private fun applyPageSalesPayload(
    currentList: List<CommonSaleItem>,
    payload: Any?
): PageSalesPayloadResult {
    val input = asPageSalesMap(payload)
    val type = asPageSalesString(input["type"], "")
    val index = asPageSalesInt(input["index"], -1)
    // The sale comes from "sale", or else from the first non-empty map in "saleList".
    val saleRaw = toPageSalesCommonSaleItem(input["sale"])
        ?: asPageSalesMapList(input["saleList"]).firstOrNull()?.let(::toPageSalesCommonSaleItem)
    // An explicit "saleId" in the payload wins, then saleRaw's saleId, then 0.
    val saleId = asPageSalesLong(input["saleId"], saleRaw?.saleId ?: 0L)
    val originSale = toPageSalesCommonSaleItem(input["originSale"])
    val nextList = currentList.toMutableList()

    when (type) {
        "新增" -> {
            // Replaces the row that has the same positive saleId, so a repeated add does not
            // duplicate it; otherwise the sale is appended. A new sale with refund 2 and a
            // refundId marks the row with that saleId as refund 1 and points it back at the new
            // sale. For example, adding sale 90 with refundId 50 sets row 50 to refund 1, refundId
            // 90.
            if (saleRaw != null) {
                val existingIndex = when {
                    saleRaw.saleId > 0L -> nextList.indexOfFirst { it.saleId == saleRaw.saleId }
                    else -> -1
                }
                if (existingIndex >= 0) {
                    nextList[existingIndex] = saleRaw
                } else {
                    nextList.add(saleRaw)
                }
                if (saleRaw.refund.toInt() == 2 && saleRaw.refundId > 0L) {
                    val refundedIndex = nextList.indexOfFirst { it.saleId == saleRaw.refundId }
                    if (refundedIndex >= 0) {
                        nextList[refundedIndex] = nextList[refundedIndex].copy(
                            refund = 1.0,
                            refundId = saleRaw.saleId
                        )
                    }
                }
            }
        }

        "修改", "审批" -> {
            // The edited sale replaces the located row in place; when no row can be located (-1),
            // the edit is dropped.
            if (saleRaw != null) {
                val nextIndex = applyPageSalesPayloadNextIndex(
                    originSale = originSale,
                    index = index,
                    list = nextList,
                    saleId = saleId,
                    saleRaw = saleRaw,
                    input = input
                )
                if (nextIndex in nextList.indices) {
                    nextList[nextIndex] = saleRaw
                }
            }
        }

        "删除" -> {
            // Removes the located row. If that row was a refund entry (refund 2), the row with its
            // refundId is removed as well.
            val nextIndex = applyPageSalesPayloadNextIndex(
                originSale = originSale,
                index = index,
                list = nextList,
                saleId = saleId,
                saleRaw = saleRaw,
                input = input
            )
            val removed = if (nextIndex in nextList.indices) {
                nextList[nextIndex].also { nextList.removeAt(nextIndex) }
            } else {
                null
            }
            val refundId = when {
                removed?.refund?.toInt() == 2 -> removed.refundId
                else -> 0L
            }
            if (refundId > 0L) {
                val refundedIndex = nextList.indexOfFirst { it.saleId == refundId }
                if (refundedIndex >= 0) {
                    nextList.removeAt(refundedIndex)
                }
            }
        }

        "还原" -> {
            // Removes the located row and, when its refundId is positive, resets the row with that
            // saleId to refund 0 with no refundId. For example, restoring entry 90 with refundId
            // 50 deletes 90 and puts 50 back to refund 0.
            val nextIndex = applyPageSalesPayloadNextIndex(
                originSale = originSale,
                index = index,
                list = nextList,
                saleId = saleId,
                saleRaw = saleRaw,
                input = input
            )
            val refundId = if (nextIndex in nextList.indices) {
                nextList[nextIndex].refundId.also {
                    nextList.removeAt(nextIndex)
                }
            } else {
                0L
            }
            if (refundId > 0L) {
                val refundedIndex = nextList.indexOfFirst { it.saleId == refundId }
                if (refundedIndex >= 0) {
                    nextList[refundedIndex] = nextList[refundedIndex].copy(
                        refund = 0.0,
                        refundId = 0L
                    )
                }
            }
        }
    }

    // saleDate and portrait are set whenever their key is present, even when the value is blank.
    // salePerson and saleType also need a non-empty map. Fields left null are skipped by
    // applyPageSalesBillFields.
    return PageSalesPayloadResult(
        saleList = nextList,
        saleDate = if (input.containsKey("saleDate")) asPageSalesString(input["saleDate"], "") else null,
        salePerson = input["salePerson"]?.let(::toPageSalesSimpleUserOrNull),
        saleType = input["saleType"]?.let(::toPageSalesSaleTypeOrNull),
        portrait = if (input.containsKey("portrait")) asPageSalesString(input["portrait"], "") else null
    )
}

/**
 * Content fingerprint used to find a row when its saleId cannot: name, money, time, remarks,
 * receipt date, refund, refundId and sub-item count, joined by "|". Because the joined key always
 * contains separators, it is blank only for a null item.
 */
private fun applyPageSalesPayloadSyncKey(item: CommonSaleItem?): String {
    if (item == null) return ""
    return listOf(
        item.name.ifBlank { item.saleName }.trim(),
        item.allMoney.value.ifBlank { item.allMoney.name },
        item.createTime.ifBlank { item.saleTime },
        item.remarks.trim(),
        item.receiptDate.trim(),
        item.refund.toInt().toString(),
        item.refundId.toString(),
        item.items.size.toString()
    ).joinToString(separator = "|")
}

/**
 * Uses only name, refund and refundId, so it still matches after the money, dates or remarks of a
 * row were edited.
 */
private fun applyPageSalesPayloadLooseKey(item: CommonSaleItem?): String {
    if (item == null) return ""
    return listOf(
        item.name.ifBlank { item.saleName }.trim(),
        item.refund.toInt().toString(),
        item.refundId.toString()
    ).joinToString(separator = "|")
}

/**
 * Looks up a positive saleId first, then the first row whose full fingerprint equals the
 * snapshot's; a null snapshot returns -1.
 */
private fun applyPageSalesPayloadFindSnapshot(
    list: List<CommonSaleItem>,
    snapshot: CommonSaleItem?
): Int {
    if (snapshot == null) return -1
    if (snapshot.saleId > 0L) {
        val bySaleId = list.indexOfFirst { it.saleId == snapshot.saleId }
        if (bySaleId >= 0) return bySaleId
    }
    val targetKey = applyPageSalesPayloadSyncKey(snapshot)
    if (targetKey.isBlank()) return -1
    return list.indexOfFirst { applyPageSalesPayloadSyncKey(it) == targetKey }
}

private fun applyPageSalesPayloadFindBySaleId(
    saleId: Long,
    list: List<CommonSaleItem>
): Int {
    if (saleId <= 0L) return -1
    return list.indexOfFirst { it.saleId == saleId }
}

/**
 * Finds the row a modify, approve, delete or restore payload refers to, trying the strictest
 * evidence first and returning -1 when nothing fits. For example, with no saleIds, names [A, B,
 * A], saleName A and index 1, the content steps fail, and the name step finds two matches not
 * including 1. The last step then returns 1 because it is in range.
 */
private fun applyPageSalesPayloadNextIndex(
    originSale: CommonSaleItem?,
    index: Int,
    list: List<CommonSaleItem>,
    saleId: Long,
    saleRaw: CommonSaleItem?,
    input: Map<String, Any?>
): Int {
    // First, a positive saleId found in the list decides.
    applyPageSalesPayloadFindBySaleId(saleId, list).takeIf { it >= 0 }?.let { return@applyPageSalesPayloadNextIndex it }
    val originSaleKey = applyPageSalesPayloadSyncKey(originSale)
    // Next, the given index is used if its row still has originSale's fingerprint.
    if (index >= 0 && index < list.size && originSaleKey.isNotBlank() && applyPageSalesPayloadSyncKey(list[index]) == originSaleKey) {
        return index
    }
    // Next, any row matching originSale by saleId or fingerprint is used.
    val snapshotIndex = applyPageSalesPayloadFindSnapshot(list, originSale)
    if (snapshotIndex >= 0) return snapshotIndex
    // The looser guesses below run only when neither the payload nor originSale has a positive
    // saleId, so a saved sale that is no longer listed resolves to -1 instead of hitting another
    // row.
    if (saleId <= 0L && (originSale?.saleId ?: 0L) <= 0L) {
        val saleKey = applyPageSalesPayloadSyncKey(saleRaw)
        // Next, the index is used if its row matches saleRaw's fingerprint, then any row that
        // matches saleRaw.
        if (index >= 0 && index < list.size && saleKey.isNotBlank() && applyPageSalesPayloadSyncKey(list[index]) == saleKey) {
            return index
        }
        applyPageSalesPayloadFindSnapshot(list, saleRaw).takeIf { it >= 0 }?.let { return@applyPageSalesPayloadNextIndex it }
        // Next, the index is used if its row has the same name, refund and refundId as originSale
        // or saleRaw.
        if (index >= 0 && index < list.size) {
            val looseKey = applyPageSalesPayloadLooseKey(list[index])
            if (looseKey == applyPageSalesPayloadLooseKey(originSale) || looseKey == applyPageSalesPayloadLooseKey(saleRaw)) {
                return index
            }
        }
        if (saleId <= 0L) {
            // Compares against the payload's "saleName" and returns the given index if it is among
            // the matches, or else the single match when exactly one row has that name.
            val saleName = asPageSalesString(input["saleName"], "").trim()
            val sameNameIndices = list.indices.filter { listIndex ->
                list[listIndex].name.ifBlank { list[listIndex].saleName }.trim() == saleName
            }
            if (sameNameIndices.contains(index)) return index
            if (sameNameIndices.size == 1) return sameNameIndices.first()
        }
        // Finally, any in-range index is accepted.
        if (index >= 0 && index < list.size) {
            return index
        }
    }
    return -1
}

/**
 * Copies only the fields the payload carried. A person sets both the plain salePerson name and
 * salePersonInfo, and a portrait replaces only the salePerson entry of the bill's portrait.
 */
private fun applyPageSalesBillFields(
    billService: BillService,
    result: PageSalesPayloadResult
) {
    result.saleDate?.let { billService.getBill().saleDate = it }
    result.salePerson?.let {
        billService.getBill().salePerson = it.name
        billService.getBill().salePersonInfo = PersonInfo(name = it.name, userId = it.userId)
    }
    result.saleType?.let { billService.getBill().saleType = it }
    result.portrait?.let {
        billService.getBill().portrait = billService.getBill().portrait.copy(
            salePerson = it
        )
    }
}

/**
 * A CommonSaleItem is passed through unchanged; non-maps and empty maps give null. Paired keys
 * fall back on each other: saleId and id, saleName and name, saleTime and receiptDate, and payee
 * falls back to payUid and bookkeeper. saleAmount falls back to the parsed allMoney value, so
 * {allMoney: {value: "1,200"}} gives 1200.0. A missing isOffChildItem reads as true, and a missing
 * lastApproval reads as "未申请".
 */
private fun toPageSalesCommonSaleItem(value: Any?): CommonSaleItem? {
    if (value is CommonSaleItem) return value
    val map = asPageSalesMap(value)
    if (map.isEmpty()) return null
    return CommonSaleItem(
        saleId = asPageSalesLong(map["saleId"], asPageSalesLong(map["id"], 0L)),
        saleName = asPageSalesString(map["saleName"], asPageSalesString(map["name"], "")),
        saleAmount = asPageSalesDouble(map["saleAmount"], asPageSalesDouble(toPageSalesMoney(map["allMoney"], asPageSalesString(map["money"], asPageSalesString(map["saleAmount"], ""))).value, 0.0)),
        saleTime = asPageSalesString(map["saleTime"], asPageSalesString(map["receiptDate"], "")),
        name = asPageSalesString(map["name"], asPageSalesString(map["saleName"], "")),
        ownerId = asPageSalesString(map["ownerId"], ""),
        owner = asPageSalesString(map["owner"], ""),
        itemId = asPageSalesLong(map["itemId"], 0L),
        allMoney = toPageSalesMoney(map["allMoney"], asPageSalesString(map["money"], asPageSalesString(map["saleAmount"], ""))),
        saleStatus = asPageSalesString(map["saleStatus"], ""),
        payee = toPageSalesPerson(map["payee"], asPageSalesString(map["payUid"], ""), asPageSalesString(map["bookkeeper"], "")),
        receiptDate = asPageSalesString(map["receiptDate"], asPageSalesString(map["saleTime"], "")),
        items = asPageSalesMapList(map["items"]).map(::toPageSalesSubItem),
        remarks = asPageSalesString(map["remarks"], ""),
        type = asPageSalesString(map["type"], ""),
        refund = asPageSalesDouble(map["refund"], 0.0),
        refundId = asPageSalesLong(map["refundId"], 0L),
        payUid = asPageSalesLong(map["payUid"], 0L),
        payType = asPageSalesLong(map["payType"], 0L),
        imgList = asPageSalesStringList(map["imgList"]),
        isOffChildItem = asPageSalesBoolean(map["isOffChildItem"], true),
        approval = toPageSalesApproval(map["approval"]),
        lastApproval = asPageSalesString(map["lastApproval"], "未申请"),
        createTime = asPageSalesString(map["createTime"], "")
    )
}

/**
 * Each sub-item map is decoded field by field; a missing payType reads as "其他", and payee has no
 * fallback ids.
 */
private fun toPageSalesSubItem(map: Map<String, Any?>): BillSaleSubItem {
    return BillSaleSubItem(
        itemId = asPageSalesLong(map["itemId"], 0L),
        money = toPageSalesMoney(map["money"], ""),
        remainder = toPageSalesMoney(map["remainder"], ""),
        serviceCharge = toPageSalesMoney(map["serviceCharge"], ""),
        payType = asPageSalesString(map["payType"], "其他"),
        payTypeId = asPageSalesLong(map["payTypeId"], 0L),
        saleStatus = asPageSalesString(map["saleStatus"], ""),
        payee = toPageSalesPerson(map["payee"], "", ""),
        receiptDate = asPageSalesString(map["receiptDate"], ""),
        approval = toPageSalesApproval(map["approval"]),
        voucher = toPageSalesVoucher(map["voucher"])
    )
}

/**
 * A map gives name and value, and the name falls back to the value. Any other input becomes both
 * name and value as text; for example, 500.0 gives "500.0" for both.
 */
private fun toPageSalesMoney(value: Any?, defaultName: String = ""): BillItemMoney {
    val map = asPageSalesMap(value)
    if (map.isEmpty()) {
        val literal = asPageSalesString(value, defaultName)
        return BillItemMoney(name = literal, value = literal)
    }
    return BillItemMoney(
        name = asPageSalesString(map["name"], asPageSalesString(map["value"], defaultName)),
        value = asPageSalesString(map["value"], defaultName)
    )
}

/**
 * The fallbacks fill only missing or blank keys, and a non-map input gives a person without a
 * portrait.
 */
private fun toPageSalesPerson(
    value: Any?,
    fallbackUserId: String = "",
    fallbackName: String = ""
): BillItemPerson {
    val map = asPageSalesMap(value)
    if (map.isEmpty()) {
        return BillItemPerson(userId = fallbackUserId, name = fallbackName)
    }
    return BillItemPerson(
        userId = asPageSalesString(map["userId"], fallbackUserId),
        name = asPageSalesString(map["name"], fallbackName),
        portrait = asPageSalesString(map["portrait"], "")
    )
}

/**
 * A non-map or empty input gives an approval whose only set field is status "未申请".
 */
private fun toPageSalesApproval(value: Any?): BillApprovalInfo {
    val map = asPageSalesMap(value)
    if (map.isEmpty()) {
        return BillApprovalInfo(status = "未申请")
    }
    return BillApprovalInfo(
        status = asPageSalesString(map["status"], "未申请"),
        flowId = asPageSalesLong(map["flowId"], 0L),
        flowName = asPageSalesString(map["flowName"], ""),
        recheck = asPageSalesBoolean(map["recheck"], false),
        recheckStep = asPageSalesInt(map["recheckStep"], 0),
        persons = asPageSalesAnyList(map["persons"]),
        person1 = toPageSalesApprovalPerson(map["person1"]),
        person2 = toPageSalesApprovalPerson(map["person2"]),
        person3 = toPageSalesApprovalPerson(map["person3"]),
        reply = asPageSalesString(map["reply"], ""),
        remarks = asPageSalesString(map["remarks"], ""),
        createTime = asPageSalesString(map["createTime"], "")
    )
}

/**
 * Returns a person even for a non-map input, with blank name and userId.
 */
private fun toPageSalesApprovalPerson(value: Any?): BillApprovalPersonInfo {
    val map = asPageSalesMap(value)
    return BillApprovalPersonInfo(
        name = asPageSalesString(map["name"], ""),
        userId = asPageSalesString(map["userId"], "")
    )
}

private fun toPageSalesVoucher(value: Any?): BillVoucherInfo {
    val map = asPageSalesMap(value)
    if (map.isEmpty()) {
        return BillVoucherInfo()
    }
    return BillVoucherInfo(
        send = asPageSalesBoolean(map["send"], false),
        jie = asPageSalesString(map["jie"], ""),
        jieName = asPageSalesString(map["jieName"], ""),
        dai = asPageSalesString(map["dai"], ""),
        daiName = asPageSalesString(map["daiName"], ""),
        setting = asPageSalesString(map["setting"], ""),
        name = asPageSalesString(map["name"], ""),
        money = asPageSalesString(map["money"], ""),
        files = asPageSalesAnyList(map["files"]),
        date = asPageSalesString(map["date"], ""),
        bsId = asPageSalesLong(map["bsId"], 0L),
        vid = asPageSalesLong(map["vid"], 0L),
        first = asPageSalesBoolean(map["first"], false),
        bookset = asPageSalesString(map["bookset"], "")
    )
}

/**
 * Returns null for missing input, so applyPageSalesBillFields leaves the bill's person as it is.
 */
private fun toPageSalesSimpleUserOrNull(value: Any?): BillDetailSimpleUser? {
    val map = asPageSalesMap(value)
    if (map.isEmpty()) return null
    return BillDetailSimpleUser(
        userId = asPageSalesLong(map["userId"], 0L),
        name = asPageSalesString(map["name"], "")
    )
}

/**
 * Returns null for missing input; a present map without a type reads as "全款销售".
 */
private fun toPageSalesSaleTypeOrNull(value: Any?): SaleType? {
    val map = asPageSalesMap(value)
    if (map.isEmpty()) return null
    return SaleType(
        money = asPageSalesString(map["money"], ""),
        downPayment = asPageSalesString(map["downPayment"], ""),
        monthlyMoney = asPageSalesString(map["monthlyMoney"], ""),
        type = asPageSalesString(map["type"], "全款销售"),
        loanCompany = asPageSalesString(map["loanCompany"], "")
    )
}

/**
 * Non-list input gives an empty list, and elements that are not maps or are empty are dropped.
 */
private fun asPageSalesMapList(value: Any?): List<Map<String, Any?>> {
    return when (value) {
        is List<*> -> value.mapNotNull { asPageSalesMap(it).takeIf { item -> item.isNotEmpty() } }
        else -> emptyList()
    }
}

/**
 * Lists and arrays drop only null elements, while a string is split on commas, trimmed and cleared
 * of blanks. For example, "a.jpg, ,b.jpg" gives [a.jpg, b.jpg].
 */
private fun asPageSalesStringList(value: Any?): List<String> {
    return when (value) {
        is List<*> -> value.mapNotNull { it?.toString() }
        is Array<*> -> value.mapNotNull { it?.toString() }
        is String -> value.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        else -> emptyList()
    }
}

private fun asPageSalesAnyList(value: Any?): List<Any> {
    return when (value) {
        is List<*> -> value.filterNotNull()
        is Array<*> -> value.filterNotNull()
        else -> emptyList()
    }
}

/**
 * Keys become strings and null keys are dropped. When two keys print the same, such as 1 and "1",
 * toMap keeps the later one.
 */
private fun asPageSalesMap(value: Any?): Map<String, Any?> {
    return (value as? Map<*, *>)
        ?.mapNotNull { (key, mapValue) ->
            key?.toString()?.let { it to mapValue }
        }
        ?.toMap()
        .orEmpty()
}

/**
 * Blank strings fall back to the default, but numbers and booleans always become their text; for
 * example, 3.0 gives "3.0".
 */
private fun asPageSalesString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        null -> defaultValue
        is String -> value.ifBlank { defaultValue }
        is Number, is Boolean -> value.toString()
        else -> value.toString().ifBlank { defaultValue }
    }
}

/**
 * Numbers are truncated, so 12.9 gives 12. Strings must be whole numbers after trimming, so "12.9"
 * gives the default.
 */
private fun asPageSalesLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: defaultValue
        else -> defaultValue
    }
}

/**
 * Strings follow the same rules as the Long version; numbers outside Int range are converted by
 * Number.toInt.
 */
private fun asPageSalesInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull() ?: defaultValue
        else -> defaultValue
    }
}

/**
 * Commas are stripped from strings before parsing, so "1,234.5" gives 1234.5.
 */
private fun asPageSalesDouble(value: Any?, defaultValue: Double = 0.0): Double {
    return when (value) {
        is Number -> value.toDouble()
        is String -> value.trim().replace(",", "").toDoubleOrNull() ?: defaultValue
        else -> defaultValue
    }
}

/**
 * Numbers count as true when nonzero after toInt, so 0.5 reads as false. Words outside the two
 * lists give the default.
 */
private fun asPageSalesBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase()) {
            "1", "y", "yes", "true", "on" -> true
            "0", "n", "no", "false", "off" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}

/**
 * The result equals isModifySale || isStaffGetSale, and isOnlyStaffSale does not change it. For
 * example, with modify false and staff false the lock picture is shown, and with either one true
 * the empty-bill picture is shown.
 */
private fun showPageSalesNoBill(
    isModifySale: Boolean,
    isStaffGetSale: Boolean,
    isOnlyStaffSale: Boolean
): Boolean {
    return if (isOnlyStaffSale && isStaffGetSale && !isModifySale) {
        true
    } else {
        isModifySale || (isStaffGetSale && !isOnlyStaffSale)
    }
}
