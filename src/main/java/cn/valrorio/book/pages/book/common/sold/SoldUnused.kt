/*
 * Extension functions on CommonSoldState route a bill click and connect the sold list to outside
 * events. onBillClick checks the select-mode state and sends the bill either to the edit page or
 * to the selection path. The selection path updates selectedBillIds, then reports the selection
 * through emitShareList. registerSoldEventListeners takes a DisposableEffectScope and subscribes
 * to book changes and three sold events, each of which ends in loadFirstPage. It returns the
 * onDispose result that removes every one of those subscriptions, along with onBillSelected.
 */
package cn.valrorio.book.pages.book.common.sold

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.models.SoldFilterParams
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.services.bookSoldBillService
import cn.valrorio.common.components.DatePickerBoth
import cn.valrorio.common.components.DatePickerBothConfig
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.customKeyboardSafeAreaBottom
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.SoldCondition
import cn.valrorio.common.components.LabelPickerOptions
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.ui.res.colorResource
import cn.valrorio.common.components.SoldItem
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.ui.unit.sp

// Declarations of another version of the sold page that nothing calls (left out of the build).

fun CommonSoldState.onBillClick(bill: Bill) {
    // Select mode takes priority, and the return keeps a selection click from also opening the
    // edit page.
    if (readSelectMode(isSelectMode)) {
        onSelectedBillClick(bill)
        return
    }
    onNormalBillClick(bill)
}

private fun CommonSoldState.onNormalBillClick(bill: Bill) {
    Uni.hideKeyboard()
    // The route and title are fixed, and the clicked bill is passed whole in the params map.
    navigateChild(
        route = "pages/book/car/create/create",
        params = mapOf("title" to "修改车辆", "bill" to bill)
    )
}

private fun CommonSoldState.onSelectedBillClick(bill: Bill) {
    Uni.hideKeyboard()
    // Wholesale mode is checked before the channel check and the selection update, so in that mode
    // a click never changes selectedBillIds.
    if (readWholesaleMode(isWholesaleMode)) {
        wholesaleCarPicker(onWholesaleCarPick).invoke(bill)
        EventUtil.fire("wholesale-car", mapOf("car" to bill))
        return
    }
    // In "微店" mode a bill without an external bidding price cannot be selected.
    if (readSaleMode(saleMode) == "微店" && bill.externalBiddingPrice.isBlank()) {
        Uni.showToast("请填写线上店铺标价或线下店铺标价")
        return
    }
    writeSelectedBillIds(
        selectedBillIds,
        if (readRouteBookId(routeBookId) == -1L) {
            // With routeBookId -1 the click toggles the bill in a multi-select list: with [3, 7],
            // clicking 7 gives [3] and clicking 9 gives [3, 7, 9].
            if (readSelectedBillIds(selectedBillIds).contains(bill.billId)) {
                readSelectedBillIds(selectedBillIds).filterNot { it == bill.billId }
            } else {
                readSelectedBillIds(selectedBillIds) + bill.billId
            }
        } else {
            // With a route book set, at most one id is kept. Clicking the selected bill clears the
            // list, and clicking another replaces it, so [3] becomes [9].
            if (readSelectedBillIds(selectedBillIds).contains(bill.billId)) {
                emptyList()
            } else {
                listOf(bill.billId)
            }
        }
    )
    // The ids are read again after the write, so the shared list matches what was stored.
    emitShareList(billList, selectedBillIds, onShareBills, selectedList = readSelectedBillIds(selectedBillIds))
}

fun CommonSoldState.registerSoldEventListeners(effectScope: DisposableEffectScope): DisposableEffectResult {
    val onBookChange = bookManagerService.onBookChange { nextBookId ->
        writeCurrentBookId(currentBookId, nextBookId)
        // The role is read from the book manager after the switch, and a blank role is replaced by
        // the fixed member label.
        writeBookRole(bookRole, bookManagerService.book.bookRole.ifBlank { "成员" })
        // Saved params for this scene and the new book are used first. Only when none exist is a
        // copy of the service's current params taken.
        writeSoldParams(soldParams, readSoldSceneParams(sceneKey, readCurrentBookId(currentBookId)) ?: bookSoldBillService.soldParams.commonSoldCopy())
        // The service is updated before soldCondition is copied from it, so that copy is taken
        // after the new params are applied.
        bookSoldBillService.updateSoldParams {
            it.applyCommonSoldParamsFrom(readSoldParams(soldParams))
        }
        writeSoldCondition(soldCondition, bookSoldBillService.soldCondition)
        // The first page loads only after the book id, role, params and condition are all set, so
        // it uses the new book.
        loadFirstPage()
    }
    val reloadListenerId = EventUtil.on("book.sold.reload") {
        // Only the reload event forces a reload.
        loadFirstPage(forceReload = true)
    }
    val refreshListenerId = EventUtil.on("book.sold.refresh") {
        loadFirstPage()
    }
    val billRefreshListenerId = EventUtil.on("book.sold.bill.refresh") {
        loadFirstPage()
    }
    // Each subscription made above has a matching removal here. A listener added without one would
    // keep calling loadFirstPage after the effect is disposed.
    return effectScope.onDispose {
        // Calling the handle returned by onBookChange unsubscribes it.
        onBookChange()
        reloadListenerId.removeListener()
        refreshListenerId.removeListener()
        billRefreshListenerId.removeListener()
        // onBillSelected may be null, so it is removed only when present.
        onBillSelected?.removeListener()
    }
}

/**
 * Holds filter state per scene and book for the whole process. Entries are never removed here.
 */
private val soldSceneParamsCache = mutableMapOf<String, SoldFilterParams>()
