/*
 * Reads the current form state and passes it to queryCarMaintain, along with callbacks for
 * navigation, VIN history, status refresh and the query flag. The callbacks read and write shared
 * MutableState holders, so each sees the values present when it runs, not when the query started.
 */
package cn.valrorio.book.pages.book.car.claim_settlement

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every argument except isPro, onNavigate and scope is a state holder read or written inside the
 * callbacks.
 */
internal suspend fun checkBeforeExecuteQuery(
    isPro: Boolean,
    vin: MutableState<String>,
    qPro: MutableState<Boolean>,
    pkg: MutableState<MaintainPkg>,
    drivingLicense: MutableState<String>,
    carOwner: MutableState<String>,
    licensePlate: MutableState<String>,
    licenseInfo: MutableState<String>,
    pros: MutableState<List<MaintainPro>>,
    eventName: MutableState<String>,
    onNavigate: (String, Map<String, Any>) -> Unit,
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
    // proId falls back to 0L when isPro is false, when currentPro finds nothing, or when it has no
    // product. In onSaveVinHistory, the VIN is pushed into history before vin is handed to
    // resetForm.
    queryCarMaintain(
        vin = vin.value,
        pkgId = pkgId(qPro, pkg),
        drivingLicense = drivingLicense.value,
        carOwner = carOwner.value,
        licensePlate = licensePlate.value,
        licenseInfo = licenseInfo.value,
        proId = if (isPro) currentPro(licensePlate, pros)?.product?.proId ?: 0L else 0L,
        eventName = eventName.value,
        onNavigateToMaintenanceDetails = { params ->
            openDetails(onNavigate, params)
        },
        onSaveVinHistory = {
            vinHistory.value = pushVinHistory(
                vinHistory.value,
                vin.value
            )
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
        onRefreshRecordStatus = {
            scope.launch {
                // refreshRecordStatus suspends, so the callback launches it on scope and returns
                // without waiting for it.
                refreshRecordStatus(
                    qPro = qPro,
                    pkg = pkg,
                    recordStatus = recordStatus
                )
            }
        },
        onSetQueryState = { state ->
            isQuery.value = state
        }
    )
}
