package cn.valrorio.common.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.utils.UniPromptState
import cn.valrorio.common.utils.UniShowActionSheetResult
import cn.valrorio.common.utils.UniShowModalResult
import kotlinx.coroutines.CoroutineScope

// Small helpers behind the prompt host's action sheet and modal dialogs: dismissing the sheet
// with a chosen index or a cancel result, reading the prompt state, and writing modal values.
internal fun dismissActionSheetItem(
    index: Int,
    scope: CoroutineScope,
    visibleState: MutableState<Boolean>,
    shortcutState: MutableState<Boolean>,
) {
    // Items and cancel share one dismiss path and differ only in the result index, so an item
    // index of -1 would read as a cancel.
    uniActionSheetViewDismiss(
        scope,
        visibleState,
        shortcutState,
        UniShowActionSheetResult(index),
    )
}

internal fun dismissActionSheetCancel(
    scope: CoroutineScope,
    visibleState: MutableState<Boolean>,
    shortcutState: MutableState<Boolean>,
) {
    // -1 marks a dismissal without a chosen item
    uniActionSheetViewDismiss(
        scope,
        visibleState,
        shortcutState,
        UniShowActionSheetResult(-1),
    )
}

/**
 * Reading the value inside a composable subscribes it to prompt state changes.
 */
private fun promptState(state: State<UniPromptState>): UniPromptState = state.value

private fun setInput(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setResult(state: MutableState<UniShowModalResult>, result: UniShowModalResult) {
    state.value = result
}

internal fun itemIndex(index: Int): Int = index

/**
 * The result index equals the item index, so the third item (index 2) reports 2.
 */
internal fun resultIndex(index: Int): Int = index
