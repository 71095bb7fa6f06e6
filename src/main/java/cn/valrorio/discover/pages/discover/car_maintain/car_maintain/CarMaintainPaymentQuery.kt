/*
 * Runs a delayed maintenance-record query after a payment callback and connects that query's
 * outcomes to the screen's Compose state. After a short suspension it passes the query parameters
 * and the payment trace id to queryCarMaintain, together with four lambdas. The first opens the
 * details view with the full set of shared state holders plus the value the query hands it. The
 * second passes the entry-field and loaded-data holders, with queryVin, to
 * carMaintainScreenFinishSuccessfulQuery. The third refreshes the record status for the book id,
 * and the fourth writes the query flag. The lambdas share the same MutableState instances, so
 * whatever one of them writes is what the others and the screen read next.
 */
package cn.valrorio.discover.pages.discover.car_maintain.car_maintain

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 支付回调后延迟查询保养记录 */
internal suspend fun carMaintainPaymentQuery(
    queryVin: String,
    queryBookId: Long,
    queryDrivingLicense: String,
    queryCarOwner: String,
    queryLicensePlate: String,
    queryLicenseInfo: String,
    queryProId: Long,
    queryEventName: String,
    payLogTraceId: String,
    onNavigate: (String, Map<String, Any?>?) -> Unit,
    returnStateKey: String,
    scrollState: ScrollState,
    userIsAgree: MutableState<Boolean>,
    userIsSignature: MutableState<Boolean>,
    authSignature: MutableState<Boolean>,
    drivingLicense: MutableState<String>,
    vin: MutableState<String>,
    licenseVin: MutableState<String>,
    licensePlate: MutableState<String>,
    carOwner: MutableState<String>,
    licenseInfo: MutableState<String>,
    isVinVerify: MutableState<Boolean>,
    showVinKeyboard: MutableState<Boolean>,
    isCursor: MutableState<Boolean>,
    rotateAngle: MutableFloatState,
    imageScale: MutableFloatState,
    imageOffset: MutableState<Offset>,
    price: MutableState<Double>,
    priceLoaded: MutableState<Boolean>,
    pkg: MutableState<MaintainPkg?>,
    pkgLoaded: MutableState<Boolean>,
    pros: MutableState<List<MaintainPro>>,
    maintainItems: MutableState<List<MaintainPayItem>>,
    recordStatus: MutableState<MaintainRecordStatus>,
    maintainBoard: MutableState<String>,
    hasVipDiscount: MutableState<Boolean>,
    privilegeLoaded: MutableState<Boolean>,
    qPro: MutableState<Boolean>,
    eventName: MutableState<String>,
    vinHistory: MutableState<List<VinHistoryRow>>,
    isQuery: MutableState<Boolean>
) {
    // The pause is an 800 ms suspending delay, so the thread is not blocked. If the calling
    // coroutine is cancelled during the wait, delay throws and queryCarMaintain is never called.
    delay(800)

    // Each lambda only forwards to a screen helper, and queryCarMaintain alone decides whether and
    // when each one is invoked. onNotFound appends its argument after the shared holders.
    // onSetIsQuery hands its argument to carMaintainScreenSetIsQuery along with isQuery.
    queryCarMaintain(
        queryVin = queryVin,
        queryBookId = queryBookId,
        queryDrivingLicense = queryDrivingLicense,
        queryCarOwner = queryCarOwner,
        queryLicensePlate = queryLicensePlate,
        queryLicenseInfo = queryLicenseInfo,
        queryProId = queryProId,
        queryEventName = queryEventName,
        payLogTraceId = payLogTraceId,
        onNotFound = {
            carMaintainScreenOpenDetails(
                onNavigate,
                returnStateKey,
                scrollState,
                userIsAgree,
                userIsSignature,
                authSignature,
                drivingLicense,
                vin,
                licenseVin,
                licensePlate,
                carOwner,
                licenseInfo,
                isVinVerify,
                showVinKeyboard,
                isCursor,
                rotateAngle,
                imageScale,
                imageOffset,
                price,
                priceLoaded,
                pkg,
                pkgLoaded,
                pros,
                maintainItems,
                recordStatus,
                maintainBoard,
                hasVipDiscount,
                privilegeLoaded,
                qPro,
                eventName,
                vinHistory,
                it
            )
        },
        onFinish = {
            carMaintainScreenFinishSuccessfulQuery(
                vinHistory,
                drivingLicense,
                vin,
                licenseVin,
                licensePlate,
                carOwner,
                licenseInfo,
                rotateAngle,
                imageScale,
                imageOffset,
                isVinVerify,
                showVinKeyboard,
                isCursor,
                returnStateKey,
                scrollState,
                userIsAgree,
                userIsSignature,
                authSignature,
                price,
                priceLoaded,
                pkg,
                pkgLoaded,
                pros,
                maintainItems,
                recordStatus,
                maintainBoard,
                hasVipDiscount,
                privilegeLoaded,
                qPro,
                eventName,
                queryVin
            )
        },
        onRefresh = {
            CoroutineScope(Dispatchers.Main).launch {
                // The refresh is launched in a new CoroutineScope on Dispatchers.Main rather than
                // in the caller's coroutine. As a result, onRefresh returns before the refresh
                // completes, and cancelling the caller does not cancel the refresh.
                carMaintainPaymentRecordRefresh(queryBookId, recordStatus)
            }
        },
        onSetIsQuery = {
            carMaintainScreenSetIsQuery(
                isQuery,
                it
            )
        }
    )
}
