package cn.valrorio.book.pages.book.car.create

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.car.create.components.BillMenuItem
import cn.valrorio.book.services.BillService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun openContractPage(
    service: BillService,
    scope: CoroutineScope,
    openingClose: MutableState<Boolean>,
    params: Map<String, Any>,
    navigatingToChild: MutableState<Boolean>,
    serverId: MutableLongState,
    tempRouteBillId: Long,
    editBill: MutableState<Boolean>,
    topMenusListState: ScrollState,
    defaultIndex: MutableIntState,
    topMenus: MutableState<Boolean>,
    tabIndex: MutableState<String>,
    serverMessage: MutableState<String>,
    tabClose: MutableState<Boolean>,
    tabLists: MutableState<List<List<BillMenuItem>>>,
    basicListState: MutableIntState,
    basicListStateScrollOffset: MutableIntState,
    haveMore: MutableState<Boolean>,
    costListState: MutableIntState,
    costListStateScrollOffset: MutableIntState,
    saleListState: MutableIntState,
    saleListStateScrollOffset: MutableIntState,
    onClickState: State<(String, Map<String, Any>) -> Unit>,
    tabVersion: MutableIntState
) {
    // Returns while a previous open is still running. This stops duplicate checks and duplicate
    // navigation.
    if (isContractActionRunning(openingClose)) {
        return
    }

    val bill = service.bill
    // A billId of zero or below means the bill has not been saved yet.
    if (bill.billId <= 0L) {
        Uni.showToast("请先保存车辆之后才能设置")
        return
    }
    if (bill.carVIN.isBlank()) {
        Uni.showToast("请先填写车架号")
        return
    }

    // Prefer the runtime user id; fall back to the logged-in user's id
    val user = getUserService()
    // A runtime id of zero or below counts as unset.
    val userId = user.runtimeUserId.takeIf { it > 0L } ?: user.user.userId
    val bookId = currentBookId(params)
    // These checks run before the running flag is set, so returning here needs no cleanup.
    if (userId <= 0L || bookId <= 0L) {
        Uni.showFailToast("参数错误")
        return
    }

    // The flag is set before launching, so a second tap is ignored even before the coroutine
    // starts. The finally block clears it on every exit, including early returns and exceptions.
    setContractActionRunning(openingClose, true)
    scope.launch {
        try {
            Uni.showLoading("加载中...")
            val checkParams = mapOf(
                "userId" to userId,
                "bookId" to bookId
            )
            // Only the two network requests are wrapped. An exception thrown inside onSuccess,
            // such as from saveBill, skips the network-error toast but still reaches the finally
            // block.
            val result = runCatching {
                val fadadaResult = withContext(Dispatchers.IO) { contractAuthResponse(checkParams) }
                // Permissions are requested only after the auth check passes. A failed check
                // yields an empty list without a second request.
                if (!asCreateFadadaPassed(fadadaResult["data"])) {
                    ContractAccessCheck(authPassed = false, permissions = emptyList())
                } else {
                    val permissionResult = withContext(Dispatchers.IO) { contractPermissionResponse(checkParams) }
                    ContractAccessCheck(
                        authPassed = true,
                        permissions = toCreateStringList(permissionResult["data"])
                    )
                }
            }

            result.onSuccess { check ->
                Uni.hideLoading()
                if (!check.authPassed) {
                    showContractAuthDialog(
                        scope,
                        params,
                        service,
                        navigatingToChild,
                        serverId,
                        tempRouteBillId,
                        editBill,
                        topMenusListState,
                        defaultIndex,
                        topMenus,
                        tabIndex,
                        serverMessage,
                        tabClose,
                        tabLists,
                        basicListState,
                        basicListStateScrollOffset,
                        haveMore,
                        costListState,
                        costListStateScrollOffset,
                        saleListState,
                        saleListStateScrollOffset,
                        onClickState
                    )
                    return@launch
                }

                // Passing auth with an empty permission list still blocks access. The modal offers
                // only confirmation.
                if (check.permissions.isEmpty()) {
                    Uni.showModal(
                        content = "您暂无电子合同使用权限，如需使用请联系该账本管理员开通权限",
                        showCancel = false
                    )
                    return@launch
                }

                // Pending edits are saved before opening the contract selection. A failed save
                // stops here with the server message, or a default text if that message is blank.
                if (service.isModifyBill) {
                    Uni.showLoading("正在保存账单")
                    val billResult = withContext(Dispatchers.IO) { saveBill(service) }
                    Uni.hideLoading()
                    if (!billResult.success) {
                        Uni.showFailToast(billResult.message.ifBlank { "保存失败" })
                        return@launch
                    }
                    val savedBill = billResult.bill
                    // If the save succeeds but returns no bill, the service is not re-registered
                    // and the tabs are not refreshed. Navigation still continues.
                    if (savedBill != null) {
                        registerBillService(service, tempRouteBillId, serverId, savedBill)
                        refreshRender(
                            service,
                            tabIndex,
                            serverMessage,
                            tabClose,
                            tabLists,
                            tabVersion
                        )
                    }
                }

                openContractSelectPage(
                    service,
                    params,
                    navigatingToChild,
                    serverId,
                    tempRouteBillId,
                    editBill,
                    topMenusListState,
                    defaultIndex,
                    topMenus,
                    tabIndex,
                    serverMessage,
                    tabClose,
                    tabLists,
                    basicListState,
                    basicListStateScrollOffset,
                    haveMore,
                    costListState,
                    costListStateScrollOffset,
                    saleListState,
                    saleListStateScrollOffset,
                    onClickState,
                    check.permissions
                )
            }.onFailure {
                Uni.hideLoading()
                Uni.showFailToast("网络异常，请稍后再试")
            }
        } finally {
            Uni.hideLoading()
            setContractActionRunning(openingClose, false)
        }
    }
}
