package cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Query launcher and payment-result callback registration of the car maintain record screen.
private fun executeQuery(
    scope: CoroutineScope,
    isQuery: MutableState<Boolean>,
    vim: MutableState<String>,
    pkg: MutableState<MaintainRecordPkg>,
    drivingLicense: MutableState<String>,
    carOwner: MutableState<String>,
    carOwnerId: MutableState<String>,
    licensePlate: MutableState<String>,
    licenseInfo: MutableState<String>,
    eventName: MutableState<String>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    createdDate: String,
    scrollState: ScrollState,
    recordStatus: MutableState<MaintainRecordStatus>,
    price: MutableFloatState,
    board: MutableState<String>,
    vin: MutableState<String>,
    userIsAgree: MutableState<Boolean>,
    rotateAngle: MutableFloatState,
    isShowBack: MutableState<Boolean>,
    isShowHead: MutableState<Boolean>,
    reSetVin: MutableState<Boolean>,
    payItems: MutableState<List<MaintainRecordPayItem>>,
    isLink: MutableState<Boolean>,
    privilegeLoaded: MutableState<Boolean>,
    vinHistory: MutableState<List<VinHistoryRow>>
) {
    // A query already in flight makes this call a no-op, so repeated taps do not start parallel
    // requests.
    if (isQuerying(isQuery)) {
        return
    }
    scope.launch {
        // Inputs are read inside the coroutine, so they hold their values at launch time rather
        // than at call time.
        val mVim = getVin(vim)
        val pkgID = pkgId(pkg)
        val drivingLicenseText = getDrivingLicense(drivingLicense)
        val carOwnerText = getCarOwner(carOwner)
        val carOwnerIdText = getCarOwnerId(carOwnerId)
        val licensePlateText = getLicensePlate(licensePlate)
        val licenseInfoText = getLicenseInfo(licenseInfo)
        // 调用查询接口
        val eventNameText = getEventName(eventName)
        queryMaintainRecord(
            mVim,
            pkgID,
            drivingLicenseText,
            carOwnerText,
            carOwnerIdText,
            licensePlateText,
            licenseInfoText,
            eventNameText,
            { data ->
                openDetails(onNavigate,
                    createdDate,
                    scrollState,
                    recordStatus,
                    pkg,
                    price,
                    board,
                    drivingLicense,
                    vim,
                    vin,
                    licensePlate,
                    carOwner,
                    carOwnerId,
                    licenseInfo,
                    userIsAgree,
                    rotateAngle,
                    isShowBack,
                    isShowHead,
                    reSetVin,
                    payItems,
                    isLink,
                    privilegeLoaded,
                    eventName,
                    vinHistory,
                    data)
            },
            {
                // The VIN is read again when this callback runs, not taken from mVim, so edits
                // made during the request are used.
                finishSuccessfulQuery(
                    vinHistory,
                    drivingLicense,
                    vim,
                    vin,
                    licensePlate,
                    carOwner,
                    carOwnerId,
                    licenseInfo,
                    rotateAngle,
                    isShowBack,
                    isShowHead,
                    reSetVin,
                    createdDate,
                    scrollState,
                    recordStatus,
                    pkg,
                    price,
                    board,
                    userIsAgree,
                    payItems,
                    isLink,
                    privilegeLoaded,
                    eventName,
                    getVin(vim)
                )
                // The package reload runs in its own coroutine, so this callback returns without
                // waiting for it.
                scope.launch {
                    loadPkgQuery(pkg,recordStatus)
                }
            },
            {
                // The request reports its in-progress flag through this callback. This keeps
                // isQuery, and therefore the guard above, in step.
                setQuerying(isQuery, it)
            }
        )
    }
}

private fun registerPaymentCallback(
    registeredEvent: MutableState<String>,
    tradeId: MutableState<String>,
    order: MutableState<MaintainRecordOrder>,
    isPaying: MutableState<Boolean>,
    vim: MutableState<String>,
    pkg: MutableState<MaintainRecordPkg>,
    drivingLicense: MutableState<String>,
    carOwner: MutableState<String>,
    carOwnerId: MutableState<String>,
    licensePlate: MutableState<String>,
    licenseInfo: MutableState<String>,
    eventName: MutableState<String>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    createdDate: String,
    scrollState: ScrollState,
    recordStatus: MutableState<MaintainRecordStatus>,
    price: MutableFloatState,
    board: MutableState<String>,
    vin: MutableState<String>,
    userIsAgree: MutableState<Boolean>,
    rotateAngle: MutableFloatState,
    isShowBack: MutableState<Boolean>,
    isShowHead: MutableState<Boolean>,
    reSetVin: MutableState<Boolean>,
    payItems: MutableState<List<MaintainRecordPayItem>>,
    isLink: MutableState<Boolean>,
    privilegeLoaded: MutableState<Boolean>,
    vinHistory: MutableState<List<VinHistoryRow>>,
    isQuery: MutableState<Boolean>,
    eventKey: String,
) {
    // Any listener from an earlier registration is dropped first, so repeated calls never leave
    // two handlers reacting to the same payment result.
    unregisterPaymentCallback(registeredEvent)
    // Records eventKey in registeredEvent; both unregister calls rely on it to know which event to
    // drop.
    setTradeId(registeredEvent, eventKey)

    EventUtil.on(eventKey) { data ->
        val payload = data.asMap() ?: emptyMap()
        // With no tradeStatus in the payload, the status falls back to the value currently held in
        // tradeId.
        val status = payload["tradeStatus"].asText(getTradeId(tradeId))
        val orderData = payload["order"].asMap()
        if (orderData != null) {
            // The order is rebuilt from the payload but keeps the price already shown, whatever
            // price the payload carries.
            setOrder(order, MaintainRecordOrder(orderData, getOrder(order).price))
        }
        setTradeStatus(tradeId, status)

        // Either the success flag or the completed status text marks the payment as done. Any
        // other outcome only updates the stored status.
        val paid = payload["success"].asBoolean() || status == "已完成"
        if (paid) {
            setPaying(isPaying, false)
            // Form values are captured here, before the switch to the main thread, so the
            // follow-up query uses what was entered when the result arrived.
            val mVim = getVin(vim)
            val pkgID = pkgId(pkg)
            val drivingLicenseText = getDrivingLicense(drivingLicense)
            val carOwnerText = getCarOwner(carOwner)
            val carOwnerIdText = getCarOwnerId(carOwnerId)
            val licensePlateText = getLicensePlate(licensePlate)
            val licenseInfoText = getLicenseInfo(licenseInfo)
            val eventNameText = getEventName(eventName)

            // 支付成功后在主线程继续处理
            CoroutineScope(Dispatchers.Main).launch {
                handlePaymentSuccess(
                    mVim = mVim,
                    pkgID = pkgID,
                    drivingLicenseText = drivingLicenseText,
                    carOwnerText = carOwnerText,
                    carOwnerIdText = carOwnerIdText,
                    licensePlateText = licensePlateText,
                    licenseInfoText = licenseInfoText,
                    eventNameText = eventNameText,
                    onNavigate = onNavigate,
                    createdDate = createdDate,
                    scrollState = scrollState,
                    pkg = pkg,
                    recordStatus = recordStatus,
                    price = price,
                    drivingLicense = drivingLicense,
                    vim = vim,
                    vin = vin,
                    board = board,
                    licensePlate = licensePlate,
                    carOwner = carOwner,
                    carOwnerId = carOwnerId,
                    licenseInfo = licenseInfo,
                    userIsAgree = userIsAgree,
                    rotateAngle = rotateAngle,
                    isShowBack = isShowBack,
                    isShowHead = isShowHead,
                    isLink = isLink,
                    payItems = payItems,
                    reSetVin = reSetVin,
                    privilegeLoaded = privilegeLoaded,
                    eventName = eventName,
                    vinHistory = vinHistory,
                    isQuery = isQuery
                )
            }

        }

        // Runs after every event, paid or not, so each registration handles exactly one payment
        // result. The coroutine launched above is already started and still completes.
        unregisterPaymentCallback(registeredEvent)
    }

}
