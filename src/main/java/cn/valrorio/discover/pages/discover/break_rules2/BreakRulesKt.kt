/*
 * Holds the state helpers and actions for a form that collects a licence type, a licence number, a
 * VIN and an engine number. Every getter and setter reads or writes the value of a MutableState
 * that the caller owns, so composables that read that state recompose on change. openTypePicker
 * writes the picked licence type back through setLicenseType. recognizeDrivingLicense picks and
 * recognises an image off the main thread, then fills the form fields with the non-blank values it
 * finds. openResult hands a BreakRulesResult to a route-opening callback.
 */
package cn.valrorio.discover.pages.discover.break_rules2

import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.services.CommonDrivingLicenseInfo
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.services.BreakRulesResult
import cn.valrorio.discover.services.toRouteParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun emptyAction() = Unit

/**
 * Has the same (String, Map<String, Any>) shape as the openRoute callback, so it can be passed
 * where a no-op route opener is wanted.
 */
fun ignoreArgs(action: String, params: Map<String, Any>) = Unit

fun getLicenseType(state: MutableState<LicenseTypeItem>): LicenseTypeItem = state.value

internal fun getLicenseNumber(state: MutableState<String>): String = state.value

internal fun setLicenseNumber(state: MutableState<String>, value: String) { state.value = value }

internal fun setLicenseType(state: MutableState<LicenseTypeItem>, value: LicenseTypeItem) { state.value = value }

internal fun setVin(state: MutableState<String>, value: String) { state.value = value }

internal fun setEngineNumber(state: MutableState<String>, value: String) { state.value = value }

fun getVin(state: MutableState<String>): String = state.value

fun getEngineNumber(state: MutableState<String>): String = state.value

internal fun getFlagA(state: MutableState<Boolean>): Boolean = state.value

internal fun setFlagA(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getFlagB(state: MutableState<Boolean>): Boolean = state.value

internal fun setFlagB(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getRecognizing(state: MutableState<Boolean>): Boolean = state.value

internal fun setRecognizing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun LabelPickerController.openTypePicker(
    currentItem: MutableState<LicenseTypeItem>,
) {
    Uni.hideKeyboard()
    // Falls back to the first entry when the current code is not in the list
    val selectedIndex = licenseTypes.indexOfFirst { it.code == getLicenseType(currentItem).code }.coerceAtLeast(0)
    // On confirm, the first picked value is matched against the codes in licenseTypes, and the
    // state is left unchanged when nothing matches.
    open(
        LabelPickerOptions(
            data = licenseTypes.map { PickerItem(label = it.name, value = it.code) },
            value = listOf(selectedIndex),
            onConfirm = { result ->
                val item = licenseTypes.firstOrNull { it.code == result.value.firstOrNull() } ?: return@LabelPickerOptions
                setLicenseType(currentItem, item)
            },
        ),
    )
}

internal fun openResult(
    openRoute: (String, Map<String, Any>) -> Unit,
    result: BreakRulesResult,
) {
    // The route parameters come wholly from toRouteParams on the result.
    openRoute("pages/discover/break-rules2/result", result.toRouteParams())
}

internal fun recognizeDrivingLicense(
    scope: CoroutineScope,
    recognizing: MutableState<Boolean>,
    licenseNumber: MutableState<String>,
    vin: MutableState<String>,
    engineNumber: MutableState<String>,
) {
    // Re-entry guard: a second tap while recognition is running does nothing until the finally
    // block clears the flag.
    if (getRecognizing(recognizing)) return
    setRecognizing(recognizing, true)
    Uni.hideKeyboard()
    scope.launch {
        try {
            val localUriText = withContext(Dispatchers.IO) {
                // A null pick becomes an empty string, so a cancelled pick returns silently
                // through the blank check below.
                pickDrivingLicenseImage().orEmpty()
            }
            if (localUriText.isBlank()) {
                return@launch
            }
            val userId = getUserService().runtimeUserId
            // A non-positive runtime user id is treated as not logged in, and recognition is
            // skipped.
            if (userId <= 0L) {
                Uni.showFailToast("请先登录")
                return@launch
            }
            Uni.showLoading("识别中...")
            val recognizeResult: CommonDrivingLicenseInfo? = withContext(Dispatchers.IO) {
                recognizeDrivingLicenseResult(userId, localUriText)
            }
            // A null result means recognition failed, and the existing form values stay as they
            // were.
            if (recognizeResult == null) {
                Uni.showFailToast("识别失败，请重新拍摄清晰、完整的行驶证")
                return@launch
            }
            // Fields are trimmed and upper-cased; for example " ab12cd " becomes "AB12CD". The
            // engine number may be null, so orEmpty turns it into a blank string.
            val plate = recognizeResult.licensePlate.trim().uppercase()
            val nextVin = recognizeResult.vin.trim().uppercase()
            val nextEngine = recognizeResult.engineNumber.orEmpty().trim().uppercase()
            // The call aborts only when all three fields are blank; any single recognised field is
            // enough to proceed.
            if (plate.isBlank() && nextVin.isBlank() && nextEngine.isBlank()) {
                Uni.showFailToast("未识别到车辆信息，请重新拍摄")
                return@launch
            }
            // Only non-blank values overwrite the form, so a field that was not recognised keeps
            // what the user typed.
            if (plate.isNotBlank()) setLicenseNumber(licenseNumber, plate)
            if (nextVin.isNotBlank()) setVin(vin, nextVin)
            if (nextEngine.isNotBlank()) setEngineNumber(engineNumber, nextEngine)
            // A missing plate gets a modal instead of a toast, because the other fields were
            // filled and the user must still supply the plate.
            if (plate.isBlank()) {
                Uni.showModal(
                    title = "识别提示",
                    content = "已填入识别到的信息，车牌号未识别成功，请手动补充或重新拍摄。",
                    showCancel = false,
                )
            } else {
                Uni.showToast("识别完成，已自动填入")
            }
        } catch (_: Exception) {
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            // Runs on every exit path, including the early returns, so the guard flag is always
            // cleared and loading is hidden even when it was never shown.
            setRecognizing(recognizing, false)
            Uni.hideLoading()
        }
    }
}
