/*
 * Passes an incoming account payload to handleVoucherAcCallback, along with the type list, the
 * selected index and both change callbacks. If the callback reports that it did not apply the
 * payload, the payload is parked in pendingAcPayload.
 */
package cn.valrorio.finance.pages.bookset.add.add.ac

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal fun handleVoucherAcPayload(
    payload: Any,
    types: MutableState<List<AcAssistTypeItem>>,
    selectedIndex: MutableIntState,
    onChange: (AcChangePayload) -> Unit,
    onDollarChange: (AcChangePayload) -> Unit,
    pendingAcPayload: MutableState<Any?>
) {
    val handled = handleVoucherAcCallback(types, selectedIndex, onChange, onDollarChange, payload)
    // Any earlier pending payload is overwritten, so only the newest unapplied one is kept.
    if (!handled) {
        // Not applied yet; keep it pending
        pendingAcPayload.value = payload
    }
}
