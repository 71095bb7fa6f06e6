/*
 * Waits briefly, then reruns a maintenance-record query with saved query values and routes its
 * outcomes into the page's Compose state. The details callback passes all shared state plus the
 * returned data to openDetails. Success passes the same state and the queried VIN to
 * finishSuccessfulQuery. The status callback refreshes recordStatus for the book id, and setQuery
 * copies the in-progress flag into isQuery.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The query* parameters are the values sent to the query; the state holders are handed on to the
 * callbacks, so callers must pass the same holders the screen renders from.
 */
internal suspend fun registerPaymentCallbackQuery(
    queryVin: String,
    queryBookId: Long,
    queryDrivingLicense: String,
    queryCarOwner: String,
    queryCarOwnerId: String,
    queryLicensePlate: String,
    queryLicenseInfo: String,
    queryEventName: String,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    returnStateKey: String,
    scrollState: ScrollState,
    recordStatus: MutableState<MaintainRecordStatus>,
    pkg: MutableState<MaintainRecordPkg>,
    price: MutableFloatState,
    board: MutableState<String>,
    drivingLicense: MutableState<String>,
    vin: MutableState<String>,
    licenseVin: MutableState<String>,
    licensePlate: MutableState<String>,
    carOwner: MutableState<String>,
    carOwnerId: MutableState<String>,
    licenseInfo: MutableState<String>,
    userIsAgree: MutableState<Boolean>,
    rotateAngle: MutableFloatState,
    isVinVerify: MutableState<Boolean>,
    showVinKeyboard: MutableState<Boolean>,
    isCursor: MutableState<Boolean>,
    payItems: MutableState<List<MaintainRecordPayItem>>,
    hasVipDiscount: MutableState<Boolean>,
    privilegeLoaded: MutableState<Boolean>,
    eventName: MutableState<String>,
    vinHistory: MutableState<List<VinHistoryRow>>,
    isQuery: MutableState<Boolean>
) {
    // Waits 800 ms before querying; cancelling the caller during this wait skips the query.
    delay(800)
    queryMaintainRecord(
        vin = queryVin,
        bookId = queryBookId,
        drivingLicense = queryDrivingLicense,
        carOwner = queryCarOwner,
        carOwnerId = queryCarOwnerId,
        licensePlate = queryLicensePlate,
        licenseInfo = queryLicenseInfo,
        eventName = queryEventName,
        openDetails = { data ->
            openDetails(onNavigate, returnStateKey, scrollState, recordStatus, pkg, price, board, drivingLicense, vin, licenseVin, licensePlate, carOwner, carOwnerId, licenseInfo, userIsAgree, rotateAngle, isVinVerify, showVinKeyboard, isCursor, payItems, hasVipDiscount, privilegeLoaded, eventName, vinHistory, data)
        },
        onSuccess = {
            finishSuccessfulQuery(vinHistory, drivingLicense, vin, licenseVin, licensePlate, carOwner, carOwnerId, licenseInfo, rotateAngle, isVinVerify, showVinKeyboard, isCursor, returnStateKey, scrollState, recordStatus, pkg, price, board, userIsAgree, payItems, hasVipDiscount, privilegeLoaded, eventName, queryVin)
        },
        onRecordStatus = {
            CoroutineScope(Dispatchers.Main).launch {
                // Launched in a fresh Main-dispatcher scope rather than the caller's, so this
                // refresh outlives the calling coroutine's cancellation and writes Compose state
                // on the main thread.
                recordStatus.value = fetchMaintainRecordStatus(queryBookId)
            }
        },
        setQuery = { flag -> isQuery.value = flag }
    )
}
