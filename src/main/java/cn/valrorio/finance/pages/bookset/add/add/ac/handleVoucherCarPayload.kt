/*
 * Car counterpart of the account handler, without a selected index. The payload goes to
 * handleVoucherCarCallback with the type list and both callbacks.
 */
package cn.valrorio.finance.pages.bookset.add.add.ac

import androidx.compose.runtime.MutableState

internal fun handleVoucherCarPayload(
    payload: Any,
    types: MutableState<List<AcAssistTypeItem>>,
    onChange: (AcChangePayload) -> Unit,
    onDollarChange: (AcChangePayload) -> Unit,
    pendingCarPayload: MutableState<Any?>
) {
    val handled = handleVoucherCarCallback(types, onChange, onDollarChange, payload)
    // On success the pending value stays as it was. Otherwise the newest payload replaces it.
    if (!handled) {
        // Not applied yet; keep it pending
        pendingCarPayload.value = payload
    }
}
