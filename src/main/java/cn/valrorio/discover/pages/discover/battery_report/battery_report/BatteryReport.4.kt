package cn.valrorio.discover.pages.discover.battery_report.battery_report

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.VinResult
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val logger = Logger("DiscoverBatteryReport")

/**
 * 查询前做重复检测。
 */
private fun checkDuplicateBeforeQuery(
    scope: CoroutineScope,
    vin: MutableState<String>,
    pkg: MutableState<DiscoverBatteryPkg>,
    params: MutableState<Map<String, Any?>>,
    navigate: (String, Map<String, Any?>?) -> Unit,
    drivingLicense: MutableState<String>,
    rotation: MutableFloatState,
    vinConfirmed: MutableState<Boolean>,
    vinInputEnabled: MutableState<Boolean>,
    licenseInputEnabled: MutableState<Boolean>,
    querying: MutableState<Boolean>,
    payItems: MutableState<List<BatteryPayItem>>,
    amount: MutableState<Double>,
    order: MutableState<DiscoverBatteryOrder?>,
    submitted: MutableState<Boolean>,
    contact: MutableState<String>,
    note: MutableState<String>
) {
    scope.launch {
        val vinValue = normalizeVin(vin.value)
        // The VIN is checked again here, after normalizing, because this runs both straight from
        // startQuery and later from the modal's cancel callback. Any value that is blank or not
        // exactly 17 characters stops before the loading indicator is shown.
        if (vinValue.isBlank() || vinValue.length != 17) {
            Uni.showToast("请重新使用正确的行驶证照片且勿遮挡")
            return@launch
        }
        Uni.showLoading("查询中...")
        try {
            val book = pkg.value
            val response = checkVinOrder(vinValue, book.bookId)
            // Status 0 is the only success case. Any other status shows the server message. The
            // vinSearchId passed on is null when the response carries no data.
            if (response.status == 0) {
                pushIfEnabled(rotation, vinConfirmed, vinInputEnabled, licenseInputEnabled, querying, payItems, amount, order, submitted, contact, note) {
                    navigate(
                        "pages/discover/battery_report/result/result",
                        mapOf("vinSearchId" to response.data?.vinSearchId, "bookId" to book.bookId)
                    )
                }
            } else {
                // Falls back to a generic server-error text when the message is blank.
                Uni.showToast(response.msg.ifBlank { "服务器错误" })
            }
        } catch (e: Exception) {
            logger.error("[BatteryReport] checkDuplicateBeforeQuery error", e.message)
            Uni.showToast("网络异常，请稍后再试")
        } finally {
            // Loading is hidden in every path that showed it: success, a non-zero status and an
            // exception. The early return above happens before showLoading, so it needs no hide.
            Uni.hideLoading()
        }
    }
}

/**
 * 校验协议、车架号后发起重复检测。
 */
private fun startQuery(
    querying: MutableState<Boolean>,
    agreed: MutableState<Boolean>,
    scope: CoroutineScope,
    agreeShakeDuration: MutableIntState,
    agreeShakeX: MutableFloatState,
    vinShakeDuration: MutableIntState,
    vinShakeX: MutableFloatState,
    vin: MutableState<String>,
    vinConfirmed: MutableState<Boolean>,
    pkg: MutableState<DiscoverBatteryPkg>,
    params: MutableState<Map<String, Any?>>,
    navigate: (String, Map<String, Any?>?) -> Unit,
    drivingLicense: MutableState<String>,
    rotation: MutableFloatState,
    vinInputEnabled: MutableState<Boolean>,
    licenseInputEnabled: MutableState<Boolean>,
    payItems: MutableState<List<BatteryPayItem>>,
    amount: MutableState<Double>,
    order: MutableState<DiscoverBatteryOrder?>,
    submitted: MutableState<Boolean>,
    contact: MutableState<String>,
    note: MutableState<String>
) {
    // Repeat taps are ignored while a query is already running.
    if (isQuerying(querying)) return

    // Both the agreement and the VIN field shake, so attention goes to the checkbox before
    // anything else is validated.
    if (!isAgreementChecked(agreed)) {
        runAgreeShake(scope, agreeShakeDuration, agreeShakeX)
        runVinShake(scope, vinShakeDuration, vinShakeX)
        Uni.showToast("请阅读并同意服务协议")
        return
    }

    if (vinValue(vin).isBlank() || vinValue(vin).length != 17) {
        Uni.showToast("请重新使用正确的行驶证照片且勿遮挡")
        return
    }

    if (!isVinConfirmed(vinConfirmed)) {
        // The VIN is well-formed but not confirmed. "核对" (confirm) only shakes the VIN field so it
        // can be rechecked. "不核对继续查" (cancel) runs the duplicate check anyway.
        Uni.showModal(
            title = "提示",
            content = "温馨提示：车架号填写错误啦！请核对后再查！",
            showCancel = true,
            cancelText = "不核对继续查",
            confirmText = "核对",
            onSuccess = { result ->
                if (result.confirm) {
                    runVinShake(scope, vinShakeDuration, vinShakeX)
                } else {
                    checkDuplicateBeforeQuery(
                        scope = scope,
                        vin = vin,
                        pkg = pkg,
                        params = params,
                        navigate = navigate,
                        drivingLicense = drivingLicense,
                        rotation = rotation,
                        vinConfirmed = vinConfirmed,
                        vinInputEnabled = vinInputEnabled,
                        licenseInputEnabled = licenseInputEnabled,
                        querying = querying,
                        payItems = payItems,
                        amount = amount,
                        order = order,
                        submitted = submitted,
                        contact = contact,
                        note = note
                    )
                }
            }
        )
        return
    }

    checkDuplicateBeforeQuery(
        scope = scope,
        vin = vin,
        pkg = pkg,
        params = params,
        navigate = navigate,
        drivingLicense = drivingLicense,
        rotation = rotation,
        vinConfirmed = vinConfirmed,
        vinInputEnabled = vinInputEnabled,
        licenseInputEnabled = licenseInputEnabled,
        querying = querying,
        payItems = payItems,
        amount = amount,
        order = order,
        submitted = submitted,
        contact = contact,
        note = note
    )
}

/**
 * 选择行驶证并调用 OCR 识别。
 */
private fun uploadLicense(
    scope: CoroutineScope,
    drivingLicense: MutableState<String>,
    vin: MutableState<String>,
    vinShakeDuration: MutableIntState,
    vinShakeX: MutableFloatState,
    onlyTake: Boolean
) {
    // Once a license value is set, another upload is refused until the form is reset.
    // onUploadClick applies the same guard.
    if (drivingLicenseValue(drivingLicense).isNotBlank()) return

    scope.launch {
        try {
            val filePaths = withContext(Dispatchers.IO) { pickLicenseUri(onlyTake) }
            // A blank path ends the flow quietly, before any loading indicator appears.
            if (filePaths.isBlank()) return@launch

            Uni.showLoading("识别中...")
            val result = withContext(Dispatchers.IO) { recognizeLicense(filePaths) }
            // Loading is hidden before the null check, so a failed recognition does not leave the
            // indicator on screen.
            Uni.hideLoading()

            if (result == null) {
                Uni.showToast("识别失败")
                return@launch
            }

            setDrivingLicenseValue(
                drivingLicense,
                result.drivingLicense.ifBlank { filePaths }
            )
            val vinValue = normalizeVin(result.vin)
            // The VIN is replaced only when OCR produced one. Otherwise the user's typed value
            // stays.
            if (vinValue.isNotBlank()) {
                setVinValue(vin, vinValue)
                runVinShake(scope, vinShakeDuration, vinShakeX)
            }
        } catch (e: Exception) {
            // An exception may be thrown between showLoading and hideLoading, so the indicator is
            // hidden here as well.
            Uni.hideLoading()
            logger.error("[BatteryReport] uploadLicense error", e.message)
            Uni.showToast("网络异常，请稍后再试")
        }
    }
}

/**
 * 系统维护状态提示。
 */
private fun MutableState<BatterySystemConfig>.isUploadBlockedByMaintenance(): Boolean {
    // Maintenance applies only when batteryBuy is exactly "关闭". Any other value allows upload.
    if (systemConfigOf(this).batteryBuy != "关闭") return false

    val tipMessage = systemConfigOf(this).batteryTip.ifBlank { "系统正在维护中，请稍后再试" }
    val maintenanceDate = systemConfigOf(this).batteryDate
    // A blank date means maintenance with no end time, so upload stays blocked.
    if (maintenanceDate.isBlank()) {
        openMessageAlert(tipMessage)
        return true
    }

    // 维护截止时间已过才放行；时间无法解析时仍按维护处理
    val maintenanceTime = parseDateMillis(maintenanceDate)
    // A parse result of 0L is treated as "cannot parse", so a malformed date keeps upload blocked
    // instead of letting it through.
    if (maintenanceTime == 0L || maintenanceTime > System.currentTimeMillis()) {
        openMessageAlert(tipMessage)
        return true
    }

    return false
}

/**
 * 行驶证上传入口。
 */
private fun onUploadClick(
    systemConfig: MutableState<BatterySystemConfig>,
    drivingLicense: MutableState<String>,
    scope: CoroutineScope,
    vin: MutableState<String>,
    vinShakeDuration: MutableIntState,
    vinShakeX: MutableFloatState
) {
    if (systemConfig.isUploadBlockedByMaintenance() || drivingLicenseValue(drivingLicense).isNotBlank()) return
    Uni.showActionSheet(
        itemList = listOf("拍照", "从相册选择"),
        cancelText = "取消",
        onSuccess = { result ->
            when (result.tapIndex) {
                // Index 0 opens the camera only (onlyTake = true), and index 1 opens the album.
                // Any other index does nothing.
                0 -> uploadLicense(scope, drivingLicense, vin, vinShakeDuration, vinShakeX, true)
                1 -> uploadLicense(scope, drivingLicense, vin, vinShakeDuration, vinShakeX, false)
            }
        }
    )
}

internal fun openReportRecords(navigate: (String, Map<String, Any?>?) -> Unit) {
    navigate("pages/discover/report_records/report_records", mapOf("index" to 2))
}

internal fun onUploadClickAction(
    systemConfig: MutableState<BatterySystemConfig>,
    drivingLicense: MutableState<String>,
    scope: CoroutineScope,
    vin: MutableState<String>,
    vinShakeDuration: MutableIntState,
    vinShakeX: MutableFloatState
) {
    onUploadClick(systemConfig, drivingLicense, scope, vin, vinShakeDuration, vinShakeX)
}

internal fun rotateRotationAngle(rotation: MutableFloatState) {
    // The angle steps by 90° and wraps, e.g. 270 + 90 = 360, and 360 % 360 = 0.
    setRotationAngle(rotation, (rotationAngle(rotation) + 90f) % 360f)
}

internal fun resetFormAction(
    vin: MutableState<String>,
    drivingLicense: MutableState<String>,
    rotation: MutableFloatState,
    vinConfirmed: MutableState<Boolean>,
    vinInputEnabled: MutableState<Boolean>,
    licenseInputEnabled: MutableState<Boolean>
) {
    resetForm(vin, drivingLicense, rotation, vinConfirmed, vinInputEnabled, licenseInputEnabled)
}

internal fun enableVinAndLicenseInput(
    vinInputEnabled: MutableState<Boolean>,
    licenseInputEnabled: MutableState<Boolean>
) {
    setVinInputEnabled(vinInputEnabled, true)
    setLicenseInputEnabled(licenseInputEnabled, true)
}

internal fun toggleAgreement(agreed: MutableState<Boolean>) {
    setAgreementChecked(agreed, !isAgreementChecked(agreed))
}

internal fun openProtocol(navigate: (String, Map<String, Any?>?) -> Unit) {
    navigate("pages/common/protocol/protocol", mapOf("index" to 14))
}

internal fun openBatteryPayment(navigate: (String, Map<String, Any?>?) -> Unit, pkg: MutableState<DiscoverBatteryPkg>) {
    navigate("pages/payment/battery/battery", mapOf("bookId" to pkgOf(pkg).bookId))
}

internal fun startQueryAction(
    querying: MutableState<Boolean>,
    agreed: MutableState<Boolean>,
    scope: CoroutineScope,
    agreeShakeDuration: MutableIntState,
    agreeShakeX: MutableFloatState,
    vinShakeDuration: MutableIntState,
    vinShakeX: MutableFloatState,
    vin: MutableState<String>,
    vinConfirmed: MutableState<Boolean>,
    pkg: MutableState<DiscoverBatteryPkg>,
    params: MutableState<Map<String, Any?>>,
    navigate: (String, Map<String, Any?>?) -> Unit,
    drivingLicense: MutableState<String>,
    rotation: MutableFloatState,
    vinInputEnabled: MutableState<Boolean>,
    licenseInputEnabled: MutableState<Boolean>,
    payItems: MutableState<List<BatteryPayItem>>,
    amount: MutableState<Double>,
    order: MutableState<DiscoverBatteryOrder?>,
    submitted: MutableState<Boolean>,
    contact: MutableState<String>,
    note: MutableState<String>
) {
    startQuery(
        querying, agreed, scope, agreeShakeDuration, agreeShakeX, vinShakeDuration, vinShakeX,
        vin, vinConfirmed, pkg, params, navigate, drivingLicense, rotation,
        vinInputEnabled, licenseInputEnabled, payItems, amount, order, submitted, contact, note
    )
}

internal fun openBatteryPaymentFromOrder(navigate: (String, Map<String, Any?>?) -> Unit, pkg: MutableState<DiscoverBatteryPkg>) {
    navigate("pages/payment/battery/battery", mapOf("bookId" to pkgOf(pkg).bookId))
}

internal fun openBatteryExample(navigate: (String, Map<String, Any?>?) -> Unit) {
    navigate("pages/discover/battery_report/example/example", emptyMap())
}

internal fun setInputEnabled(
    vinInputEnabled: MutableState<Boolean>,
    licenseInputEnabled: MutableState<Boolean>,
    enabled: Boolean
) {
    setVinInputEnabled(vinInputEnabled, enabled)
    setLicenseInputEnabled(licenseInputEnabled, enabled)
}

internal fun onVinChanged(vin: MutableState<String>, value: String) {
    // Every edit is normalized, so the stored VIN is always in the form that the length checks and
    // the query expect.
    setVinValue(vin, normalizeVin(value))
}

internal fun onVinRecognized(
    vin: MutableState<String>,
    vinInputEnabled: MutableState<Boolean>,
    licenseInputEnabled: MutableState<Boolean>,
    result: VinResult
) {
    setVinValue(vin, normalizeVin(result.vin))
    // A recognized VIN locks both inputs. enableVinAndLicenseInput or setInputEnabled unlocks
    // them.
    setVinInputEnabled(vinInputEnabled, false)
    setLicenseInputEnabled(licenseInputEnabled, false)
}
