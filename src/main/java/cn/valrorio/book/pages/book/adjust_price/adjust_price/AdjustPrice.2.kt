package cn.valrorio.book.pages.book.adjust_price.adjust_price

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.book.pages.book.adjust_price.adjust_price.components.Data
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.models.Book
import cn.valrorio.common.models.Shop
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun noOpNavigationBack() {
}

internal fun ignoreNavigation(route: String, args: Map<String, Any?>) {
}

private fun readPriceTypeIndex(state: MutableState<Int>): Int = state.value

private fun writePriceTypeIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readBook(state: MutableState<Book>): Book = state.value

fun readShop(state: MutableState<Shop>): Shop = state.value

private fun readFormState(state: MutableState<AdjustPriceFormState>): AdjustPriceFormState = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText(state: MutableState<String>): String = state.value

private fun readRequestId(state: MutableLongState): Long = state.longValue

private fun saveReturnState(
    id: String,
    scrollState: ScrollState,
    formState: MutableState<AdjustPriceFormState>
) {
    PageReturnStateStore.put(
        id,
        AdjustPriceReturnSnapshot(
            formState = readFormState(formState),
            scrollValue = scrollState.value
        )
    )
}

fun clearReturnState(id: String) {
    PageReturnStateStore.remove(id)
    AdjustPriceReturnEventBridge.clear(id)
}

fun closeAllPriceInputs(
    keyboardController: KeyboardCustomController,
    focusManager: FocusManager,
    currentPriceTypeIndex: MutableState<Int>
) {
    writePriceTypeIndex(currentPriceTypeIndex, 0)
    keyboardController.close()
    focusManager.clearFocus()
    Uni.hideKeyboard()
}

private fun closePriceInput(
    keyboardController: KeyboardCustomController,
    focusManager: FocusManager,
    currentPriceTypeIndex: MutableState<Int>
) {
    keyboardController.close()
    writePriceTypeIndex(currentPriceTypeIndex, 0)
    focusManager.clearFocus()
    Uni.hideKeyboard()
}

private fun handleBack(
    currentPriceTypeIndex: MutableState<Int>,
    keyboardController: KeyboardCustomController,
    focusManager: FocusManager,
    id: String,
    latestOnBack: State<() -> Unit>
) {
    // An open price input (index above 0) is closed first; only a second back press leaves the
    // page.
    if (readPriceTypeIndex(currentPriceTypeIndex) > 0) {
        closePriceInput(keyboardController, focusManager, currentPriceTypeIndex)
        return
    }
    // Leaving for good drops the saved snapshot and any pending return events for this id.
    clearReturnState(id)
    readOnBack(latestOnBack).invoke()
}

private fun navigatePressedChild(
    scope: CoroutineScope,
    transitionRequestId: MutableLongState,
    id: String,
    scrollState: ScrollState,
    formState: MutableState<AdjustPriceFormState>,
    navigationPressedKey: MutableState<String>,
    latestOnNavigate: State<(String, Map<String, Any>) -> Unit>,
    pressedKey: String,
    route: String,
    args: Map<String, Any>,
    resultField: String? = null
) {
    // A nonzero request id means a transition is already pending, so further taps are ignored
    // until it is reset to 0.
    if (readRequestId(transitionRequestId) != 0L) return
    // The form and scroll position are stored before navigating, so they can be restored when this
    // page is returned to.
    saveReturnState(
        id = id,
        scrollState = scrollState,
        formState = formState
    )
    resultField?.let { field ->
        AdjustPriceReturnEventBridge.prepare(
            id = id,
            field = field
        )
    }
    // The same id is stored in state and passed as "__routeTransitionRequestId". That lets the
    // stale check below drop this launch if another request overwrote it meanwhile.
    val requestId = System.nanoTime()
    writeText(navigationPressedKey, pressedKey)
    writeRequestId(transitionRequestId, requestId)
    scope.launch {
        try {
            // Let two frames pass before navigating.
            withFrameNanos { }
            withFrameNanos { }
            // A newer request has replaced this one.
            if (readRequestId(transitionRequestId) != requestId) return@launch
            readOnNavigate(latestOnNavigate)(
                route,
                args + mapOf("__routeTransitionRequestId" to requestId)
            )
        } catch (e: Throwable) {
            // Reached on any failure, including coroutine cancellation. The result slot prepared
            // above is withdrawn so no return event waits for a page that never opened.
            if (resultField != null) {
                AdjustPriceReturnEventBridge.cancel(
                    id = id,
                    field = resultField
                )
            }
            // Reset the pressed key and request id only while this request is still current, so a
            // newer request's state is left alone. Rethrowing keeps cancellation propagating.
            if (readRequestId(transitionRequestId) == requestId) {
                writeText(navigationPressedKey, "")
                writeRequestId(transitionRequestId, 0L)
            }
            throw e
        }
    }
}

private fun showPriceTip(priceType: Int, hasFixedAmount: Boolean) {
    // An unknown type gives an empty label, and then no toast is shown.
    val label = Data.types.firstOrNull { it.value == priceType }?.label.orEmpty()
    val message = if (hasFixedAmount) label
        .replace("固定额", "")
        .replace("百分比", "")
    else label

    if (message.isNotBlank()) {
        Uni.showToast(message)
    }
}

/**
 * Price indexes 1 to 7 select a field. Any other index yields 0 here and "" in getPrice.
 */
private fun getPriceType(formState: MutableState<AdjustPriceFormState>, priceType: Int): Int {
    return when (priceType) {
        1 -> readFormState(formState).bpType
        2 -> readFormState(formState).stpType
        3 -> readFormState(formState).sspType
        4 -> readFormState(formState).shpType
        5 -> readFormState(formState).mpType
        6 -> readFormState(formState).wpType
        7 -> readFormState(formState).hpType
        else -> 0
    }
}

private fun getPrice(formState: MutableState<AdjustPriceFormState>, priceType: Int): String {
    return when (priceType) {
        1 -> readFormState(formState).bidPrice
        2 -> readFormState(formState).staffPrice
        3 -> readFormState(formState).shopStaffPrice
        4 -> readFormState(formState).shopPrice
        5 -> readFormState(formState).marketPrice
        6 -> readFormState(formState).wholesalePrice
        7 -> readFormState(formState).hallPrice
        else -> ""
    }
}

private fun Int.getPriceTip(): String {
    return when (this) {
        1 -> "线上店铺标价"
        2 -> "账本内成员销售底价"
        3 -> "店铺内成员销售底价"
        4 -> "店铺标价"
        5 -> "同行合作销售底价"
        6 -> "全国批发一口价"
        7 -> "线下店铺标价"
        else -> ""
    }
}

/**
 * An index outside 1 to 7 writes the unchanged form back.
 */
private fun setPriceType(formState: MutableState<AdjustPriceFormState>, priceType: Int, value: Int) {
    writeFormState(formState, when (priceType) {
        1 -> readFormState(formState).copy(bpType = value)
        2 -> readFormState(formState).copy(stpType = value)
        3 -> readFormState(formState).copy(sspType = value)
        4 -> readFormState(formState).copy(shpType = value)
        5 -> readFormState(formState).copy(mpType = value)
        else -> if (priceType == 6) {
            readFormState(formState).copy(wpType = value)
        } else if (priceType == 7) {
            readFormState(formState).copy(hpType = value)
        } else {
            readFormState(formState)
        }
    })
}
