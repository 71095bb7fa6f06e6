package cn.valrorio.discover.pages.discover.battery_report.battery_report

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.utils.Uni

import kotlinx.coroutines.CoroutineScope

/**
 * 查询前检查重复查询，有重复记录时弹窗提示。
 * 用户选"去查看"时跳转查询详情；选"继续查询"时执行 checkIfNeedPay。
 */
private suspend fun checkDuplicateBeforeQuery(
    vin: MutableState<String>,
    pkg: MutableState<DiscoverBatteryPkg>,
    duplicateData: MutableState<Map<String, Any>?>,
    onNavigate: (String, Map<String, Any>) -> Unit,
    scope: CoroutineScope,
    drivingLicense: MutableState<String>,
    rotateAngle: MutableFloatState,
    isVinVerify: MutableState<Boolean>,
    showVinKeyboard: MutableState<Boolean>,
    isCursor: MutableState<Boolean>,
    isQuery: MutableState<Boolean>,
    batteryItems: MutableState<List<BatteryPayItem>>,
    price: MutableState<Double>,
    order: MutableState<DiscoverBatteryOrder>,
    toBuy: MutableState<Boolean>,
    tradeStatus: MutableState<String>,
    paymentCallbackId: MutableState<String>
) {
    try {
        Uni.showLoading()
        // A package count of 0 sends book id 0L instead of asking activeBookId for the selected
        // book.
        val selectedBookId = if (readPkg(pkg).count == 0) 0L else activeBookId(pkg)
        val duplicated = fetchDuplicatedBatteryReport(readVin(vin), selectedBookId)
        // Hide the loading spinner before the modal opens so it does not cover the dialog.
        Uni.hideLoading()
        if (duplicated != null) {
            setDuplicateData(duplicateData, duplicated)
            Uni.showModal(
                title = "温馨提示",
                content = "此车架号10分钟之内已查过，请注意查询重复！可在\"查询记录\"里查看此车架号记录，请问是否继续查询？",
                showCancel = true,
                cancelText = "继续查询",
                confirmText = "去查看",
                success = { res ->
                    if (res.confirm) {
                        // Reads the stored duplicate when the button is tapped, not the captured
                        // value; if nothing is stored then, nothing opens.
                        val savedDuplicate = readDuplicateData(duplicateData)
                        if (savedDuplicate != null) openDetails(onNavigate, savedDuplicate)
                    } else {
                        // The cancel button is labelled "继续查询", so a non-confirm result continues
                        // to the payment check.
                        checkIfNeedPay(scope, pkg, vin, drivingLicense, onNavigate, rotateAngle,
                            isVinVerify, showVinKeyboard, isCursor, isQuery, batteryItems, price, order, toBuy, tradeStatus, paymentCallbackId)
                    }
                }
            )
            // Returning here means checkIfNeedPay runs only from the dialog callback, never twice.
            return
        }
        checkIfNeedPay(scope, pkg, vin, drivingLicense, onNavigate, rotateAngle,
            isVinVerify, showVinKeyboard, isCursor, isQuery, batteryItems, price, order, toBuy, tradeStatus, paymentCallbackId)
    } catch (e: Exception) {
        // A failure before the normal hide would otherwise leave the spinner showing.
        Uni.hideLoading()
        logger.error("[BatteryReport] checkDuplicateBeforeQuery error", e.message)
        Uni.showToast("网络异常，请稍后再试")
    }
}
