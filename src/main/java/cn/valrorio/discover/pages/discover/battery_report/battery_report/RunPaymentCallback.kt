/*
 * Waits 300 ms, then runs a battery-report query on the current VIN, licence and package state,
 * feeding its details, reset and Boolean callbacks back into that Compose state.
 */
package cn.valrorio.discover.pages.discover.battery_report.battery_report

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun queryAfterPayment(
    vinDelegate: MutableState<String>,
    drivingLicenseDelegate: MutableState<String>,
    pkgDelegate: MutableState<DiscoverBatteryPkg>,
    onNavigate: (target: String, params: Map<String, Any?>) -> Unit,
    rotateAngle: MutableFloatState,
    isVinVerifyDelegate: MutableState<Boolean>,
    showVinKeyboardDelegate: MutableState<Boolean>,
    isCursorDelegate: MutableState<Boolean>,
    isQueryDelegate: MutableState<Boolean>
) {
    // The state values are read only after this pause, not when the call begins.
    delay(300)
    queryBatteryReport(
        vin = vinDelegate.value,
        drivingLicense = drivingLicenseDelegate.value,
        bookId = if (pkgDelegate.value.count == 0) 0L else activeBookId(pkgDelegate),
        openDetails = {
            openDetails(onNavigate, it)
        },
        onReset = {
            resetForm(
                vinDelegate,
                drivingLicenseDelegate,
                rotateAngle,
                isVinVerifyDelegate,
                showVinKeyboardDelegate,
                isCursorDelegate,
            )
        }
    ) {
        // Copies the query's Boolean into isQueryDelegate, which the resetForm call never
        // receives.
        isQueryDelegate.value = it
    }
}
