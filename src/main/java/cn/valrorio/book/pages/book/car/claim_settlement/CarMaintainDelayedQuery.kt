/*
 * Waits 800 ms, then starts a maintenance query built from the current form states. Every value is
 * read through its read helper only after the wait, so edits made during the delay are included.
 * The callbacks given to queryCarMaintain do three things: push the current VIN onto the history
 * before resetting the form, fetch the record status on the given scope, and forward query-flag
 * changes into isQuery.
 */
package cn.valrorio.book.pages.book.car.claim_settlement

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// 延迟查询
internal suspend fun runDelayedQuery(
    vin: MutableState<String>,
    qPro: MutableState<Boolean>,
    pkg: MutableState<MaintainPkg>,
    drivingLicense: MutableState<String>,
    carOwner: MutableState<String>,
    licensePlate: MutableState<String>,
    licenseInfo: MutableState<String>,
    pendingQueryIsPro: MutableState<Boolean>,
    pros: MutableState<List<MaintainPro>>,
    eventName: MutableState<String>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    vinHistory: MutableState<List<VinHistoryRow>>,
    licenseVin: MutableState<String>,
    rotateAngle: MutableFloatState,
    isVinVerify: MutableState<Boolean>,
    showVinKeyboard: MutableState<Boolean>,
    isCursor: MutableState<Boolean>,
    scope: CoroutineScope,
    recordStatus: MutableState<MaintainRecordStatus>,
    isQuery: MutableState<Boolean>
) {
    delay(800)
    // A pro id is sent only when the pending query is marked as pro. Otherwise, or when currentPro
    // finds no product, 0 is passed.
    queryCarMaintain(
        vin = readVin(vin),
        pkg = pkgId(qPro, pkg),
        drivingLicense = readDrivingLicense(drivingLicense),
        carOwner = readCarOwner(carOwner),
        licensePlate = readLicensePlate(licensePlate),
        licenseInfo = readLicenseInfo(licenseInfo),
        pro = if (readPendingQueryIsPro(pendingQueryIsPro)) (currentPro(licensePlate, pros)?.product?.proId ?: 0L) else 0L,
        eventName = readEventName(eventName),
        onNavigate = { p -> openDetails(onNavigate, p) },
        onResetVinCallback = {
            writeVinHistory(vinHistory, pushVinHistory(readVinHistory(vinHistory), readVin(vin)))
            resetForm(
                drivingLicense,
                vin,
                licenseVin,
                licensePlate,
                carOwner,
                licenseInfo,
                rotateAngle,
                isVinVerify,
                showVinKeyboard,
                isCursor
            )
        },
        onQueryRecord = {
            scope.launch {
                // This runs in its own coroutine on scope, so the callback returns at once. The
                // package id is worked out again when the callback fires, not reused from the
                // query.
                writeRecordStatus(recordStatus, fetchRecordStatus(pkgId(qPro, pkg)))
            }
        },
        onIsQueryChange = { v -> writeIsQuery(isQuery, v) }
    )
}
