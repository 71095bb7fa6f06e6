package cn.valrorio.book.pages.book.contract.preview.preview

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val previewLogger = Logger("ContractPreviewPage")

@Composable
fun CashbookContractPreviewPreviewPreviewPage(
    routeArgs: Any?,
    data: Any?,
    setData: (String, (Map<String, Any>) -> Map<String, Any>) -> Unit,
) {
    val noOpAction = remember { {} }
    val ignoreUpdate = remember { { _: String, _: Map<String, Any> -> } }

    var bookInfo by remember { mutableStateOf(PreviewBookInfo()) }
    var billInfo by remember { mutableStateOf(PreviewBillInfo()) }
    var targetPerson by remember { mutableStateOf<Map<String, Any>?>(null) }
    var isClosedBook by remember { mutableStateOf(false) }
    var isBooting by remember { mutableStateOf(true) }
    var contractDetail by remember { mutableStateOf<Map<String, Any>>(emptyMap()) }

    var contractInfo by remember { mutableStateOf(PreviewContractInfo()) }
    var contractMap by remember { mutableStateOf<Map<String, Any>>(emptyMap()) }
    var contractUrl by remember { mutableStateOf("") }
    var contractLastUpdated by remember { mutableStateOf(0L) }
    var hasContractUrl by remember { mutableStateOf(false) }
    var canEditPreview by remember { mutableStateOf(false) }
    var isUpdatingPreview by remember { mutableStateOf(false) }
    var isManager by remember { mutableStateOf(false) }
    var isDeleting by remember { mutableStateOf(false) }

    // Timestamp plus random suffix keeps the handler key distinct per page instance, so two open
    // previews never share one appStore handler.
    val callbackId = remember { "__contract_preview_update_${System.currentTimeMillis()}_${(0..999999).random()}" }

    fun routePayload(): Map<String, Any?> = mapOf(
        "userId" to userService.user.userId,
        "contract" to contractMap,
        "book" to bookInfo.toRouteMap(),
        "target" to targetPerson,
        "closed" to isClosedBook,
        "__contractPreviewUpdateCallbackId" to callbackId,
    )

    // The preview URL is only rebuilt (and the page reloaded) when requested.
    fun applyContract(
        nextContractMap: Map<String, Any>,
        callSetData: Boolean = true,
    ) {
        // toMap copies the entries, so later changes to the caller's map do not reach this state.
        contractMap = nextContractMap.toMap()
        val previousUrl = contractUrl
        contractInfo = nextContractMap.toPreviewContractInfo()
        if (callSetData) {
            val nextUrl = buildPreviewUrl(contractInfo.contractUrl)
            contractUrl = nextUrl
            // The timestamp and URL flag change only when the URL differs, so an identical payload
            // does not reload the preview.
            if (nextUrl != previousUrl) {
                contractLastUpdated = System.currentTimeMillis()
                hasContractUrl = nextUrl.isNotBlank()
            }
        }
    }

    fun showInfo(message: String) {
        Uni.showModal(content = message, showCancel = false, confirmText = "确定")
    }

    fun checkOverviewAuth(): Boolean {
        // Checks run in order and stop at the first failure, so only one modal is shown.
        if (isClosedBook) {
            showInfo("该车辆已封账！仅限查看无法修改；如需修改请联系账本管理员解封之后再操作。")
            return false
        }
        val personName = targetPerson?.get("name").asPreviewString().trim()
        if (targetPerson != null) {
            showInfo("您正在以${personName}的身份查看车辆无法操作！")
            return false
        }
        if (!canEditPreview) {
            showInfo("总览账本仅可查看信息！如需修改/删除/新增信息请切换到对应的账本里操作。")
            return false
        }
        return true
    }

    fun showConfirm(content: String, confirm: () -> Unit) {
        Uni.showModal(content = content, showCancel = true, cancelText = "取消", confirmText = "确定") { result -> if (result.confirm) confirm() }
    }

    fun isApplier(): Boolean = contractInfo.applyId == userService.user.userId

    fun canManageOrApply(): Boolean = isManager || isApplier()

    // Only contracts in these steps count as expired.
    fun isExpiredNow(): Boolean = contractInfo.isExpired && contractInfo.step in setOf(3, 4, 7, 8, 16, 17, 14)

    fun callPerson(phone: String) {
        val number = phone.trim()
        // A blank number shows a toast instead of opening the dialer.
        if (number.isEmpty()) {
            Uni.showToast("暂无联系电话")
            return
        }
        // Dialer failures become a toast instead of propagating.
        try {
            Uni.makePhoneCall(phoneNumber = number)
        } catch (_: Throwable) {
            Uni.showFailToast("拨打失败")
        }
    }

    // Returns null after hiding the loader and showing a toast when an Exception is thrown;
    // callers must treat null as failure.
    suspend fun postAction(api: String, body: Map<String, Any>, loadingTitle: String = "请稍候..."): Map<String, Any>? {
        Uni.showLoading(title = loadingTitle)
        return try {
            // The request runs on the IO dispatcher, keeping the UI thread free while the loader
            // shows.
            val response = withContext(Dispatchers.IO) { httpManager.post(api, body) }
            Uni.hideLoading()
            response
        } catch (error: Exception) {
            Uni.hideLoading()
            previewLogger.warn("[ContractPreviewPage] $api error", error.message)
            Uni.showFailToast("网络异常，请稍后再试")
            null
        }
    }

    // Keyed on callbackId, so the handler is registered once per page rather than on every
    // recomposition; incoming payloads go through applyContract with the URL rebuild enabled.
    remember(callbackId) {
        appStore.registerDataHandler(callbackId) { payload -> applyContract(payload) }
        Unit
    }

    // Drops the handler when the page exits so later payloads stop reaching this page's state.
    exitUniversity(scene = "ContractPreviewExitUni") {
        appStore.unregisterDataHandler(callbackId)
    }

    LaunchedEffect(Unit) {
        try {
            val payload = routeArgs.asPreviewMap()
            val bookData = payload?.get("book").asPreviewMap()
            val targetData = payload?.get("target").asPreviewMap()
            bookInfo = bookData?.toPreviewBookInfo() ?: PreviewBookInfo()
            targetPerson = targetData
            isClosedBook = payload?.get("closed").asPreviewBoolean()

            contractMap = payload?.get("contract")?.asPreviewMap() ?: emptyMap()

            val contractId = contractMap["id"].asPreviewString()
            // An empty id is sent as a null pid rather than an empty string.
            val targetId = targetPerson?.get("id").asPreviewString().ifEmpty { null }

            if (!contractId.isNullOrBlank()) {
                val infoResp = httpManager.post("/book/contract/info", mapOf("id" to contractId, "pid" to targetId))
                // Details are taken only when code is 0; otherwise contractInfo keeps its previous
                // value.
                if (infoResp?.get("code").asPreviewInt() == 0) {
                    contractInfo = infoResp?.get("details").asPreviewMap()?.toPreviewContractInfo() ?: PreviewContractInfo()
                }
            }

            contractUrl = buildPreviewUrl(contractInfo.contractUrl)
            contractLastUpdated = System.currentTimeMillis()
            hasContractUrl = contractUrl.isNotBlank()

            val managerResp = httpManager.post("/book/finance/checkBill", mapOf("bookId" to bookInfo.id, "billId" to billInfo.id))
            val managerResult = managerResp.asPreviewMap()
            val managerDetails = managerResult?.get("details").asPreviewMap()
            val imManager = managerDetails?.get("is_manager").asPreviewBoolean()
            isManager = imManager

            val applyId = contractInfo.applyId
            val uniformEdit = contractInfo.manageWay.takeIf { it == 1 }.asPreviewBoolean()
            // No contract id or step 0 lets anyone edit; with manageWay 1 only managers may;
            // otherwise only the applier.
            val myPermission = if (contractId.isNullOrBlank() || contractInfo.step == 0) {
                true
            } else if (uniformEdit) {
                imManager
            } else {
                applyId == userService.user.userId
            }
            // A closed book denies editing whatever the permission above says.
            canEditPreview = !isClosedBook && myPermission
        } finally {
            isBooting = false
            // Rebuilds contractInfo from contractMap but passes false, so contractUrl and
            // contractLastUpdated keep the values set above.
            applyContract(contractMap, false)
        }
    }

    val closeBottomSafeSpace = { bubbleHeightRpx(bottomGapRpx = 10) }

    RootWrapper {
        Column {
            if (isBooting) {
                DragScrollView {
                    Skeletons(skeletonId = "actions")
                }
            } else {
                ActionsContent(
                    contractInfo = contractInfo,
                    isClosedBook = isClosedBook,
                    isManager = isManager,
                    isDeleting = isDeleting,
                    closeBottomSafeSpace = closeBottomSafeSpace,
                    onBack = { Navigator.navigateBack(1) },
                    onDelete = { deleteContract() },
                    onRefuseContract = { refuseContract() },
                    onCancelContract = { cancelContract() },
                    onShowIdCard = { showContractIdCard() },
                )
            }
        }
    }
}
