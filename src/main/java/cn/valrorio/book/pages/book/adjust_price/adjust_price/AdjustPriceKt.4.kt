package cn.valrorio.book.pages.book.adjust_price.adjust_price

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.utils.EventUtil

private fun consumePendingCostSalePayloads(notifyId: String, formState: MutableState<AdjustPriceFormState>) {
    // Payloads are looked up by notifyId, so only results addressed to this page instance are
    // applied. Cost is applied before sale.
    AdjustPriceReturnEventBridge.consume(notifyId, "adjust-price.cost")?.let { handleCostPayload(formState, it) }
    AdjustPriceReturnEventBridge.consume(notifyId, "adjust-price.sale")?.let { handleSalePayload(formState, it) }
}

private fun DisposableEffectScope.lifecycleEffect(
    lifecycleOwner: LifecycleOwner,
    notifyId: String,
    formState: MutableState<AdjustPriceFormState>,
): DisposableEffectResult {
    // Pending cost and sale results are pulled on every resume, which picks up values left while
    // another page was in front.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) consumePendingCostSalePayloads(notifyId, formState)
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
        consumePendingCostSalePayloads(notifyId, formState)
    }
    // Removing the observer on dispose keeps it from firing after the composition leaves.
    return onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
}

private fun DisposableEffectScope.routeEventEffect(
    formState: MutableState<AdjustPriceFormState>,
    requestId: MutableLongState,
    pendingRoute: MutableState<String>,
    keyboardController: KeyboardCustomController,
    focusManager: FocusManager,
    pageState: MutableState<Int>,
): DisposableEffectResult {
    val carSubscription = EventUtil.on("adjust-price.cars") { payload ->
        handleCarsPayload(formState, payload)
    }
    // Clear the pending route once the transition it requested has finished.
    val routeSubscription = EventUtil.on("main.routeTransition.finished") { payload ->
        val map = asMap(payload)
        val finishedRequestId = map?.get("__routeTransitionRequestId").asLong()
        // A zero id stands for no pending request, so a finished transition only clears the route
        // when it carries the exact nonzero id stored in requestId.
        if (finishedRequestId != 0L && finishedRequestId == requestId.longValue) {
            pendingRoute.value = ""
            requestId.longValue = 0L
        }
    }
    // This runs after the live subscription is registered, so a cars payload posted before this
    // effect started is still applied once.
    EventUtil.consumeSticky("adjust-price.cars")?.let { handleCarsPayload(formState, it) }
    // Disposal closes the keyboard, drops focus and resets the page index, pending route and
    // request id, so re-entering the page starts clean.
    return onDispose {
        EventUtil.off(carSubscription)
        EventUtil.off(routeSubscription)
        keyboardController.close()
        focusManager.clearFocus()
        pageState.value = 0
        pendingRoute.value = ""
        requestId.longValue = 0L
    }
}

internal fun pageBackAction(
    pageState: MutableState<Int>,
    keyboardController: KeyboardCustomController,
    focusManager: FocusManager,
    notifyId: String,
    backState: State<() -> Unit>,
) {
    handleBack(pageState, keyboardController, focusManager, notifyId, backState)
}

@Composable
internal fun adjustPriceActions(
    focusManager: FocusManager,
    notifyId: String,
    pageState: MutableState<Int>,
    scrollState: ScrollState,
    backState: State<() -> Unit>,
    routeState: AdjustPriceRouteState,
    keyboardController: KeyboardCustomController,
    formState: MutableState<AdjustPriceFormState>,
    permissionState: MutableState<AdjustPricePermission>,
    dialogState: MutableState<AdjustPriceDialog?>,
) {
    Row(Modifier.height(44.dp), Arrangement.Start, Alignment.CenterVertically) {
        // The handler is rebuilt only when one of the listed keys changes.
        val onRecord = remember(focusManager, notifyId, pageState, scrollState, backState, routeState) {
            { openRecord(routeState, keyboardController, focusManager, formState, notifyId, scrollState, pageState, backState) }
        }
        AdjustPriceNavAction("\u8bb0\u5f55", function = onRecord)
        val onPermission = remember(focusManager, routeState, notifyId, pageState, scrollState, backState) {
            {
                openPermission(routeState, keyboardController, focusManager, formState, permissionState, dialogState, notifyId, scrollState, pageState, backState)
            }
        }
        AdjustPriceNavAction("\u6743\u9650\u8bbe\u7f6e", PressPosition.Right, 15, onPermission)
    }
}
