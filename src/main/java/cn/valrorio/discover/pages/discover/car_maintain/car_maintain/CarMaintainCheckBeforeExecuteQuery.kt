/*
 * Starts a car-maintenance query from the screen's current form state and routes the query's
 * outcomes back into that state. Plain values such as vin, the license fields and the event name
 * are read once, when the query starts. The result callbacks get the MutableState holders
 * themselves, so they read and write whatever the screen holds when they run. Four callbacks go to
 * queryCarMaintain: one opens the details for a returned data object, one finishes a successful
 * query that shows no popup, one reloads the record status after the HTTP flow, and one toggles
 * the isQuery flag.
 */
package cn.valrorio.discover.pages.discover.car_maintain.car_maintain

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Suspends for as long as queryCarMaintain does. The scope argument is used only to launch the
 * record-status reload, so this function does not wait for that reload to finish. Here isQuery
 * changes only through the setIsQuery callback.
 */
internal suspend fun carMaintainCheckBeforeExecuteQuery(
    isPro: Boolean,
    vin: MutableState<String>,
    qPro: MutableState<Boolean>,
    pkg: MutableState<MaintainPkg?>,
    drivingLicense: MutableState<String>,
    carOwner: MutableState<String>,
    licensePlate: MutableState<String>,
    licenseInfo: MutableState<String>,
    pros: MutableState<List<MaintainPro>>,
    eventName: MutableState<String>,
    onNavigate: (String, Map<String, Any>?) -> Unit,
    returnStateKey: String,
    scrollState: ScrollState,
    userIsAgree: MutableState<Boolean>,
    userIsSignature: MutableState<Boolean>,
    authSignature: MutableState<Boolean>,
    licenseVin: MutableState<String>,
    isVinVerify: MutableState<Boolean>,
    showVinKeyboard: MutableState<Boolean>,
    isCursor: MutableState<Boolean>,
    rotateAngle: MutableFloatState,
    imageScale: MutableFloatState,
    imageOffset: MutableState<Offset>,
    price: MutableState<Double>,
    priceLoaded: MutableState<Boolean>,
    pkgLoaded: MutableState<Boolean>,
    maintainItems: MutableState<List<MaintainPayItem>>,
    recordStatus: MutableState<MaintainRecordStatus?>,
    maintainBoard: MutableState<String>,
    hasVipDiscount: MutableState<Boolean>,
    privilegeLoaded: MutableState<Boolean>,
    vinHistory: MutableState<List<VinHistoryRow>>,
    scope: CoroutineScope,
    isQuery: MutableState<Boolean>
) {
    // proId is 0 unless isPro is true. When isPro is true, proId is the proId of the product on
    // the pro that carMaintainScreenCurrentPro picks from licensePlate and pros. It falls back to
    // 0 when no pro or product is found. For example, isPro false gives 0 even when pros holds
    // entries.
    queryCarMaintain(
        vin = vin.value,
        pkgId = carMaintainScreenPkgId(qPro, pkg),
        drivingLicense = drivingLicense.value,
        carOwner = carOwner.value,
        licensePlate = licensePlate.value,
        licenseInfo = licenseInfo.value,
        proId = if (isPro) carMaintainScreenCurrentPro(licensePlate, pros)?.product?.proId ?: 0L else 0L,
        eventName = eventName.value,
        onShouldOpenDetails = { dataObj ->
            carMaintainScreenOpenDetails(
                onNavigate = onNavigate,
                returnStateKey = returnStateKey,
                scrollState = scrollState,
                userIsAgree = userIsAgree,
                userIsSignature = userIsSignature,
                authSignature = authSignature,
                drivingLicense = drivingLicense,
                vin = vin,
                licenseVin = licenseVin,
                licensePlate = licensePlate,
                carOwner = carOwner,
                licenseInfo = licenseInfo,
                isVinVerify = isVinVerify,
                showVinKeyboard = showVinKeyboard,
                isCursor = isCursor,
                rotateAngle = rotateAngle,
                imageScale = imageScale,
                imageOffset = imageOffset,
                price = price,
                priceLoaded = priceLoaded,
                pkg = pkg,
                pkgLoaded = pkgLoaded,
                pros = pros,
                maintainItems = maintainItems,
                recordStatus = recordStatus,
                maintainBoard = maintainBoard,
                hasVipDiscount = hasVipDiscount,
                privilegeLoaded = privilegeLoaded,
                qPro = qPro,
                eventName = eventName,
                vinHistory = vinHistory,
                dataObj = dataObj
            )
        },
        onDirectSuccessNoPopup = {
            carMaintainScreenFinishSuccessfulQuery(
                vinHistory = vinHistory,
                drivingLicense = drivingLicense,
                vin = vin,
                licenseVin = licenseVin,
                licensePlate = licensePlate,
                carOwner = carOwner,
                licenseInfo = licenseInfo,
                rotateAngle = rotateAngle,
                imageScale = imageScale,
                imageOffset = imageOffset,
                isVinVerify = isVinVerify,
                showVinKeyboard = showVinKeyboard,
                isCursor = isCursor,
                returnStateKey = returnStateKey,
                scrollState = scrollState,
                userIsAgree = userIsAgree,
                userIsSignature = userIsSignature,
                authSignature = authSignature,
                price = price,
                priceLoaded = priceLoaded,
                pkg = pkg,
                pkgLoaded = pkgLoaded,
                pros = pros,
                maintainItems = maintainItems,
                recordStatus = recordStatus,
                maintainBoard = maintainBoard,
                hasVipDiscount = hasVipDiscount,
                privilegeLoaded = privilegeLoaded,
                qPro = qPro,
                eventName = eventName,
                vin.value,
            )
        },
        // 重新拉取当前套餐的保养记录状态
        onAfterHttpFlow = {
            scope.launch {
                // The package id is computed again instead of reusing the one sent with the query.
                // It therefore follows qPro and pkg as they stand when this coroutine runs,
                // including any change that the details or success callbacks made to those
                // holders.
                val pkgId = carMaintainScreenPkgId(qPro, pkg)
                val r = fetchRecordStatus(pkgId)
                // Assigned only after fetchRecordStatus returns. If the fetch throws or scope is
                // cancelled first, recordStatus keeps its previous value.
                recordStatus.value = r
            }
        },
        setIsQuery = {
            isQuery.value = it
        }
    )
}
