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

// Asks the server whether the query can run right away; if not, payment is requested first,
// otherwise the user confirms and the query is executed.
private fun checkBeforeExecuteQuery(
    scope: CoroutineScope,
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
    order: MutableState<MaintainRecordOrder>,
    tradeStatus: MutableState<String>,
    toBuy: MutableState<Boolean>,
    paymentCallbackId: MutableState<String>,
    isQuery: MutableState<Boolean>
) {
    scope.launch {
        try {
            Uni.showLoading()
            // The network call runs on the IO dispatcher. The modals and state updates that follow
            // run back on the scope's own context.
            val map = withContext(Dispatchers.IO) {
                fetchQueryResponse(pkg)
            }
            // The overlay is hidden before the response is inspected, because every branch below
            // either shows its own modal or starts a new flow.
            Uni.hideLoading()
            // A non-200 code shows the server's "msg" when there is one, otherwise the generic
            // network text, and then stops the flow.
            if (responseCode(map) != 200) {
                Uni.showModal(
                    content = asText(map["msg"], "网络异常，请稍后再试"),
                    showCancel = false,
                    confirmText = "确定"
                )
                return@launch
            }
            // A false or missing "data" means the query cannot run directly. Payment is requested
            // first, and the confirmation dialog below is skipped.
            if (!asBoolean(map["data"])) {
                requestPaymentForQuery(
                    scope,
                    payItems,
                    price,
                    order,
                    tradeStatus,
                    toBuy,
                    paymentCallbackId,
                    vin,
                    pkg,
                    drivingLicense,
                    carOwner,
                    carOwnerId,
                    licensePlate,
                    licenseInfo,
                    eventName,
                    onNavigate,
                    returnStateKey,
                    scrollState,
                    recordStatus,
                    board,
                    licenseVin,
                    userIsAgree,
                    rotateAngle,
                    isVinVerify,
                    showVinKeyboard,
                    isCursor,
                    hasVipDiscount,
                    privilegeLoaded,
                    vinHistory,
                    isQuery,
                    1
                )
                // Without this return the "确定查询吗？" dialog would open on top of the payment flow.
                return@launch
            }
            Uni.showModal(
                content = "确定查询吗？",
                showCancel = true,
                confirmText = "确定"
            ) { result ->
                if (result.confirm == true) {
                    // Only an explicit confirm runs the query. Cancelling or dismissing the dialog
                    // leaves the form unchanged.
                    executeQuery(
                        scope,
                        isQuery,
                        vin,
                        pkg,
                        drivingLicense,
                        carOwner,
                        carOwnerId,
                        licensePlate,
                        licenseInfo,
                        eventName,
                        onNavigate,
                        returnStateKey,
                        scrollState,
                        recordStatus,
                        price,
                        board,
                        licenseVin,
                        userIsAgree,
                        rotateAngle,
                        isVinVerify,
                        showVinKeyboard,
                        isCursor,
                        payItems,
                        hasVipDiscount,
                        privilegeLoaded,
                        vinHistory
                    )
                }
            }
        } catch (e: Exception) {
            // This catch also covers failures thrown inside the IO fetch, where line 56 never
            // runs, so the loading overlay must be hidden here as well.
            Uni.hideLoading()
            // Only the exception message is logged, and the user sees a generic toast whatever the
            // cause.
            logger.error("[CarMaintainRecord] checkBeforeExecuteQuery error", e.message)
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

// Warns that this frame number was queried before; the user can open the earlier record
// or, after a second confirmation, query again.
private fun confirmDuplicateAndContinue(
    scope: CoroutineScope,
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
    order: MutableState<MaintainRecordOrder>,
    tradeStatus: MutableState<String>,
    toBuy: MutableState<Boolean>,
    paymentCallbackId: MutableState<String>,
    isQuery: MutableState<Boolean>,
    map: Map<String, Any?>
) {
    // When the response has no usable date, the warning uses wording without a date, so the text
    // never shows an empty gap.
    val date = asText(map["date"])
    val mainContent = if (date.isNotBlank()) {
        "此车架号在${date}已查询过，请注意查询重复！可在“查询记录”里查看此车架号查询记录，请问是否继续查询？"
    } else {
        "此车架号已查询过，请注意查询重复！可在“查询记录”里查看此车架号查询记录，请问是否继续查询？"
    }
    // The button roles are reversed from the usual: confirm ("去查看原记录") opens the earlier record
    // and cancel ("继续查询") continues. Closing the dialog without either button leaves both flags
    // unset, so nothing happens.
    Uni.showModal(
        title = "注意⚠️",
        content = mainContent,
        showCancel = true,
        confirmText = "去查看原记录",
        cancelText = "继续查询"
    ) { result ->
        when {
            result.confirm == true -> {
                // The response map from the duplicate check is passed on to openDetails.
                openDetails(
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
                    map
                )
            }

            result.cancel == true -> {
                // The second dialog reverses the roles again: confirm views the query records, and
                // cancel ("确定查询") is the choice that actually queries.
                Uni.showModal(
                    content = "确定重复查询吗？",
                    showCancel = true,
                    confirmText = "查看查询记录",
                    cancelText = "确定查询"
                ) { secondResult ->
                    when {
                        secondResult.confirm == true -> {
                            openDetails(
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
                                map
                            )
                        }

                        // Continuing goes back through the full server check, so a repeated query
                        // still faces the payment check and the "确定查询吗？" confirmation.
                        secondResult.cancel == true -> checkBeforeExecuteQuery(
                            scope,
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
                            order,
                            tradeStatus,
                            toBuy,
                            paymentCallbackId,
                            isQuery
                        )
                    }
                }
            }
        }
    }
}
