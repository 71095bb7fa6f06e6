package cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val logger = Logger("CarMaintainRecord")

// Asks the user to confirm when the VIN was queried within the last ten minutes.
// Otherwise looks up an existing record for the VIN and either continues with it
// or runs the regular pre-query checks.
private fun checkDuplicateBeforeQuery(
    coroutineScope: CoroutineScope,
    vin: MutableState<String>,
    vinHistory: MutableState<List<VinHistoryRow>>,
    pkg: MutableState<MaintainRecordPkg>,
    payItems: MutableState<List<MaintainRecordPayItem>>,
    price: MutableFloatState,
    order: MutableState<MaintainRecordOrder>,
    tradeStatus: MutableState<String>,
    toBuy: MutableState<Boolean>,
    paymentCallbackId: MutableState<String>,
    drivingLicense: MutableState<String>,
    carOwner: MutableState<String>,
    carOwnerId: MutableState<String>,
    licensePlate: MutableState<String>,
    licenseInfo: MutableState<String>,
    eventName: MutableState<String>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    returnStateKey: String,
    scrollState: ScrollState,
    recordStatus: MutableState<MaintainRecordStatus>,
    board: MutableState<String>,
    licenseVin: MutableState<String>,
    userIsAgree: MutableState<Boolean>,
    rotateAngle: MutableFloatState,
    isVinVerify: MutableState<Boolean>,
    showVinKeyboard: MutableState<Boolean>,
    isCursor: MutableState<Boolean>,
    hasVipDiscount: MutableState<Boolean>,
    privilegeLoaded: MutableState<Boolean>,
    isQuery: MutableState<Boolean>,
) {
    coroutineScope.launch {
        // The VIN and history are read once at launch, so edits made while the request is in
        // flight do not affect this run.
        val vinValue = vin.value
        val history = vinHistory.value
        // This is 600,000 ms. Any history entry for this VIN inside that window counts as recent
        // and triggers the warning.
        val tenMinutes = 10 * 60 * 1000L
        val recentCount = recentVinCount(history, vinValue, tenMinutes)
        if (recentCount > 0) {
            Uni.showModal(
                title = "温馨提示",
                content = "此车架号10分钟之内已查过，请注意查询重复！可在“查询记录”里查看此车架号记录，请问是否继续查询？",
                showCancel = true,
                confirmText = "继续查询",
                onUniSuccess = { r ->
                    if (r.confirm) {
                        checkBeforeExecuteQuery(
                            coroutineScope = coroutineScope,
                            pkg = pkg,
                            payItems = payItems,
                            price = price,
                            order = order,
                            tradeStatus = tradeStatus,
                            toBuy = toBuy,
                            paymentCallbackId = paymentCallbackId,
                            vin = vin,
                            drivingLicense = drivingLicense,
                            carOwner = carOwner,
                            carOwnerId = carOwnerId,
                            licensePlate = licensePlate,
                            licenseInfo = licenseInfo,
                            eventName = eventName,
                            onNavigate = onNavigate,
                            returnStateKey = returnStateKey,
                            scrollState = scrollState,
                            recordStatus = recordStatus,
                            board = board,
                            licenseVin = licenseVin,
                            userIsAgree = userIsAgree,
                            rotateAngle = rotateAngle,
                            isVinVerify = isVinVerify,
                            showVinKeyboard = showVinKeyboard,
                            isCursor = isCursor,
                            hasVipDiscount = hasVipDiscount,
                            privilegeLoaded = privilegeLoaded,
                            vinHistory = vinHistory,
                            isQuery = isQuery,
                        )
                    }
                },
            )
            // The dialog answers through its callback, so returning here keeps the record lookup
            // from running while it is open. Confirming skips the lookup and goes straight to the
            // regular checks. Cancelling ends the flow.
            return@launch
        }

        try {
            Uni.showLoading()
            // The request runs on the IO dispatcher, and the modals and loading calls stay in the
            // calling scope's context.
            val response = withContext(Dispatchers.IO) { queryResponse(vinValue, pkg) }
            val res = response

            // Loading is hidden before the code is checked so that neither the error modal nor the
            // next step appears over the spinner.
            Uni.hideLoading()
            val code = responseCode(res)
            // Any code other than 200 stops the flow. It shows the server's msg, or the fallback
            // text when msg is absent.
            if (code != 200) {
                Uni.showModal(
                    content = asText(res["msg"], "网络异常，请稍后再试"),
                    showCancel = false,
                    confirmText = "确定",
                )
                return@launch
            }

            val data = asMap(res["data"])
            // When data is missing or not a map, there is no prior record for this VIN, so the
            // query proceeds to the regular pre-query checks.
            if (data == null) {
                checkBeforeExecuteQuery(
                    coroutineScope = coroutineScope,
                    pkg = pkg,
                    payItems = payItems,
                    price = price,
                    order = order,
                    tradeStatus = tradeStatus,
                    toBuy = toBuy,
                    paymentCallbackId = paymentCallbackId,
                    vin = vin,
                    drivingLicense = drivingLicense,
                    carOwner = carOwner,
                    carOwnerId = carOwnerId,
                    licensePlate = licensePlate,
                    licenseInfo = licenseInfo,
                    eventName = eventName,
                    onNavigate = onNavigate,
                    returnStateKey = returnStateKey,
                    scrollState = scrollState,
                    recordStatus = recordStatus,
                    board = board,
                    licenseVin = licenseVin,
                    userIsAgree = userIsAgree,
                    rotateAngle = rotateAngle,
                    isVinVerify = isVinVerify,
                    showVinKeyboard = showVinKeyboard,
                    isCursor = isCursor,
                    hasVipDiscount = hasVipDiscount,
                    privilegeLoaded = privilegeLoaded,
                    vinHistory = vinHistory,
                    isQuery = isQuery,
                )
                return@launch
            }

            // These arguments are positional, unlike the named ones passed to
            // checkBeforeExecuteQuery. Their order must match confirmDuplicateAndContinue's
            // parameter list exactly. Same-typed neighbours such as vin and licenseVin would swap
            // silently if reordered.
            confirmDuplicateAndContinue(
                    onNavigate,
                    returnStateKey,
                    scrollState,
                    recordStatus,
                    pkg,
                    price,
                    board,
                    drivingLicense,
                    vin,
                    licenseVin,
                    licensePlate,
                    carOwner,
                    carOwnerId,
                    licenseInfo,
                    userIsAgree,
                    rotateAngle,
                    isVinVerify,
                    showVinKeyboard,
                    isCursor,
                    payItems,
                    hasVipDiscount,
                    privilegeLoaded,
                    eventName,
                    vinHistory,
                    coroutineScope,
                    order,
                    tradeStatus,
                    toBuy,
                    paymentCallbackId,
                    isQuery,
                    data,
                )
        } catch (e: Exception) {
            // The catch hides loading as well, because queryResponse or responseCode can throw
            // after showLoading.
            Uni.hideLoading()
            // Only the exception message is logged, not the stack trace.
            logger.error("[CarMaintainRecord] checkDuplicateBeforeQuery error", e.message)
            Uni.showFailToast(title = "网络异常，请稍后再试")
        }
    }
}
