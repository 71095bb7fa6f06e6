/*
 * Commits a VIN picked for the bill's car. submitVin normalizes the VIN, rejects duplicates,
 * updates the shown and committed VIN states, notifies callers, syncs the change to the bill
 * service and may fill the car system from a VIN lookup. The caller passes Compose state holders
 * for the current input, the last committed VIN and a verifying flag. Callbacks arrive wrapped in
 * State, so the coroutine calls their latest version. Service calls run on Dispatchers.IO.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.VinResult
import cn.valrorio.common.services.carService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun setBillVin(billService: BillService, value: String) {
    billService.bill.carVIN = value
}

private fun ignoreNavigate(s: String, map: Map<String, Any>) {
}

private fun showBillReadonlyTip(billService: BillService) {
    billService.showReadonlyTip()
}

private fun noopFirst() {
}

private fun noopSecond() {
}

private fun readCurrentVin(state: MutableState<String>): String = state.value

private fun readCommittedVin(state: MutableState<String>): String = state.value

private fun readVerifying(state: MutableState<Boolean>): Boolean = state.value

private fun setVerifying(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private suspend fun syncVin(billService: BillService, nextVin: String) {
    // Bills without an id are not synced
    if (billService.bill.billId <= 0L) return
    withContext(Dispatchers.IO) { billService.modifyVin(nextVin) }
}

/**
 * Returns true only when the bill's car type matches the literal, the VIN is non-blank, it
 * verifies and the lookup returns data. Any failed step returns false and leaves the bill
 * untouched.
 */
private suspend fun recognizePrivateCarByVin(billService: BillService, nextVin: String): Boolean {
    if (billService.bill.carType != "\u79c1\u5bb6\u8f66" || nextVin.isBlank()) return false
    val verified = withContext(Dispatchers.IO) { carService.vinVerify(nextVin) }
    if (!verified) return false
    val data = withContext(Dispatchers.IO) { carService.getCarByVinQuery(nextVin) } ?: return false
    applyRecognizedCarSystem(billService, data)
    return true
}

internal fun submitVin(
    scope: CoroutineScope,
    committedVinState: MutableState<String>,
    verifyingState: MutableState<Boolean>,
    billService: BillService,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
    currentVinState: MutableState<String>,
    latestOnVinChange: State<(String) -> Unit>,
    latestOnModified: State<() -> Unit>,
    result: VinResult,
    showQueryLoading: Boolean = false,
) {
    val nextVin = normalizeVinValue(result.vin)
    // Read before launching, so the rollback and the change checks compare against what was
    // committed when this call started.
    val beforeVin = readCommittedVin(committedVinState)

    setVerifying(verifyingState, false)
    scope.launch {
        if (showQueryLoading) Uni.showLoading()
        try {
            val ok =
                checkDuplicateVinForCarCreate(
                    billService,
                    nextVin,
                    latestOnNavigate.value
                )
            if (!ok) {
                // Duplicate rejected: fall back to the last committed VIN
                currentVinState.value = beforeVin
                return@launch
            }

            // A resubmitted identical VIN skips the callback and sync but can still run
            // recognition below.
            if (beforeVin != nextVin) {
                currentVinState.value = nextVin
                latestOnVinChange.value(nextVin)
                syncVin(billService, nextVin)
            }

            var systemChanged = false
            // Only results of type 1 trigger car-system recognition.
            if (result.type == 1) {
                systemChanged = recognizePrivateCarByVin(billService, nextVin)
            }

            committedVinState.value = nextVin
            // Fires if either the VIN changed or recognition applied data, e.g. the same VIN whose
            // lookup now succeeds still counts as a modification.
            if (beforeVin != nextVin || systemChanged) {
                latestOnModified.value()
            }
        } finally {
            // Runs on the duplicate early return and on exceptions too, so the loading indicator
            // is always closed.
            if (showQueryLoading) Uni.hideLoading()
        }
    }
}
