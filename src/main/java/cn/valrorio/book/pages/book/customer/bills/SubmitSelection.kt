package cn.valrorio.book.pages.book.customer.bills

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.core.utils.Logger

internal suspend fun submitSelection(
    logger: Logger,
    selectedRaw: MutableState<Map<String, Any?>?>,
    callbackId: MutableState<String?>,
    submitting: MutableState<Boolean>,
    selectedBillId: MutableLongState,
    targetType: MutableState<String>,
    routeType: MutableState<String>,
    targetId: MutableLongState,
    latestOnBack: State<() -> Unit>,
) {
    // Passes every state through unchanged in the same order; latestOnBack arrives as a State, so
    // the callback is read from it only when that read happens, not when this function is called.
    submitSelected(
        logger,
        selectedRaw,
        callbackId,
        submitting,
        selectedBillId,
        targetType,
        routeType,
        targetId,
        latestOnBack,
    )
}
