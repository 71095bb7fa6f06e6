/*
 * Builds a contract preview page. On first composition it reads the route arguments into book,
 * target-person, closed-flag and contract state. It then asks the server for contract details and
 * the caller's manager status, and from them decides whether the preview may be edited. All page
 * state is remembered Compose state inside the main composable, and its local helpers read and
 * write that state. A data handler, registered under a per-page callback id, feeds pushed
 * contracts into applyContract. Top-level helpers turn loose maps into the Preview data classes,
 * read response codes and messages, and route the top-right nav tap to bill detail or to the
 * preview page.
 */
package cn.valrorio.book.pages.book.contract.preview.preview

import androidx.compose.runtime.Composable
import cn.valrorio.common.utils.Logger
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.ShareDrawer
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.delay
import androidx.compose.runtime.setValue
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.CancellationException
import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.systemShareService
import cn.valrorio.common.services.weChatService
import cn.valrorio.common.services.getUserService
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlin.comparisons.maxOf
import android.os.Build
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.viewinterop.AndroidView
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shared by postAction and the boot effect; each message also carries a bracketed
 * "[ContractPreviewPage]" prefix of its own.
 */
private val previewLogger = Logger("ContractPreviewPage")

/**
 * Shows a skeleton while booting, then ActionsContent. routeArgs is read as a map (or
 * JsonAdapterModel) with "book", "target", "closed" and "contract" entries; missing entries fall
 * back to defaults, blank values or null.
 */
@Composable
fun CashbookContractPreviewPreviewPreviewPage(
    routeArgs: Any?,
    data: Any?,
    setData: (String, (Map<String, Any>) -> Map<String, Any>) -> Unit,
) {
    // Wrapping the lambdas in remember keeps the same instances across recompositions.
    val noOpAction = remember { {} }
    val ignoreUpdate = remember { { _: String, _: Map<String, Any> -> } }

    // Everything below is remembered, so it survives recomposition but resets when the page leaves
    // composition.
    var bookInfo by remember { mutableStateOf(PreviewBookInfo()) }
    var billInfo by remember { mutableStateOf(PreviewBillInfo()) }
    // Non-null means the page is viewing as another person; checkOverviewAuth then refuses every
    // edit.
    var targetPerson by remember { mutableStateOf<Map<String, Any>?>(null) }
    var isClosedBook by remember { mutableStateOf(false) }
    // Stays true until the boot effect's finally block runs, whether the boot succeeded or failed.
    var isBooting by remember { mutableStateOf(true) }
    var contractDetail by remember { mutableStateOf<Map<String, Any>>(emptyMap()) }

    var contractInfo by remember { mutableStateOf(PreviewContractInfo()) }
    var contractMap by remember { mutableStateOf<Map<String, Any>>(emptyMap()) }
    var contractUrl by remember { mutableStateOf("") }
    // A timestamp reset whenever a new preview URL is set. It changes only with the URL, not with
    // every contract update.
    var contractLastUpdated by remember { mutableStateOf(0L) }
    var hasContractUrl by remember { mutableStateOf(false) }
    // Computed once at boot from the closed flag, the contract step, the manage mode and the
    // caller's role.
    var canEditPreview by remember { mutableStateOf(false) }
    var isUpdatingPreview by remember { mutableStateOf(false) }
    var isManager by remember { mutableStateOf(false) }
    var isDeleting by remember { mutableStateOf(false) }

    // Mixes the current time with a random number in 0..999999, e.g.
    // "__contract_preview_update_<millis>_<n>", so two open pages are unlikely to share a handler
    // key. Being remembered, it stays fixed for the life of the page.
    val callbackId = remember { "__contract_preview_update_${System.currentTimeMillis()}_${(0..999999).random()}" }

    // Uses the same keys the boot effect reads back ("book", "target", "closed", "contract"), plus
    // the caller's userId and this page's callback id.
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
        // toMap copies the entries, so contractMap does not alias the caller's map.
        contractMap = nextContractMap.toMap()
        // Captured before contractInfo changes, so the comparison below can tell whether the URL
        // really moved.
        val previousUrl = contractUrl
        contractInfo = nextContractMap.toPreviewContractInfo()
        // With false, only contractMap and contractInfo change; the URL, timestamp and
        // hasContractUrl keep their current values.
        if (callSetData) {
            val nextUrl = buildPreviewUrl(contractInfo.contractUrl)
            contractUrl = nextUrl
            // An unchanged URL leaves the timestamp and flag alone. A blank new URL sets
            // hasContractUrl to false.
            if (nextUrl != previousUrl) {
                contractLastUpdated = System.currentTimeMillis()
                hasContractUrl = nextUrl.isNotBlank()
            }
        }
    }

    // Single-button modal with no cancel option, used for every refusal message on this page.
    fun showInfo(message: String) {
        Uni.showModal(content = message, showCancel = false, confirmText = "确定")
    }

    // Checks run in a fixed order: closed book, then viewing as another person, then the edit
    // permission. The first failing check shows its message and returns false, so only one message
    // ever appears.
    fun checkOverviewAuth(): Boolean {
        if (isClosedBook) {
            showInfo("该车辆已封账！仅限查看无法修改；如需修改请联系账本管理员解封之后再操作。")
            return false
        }
        // Computed before the null check; the name is only shown when targetPerson is non-null.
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
        // confirm runs only when the user taps 确定; cancelling does nothing.
        Uni.showModal(content = content, showCancel = true, cancelText = "取消", confirmText = "确定") { result -> if (result.confirm) confirm() }
    }

    // True only when the contract's applyId equals the signed-in user's id.
    fun isApplier(): Boolean = contractInfo.applyId == userService.user.userId

    fun canManageOrApply(): Boolean = isManager || isApplier()

    // Only contracts in these steps count as expired.
    fun isExpiredNow(): Boolean = contractInfo.isExpired && contractInfo.step in setOf(3, 4, 7, 8, 16, 17, 14)

    // Trims the number first. A blank number shows "暂无联系电话" and never reaches the dialer, and any
    // throwable from the call becomes a fail toast.
    fun callPerson(phone: String) {
        val number = phone.trim()
        if (number.isEmpty()) {
            Uni.showToast("暂无联系电话")
            return
        }
        try {
            Uni.makePhoneCall(phoneNumber = number)
        } catch (_: Throwable) {
            Uni.showFailToast("拨打失败")
        }
    }

    // Shows a loading overlay and runs the post on the IO dispatcher. The overlay is hidden on
    // both the success and the error path. On an exception it logs the api path, shows a generic
    // network toast and returns null, so callers only need to stop on null.
    suspend fun postAction(api: String, body: Map<String, Any>, loadingTitle: String = "请稍候..."): Map<String, Any>? {
        Uni.showLoading(title = loadingTitle)
        return try {
            val response = withContext(Dispatchers.IO) { httpManager.post<Map<String, Any?>>(api, body) }
            Uni.hideLoading()
            response
        } catch (error: Exception) {
            Uni.hideLoading()
            previewLogger.warn("[ContractPreviewPage] $api error", error.message)
            Uni.showFailToast("网络异常，请稍后再试")
            null
        }
    }

    // Keyed on callbackId, which is itself remembered, so the handler is registered once per page
    // instance. Pushed payloads go through applyContract with the default true, so the preview URL
    // is rebuilt.
    remember(callbackId) {
        appStore.registerDataHandler(callbackId) { payload -> applyContract(payload) }
        Unit
    }

    // The block removes the handler registered above, using the same callbackId.
    exitUniversity(scene = "ContractPreviewExitUni") {
        appStore.unregisterDataHandler(callbackId)
    }

    // Runs once on first composition and is cancelled if the page leaves. infoFetched records
    // whether the info request returned code 0.
    LaunchedEffect(Unit) {
        var infoFetched = false
        try {
            val payload = routeArgs.asPreviewMap()
            val bookData = payload?.get("book").asPreviewMap()
            val targetData = payload?.get("target").asPreviewMap()
            bookInfo = bookData?.toPreviewBookInfo() ?: PreviewBookInfo()
            targetPerson = targetData
            isClosedBook = payload?.get("closed").asPreviewBoolean()

            // Drops entries with null values so the result fits Map<String, Any>. A missing or
            // non-map contract yields an empty map.
            contractMap = payload?.get("contract")?.asPreviewMap()?.mapNotNull { (key, value) -> value?.let { key to it } }?.toMap() ?: emptyMap()

            val contractId = contractMap["id"].asPreviewString()
            // An empty target id becomes null, so "pid" is sent as null rather than "".
            val targetId = targetPerson?.get("id").asPreviewString().ifEmpty { null }

            // The info request is made only for a non-blank contract id. A code other than 0
            // leaves contractInfo untouched, and a missing "details" gives a default
            // PreviewContractInfo.
            if (!contractId.isNullOrBlank()) {
                val infoResp = httpManager.post<Map<String, Any?>>("/book/contract/info", mapOf("id" to contractId, "pid" to targetId))
                if (infoResp?.get("code").asPreviewInt() == 0) {
                    contractInfo = infoResp?.get("details").asPreviewMap()?.toPreviewContractInfo() ?: PreviewContractInfo()
                    infoFetched = true
                }
            }

            // With no fetched details, contractInfo is still the default here, whose URL is blank,
            // so hasContractUrl ends up false.
            contractUrl = buildPreviewUrl(contractInfo.contractUrl)
            contractLastUpdated = System.currentTimeMillis()
            hasContractUrl = contractUrl.isNotBlank()

            val managerResp = httpManager.post<Map<String, Any?>>("/book/finance/checkBill", mapOf("bookId" to bookInfo.bookId, "billId" to billInfo.billId))
            val managerResult = managerResp.asPreviewMap()
            val managerDetails = managerResult?.get("details").asPreviewMap()
            val imManager = managerDetails?.get("is_manager").asPreviewBoolean()
            isManager = imManager

            val applyId = contractInfo.applyId
            // takeIf yields null unless manageWay is exactly 1, so any other mode counts as not
            // uniformly managed.
            val uniformEdit = contractInfo.manageWay.takeIf { it == 1 }.asPreviewBoolean()
            // A new contract (no id) or one at step 0 is always editable. Under uniform management
            // only a manager may edit; otherwise only the applier may. Example: step 2, manageWay
            // 1, caller not a manager gives false.
            val myPermission = if (contractId.isNullOrBlank() || contractInfo.step == 0) {
                true
            } else if (uniformEdit) {
                imManager
            } else {
                applyId == userService.user.userId
            }
            // A closed book overrides every permission above.
            canEditPreview = !isClosedBook && myPermission
        } catch (error: Exception) {
            // Rethrown so the effect's cancellation propagates instead of being logged as a boot
            // error; the finally block still runs.
            if (error is CancellationException) throw error
            previewLogger.warn("[ContractPreviewPage] boot error", error.message)
        } finally {
            // Set in finally so the skeleton is replaced on success, failure and cancellation
            // alike.
            isBooting = false
            // Unless the info request succeeded, rebuilds contractInfo from contractMap; passes false,
            // so contractUrl and contractLastUpdated keep the values set above.
            if (!infoFetched) applyContract(contractMap, false)
        }
    }

    // Passed as a lambda, so bubbleHeightRpx with a 10 rpx gap is evaluated only where
    // ActionsContent invokes it.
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


/**
 * Zero ids and blank strings stand for missing data. The time fields keep raw values so toRouteMap
 * can pass them on unchanged.
 */
data class PreviewBookInfo(
    val bookId: Long = 0L,
    val bookNo: String = "",
    val bookName: String = "",
    val corpUserId: Long = 0L,
    val chargeUserId: Long = 0L,
    val startTime: Any? = null,
    val resumeTime: Any? = null,
    val endTime: Any? = null,
    val state: Int = 0
)

/**
 * Defaults describe a "carRepair" contract with no id and a blank URL; a blank URL makes
 * hasContractUrl false.
 */
data class PreviewContractInfo(
    val contractId: Long = 0L,
    val contractType: String = "carRepair",
    val contractNo: String = "",
    val billId: Long = 0L,
    val returnNo: String = "",
    val contractUrl: String = ""
)

data class PreviewBillInfo(
    val billId: Long = 0L,
    val plateNumber: String = "",
    val plateColor: Int = 0,
    val createTime: Any? = null
)


/**
 * Prefers "code" and falls back to "httpCode". The value passes through asPreviewDouble before
 * truncation, e.g. 200.0 becomes 200, which openBillDetail treats as success.
 */
private fun Map<String, Any?>.responseCode(): Int {
    return asPreviewDouble(this["code"] ?: this["httpCode"]).toInt()
}

/**
 * Takes the first non-null of message, msg and failReason. A blank result is replaced by fallback.
 * Example: message "" with msg "x" yields the fallback, because the elvis chain only skips nulls.
 */
private fun Map<String, Any?>.responseMessage(fallback: String): String {
    return asPreviewString(this["message"] ?: this["msg"] ?: this["failReason"]).ifBlank { fallback }
}


/**
 * Keys mirror the field names, so the map matches what the boot effect turns back into
 * PreviewBookInfo.
 */
private fun PreviewBookInfo.toRouteMap(): Map<String, Any?> {
    return mapOf(
        "bookId" to bookId,
        "bookNo" to bookNo,
        "bookName" to bookName,
        "corpUserId" to corpUserId,
        "chargeUserId" to chargeUserId,
        "startTime" to startTime,
        "resumeTime" to resumeTime,
        "endTime" to endTime,
        "state" to state
    )
}

/**
 * Accepts two key spellings per field (billId/id, plateNumber/licenseNo, plateColor/plateCategory,
 * createTime/linkTime). Numbers are read as doubles and then truncated by toLong or toInt.
 */
private fun Map<String, Any?>.toPreviewBillInfo(): PreviewBillInfo {
    return PreviewBillInfo(
        billId = asPreviewDouble(this["billId"] ?: this["id"]).toLong(),
        plateNumber = asPreviewString(this["plateNumber"] ?: this["licenseNo"]),
        plateColor = asPreviewDouble(this["plateColor"] ?: this["plateCategory"]).toInt(),
        createTime = this["createTime"] ?: this["linkTime"]
    )
}


/**
 * Refuses with "参数异常", and sends no request, unless the user, book and bill ids are all positive.
 * A null postAction result has already been toasted and simply ends the coroutine. "deleted" is
 * checked before "noAuthority", and only a bill with neither flag opens the vehicle edit page.
 * latestOnNavigate is read at call time, so the newest callback is used.
 */
private fun openBillDetail(
    scope: CoroutineScope,
    bookInfoState: MutableState<PreviewBookInfo>,
    contractState: MutableState<PreviewContractInfo>,
    latestOnNavigate: State<(url: String, params: Map<String, Any?>) -> Unit>
) {
    if (userService.user.userId <= 0L || bookInfoState.value.bookId <= 0L || contractState.value.billId <= 0L) {
        Uni.showFailToast("参数异常")
        return
    }
    scope.launch {
        val detail = postAction(
            "bill/get/detail",
            mapOf(
                "userId" to userService.user.userId,
                "billId" to contractState.value.billId,
                "bookId" to bookInfoState.value.bookId
            ),
            "加载中..."
        ) ?: return@launch
        if (detail.responseCode() != 200) {
            Uni.showFailToast(detail.responseMessage("获取失败"))
            return@launch
        }
        val data = detail["data"].asPreviewMap().orEmpty()
        when {
            data["deleted"].asPreviewBoolean() -> showInfo("此账单已被删除")
            data["noAuthority"].asPreviewBoolean() -> showInfo("您暂无权限查看此车辆，如有疑问请联系账本管理员。")
            else -> latestOnNavigate.value.invoke(
                "pages/book/car/create/create",
                mapOf(
                    "title" to "修改车辆",
                    "bill" to data
                )
            )
        }
    }
}

/**
 * On the bill page the tap opens bill detail. Otherwise it needs a non-empty contract map and
 * passing auth checks, then opens the preview route with the same keys as routePayload except the
 * callback id.
 */
private fun onNavRight(
    isBillPageState: MutableState<Boolean>,
    scope: CoroutineScope,
    bookInfoState: MutableState<PreviewBookInfo>,
    contractState: MutableState<PreviewContractInfo>,
    latestOnNavigate: State<(url: String, params: Map<String, Any?>) -> Unit>,
    contractMapState: MutableState<Map<String, Any?>>,
    contractClosedState: MutableState<Boolean>,
    contractBookState: MutableState<Map<String, Any?>>,
    contractCanAuthState: MutableState<Boolean>,
    navigate: State<(url: String, params: Map<String, Any?>) -> Unit>
) {
    if (isBillPageState.value) {
        openBillDetail(scope, bookInfoState, contractState, latestOnNavigate)
    } else if (contractMapState.value.isNotEmpty() && checkOverviewAuth(contractClosedState, contractBookState, contractCanAuthState)) {
        navigate.value.invoke("pages/book/contract/preview/preview/preview", mapOf(
            "userId" to userService.user.userId,
            "contract" to contractMapState.value,
            "book" to bookInfoState.value.toRouteMap(),
            "target" to contractBookState.value,
            "closed" to contractClosedState.value
        ))
    }
}


/**
 * 撤销操作。
 */
private fun revokeAction(
    contract: MutableState<Any?>,
    steps: MutableState<Any?>,
    toCar: MutableState<Boolean>,
    scope: CoroutineScope,
    newContract: MutableState<Map<String, Any>>,
    loading: State<Any?>,
    visible: MutableState<Any?>,
    pending: State<Any?>
) {
    // Forwards every argument, in the same order, to onRevoke.
    onRevoke(contract, steps, toCar, scope, newContract, loading, visible, pending)
}

// ------------------------------------------------------------------------------------
// 生命周期
// ------------------------------------------------------------------------------------

/**
 * 契约类自动更新：监听 "contract.update" 事件，离开时取消监听。
 */
@Composable
private fun contractUpdateEffect(
    contract: MutableState<Any?>,
    steps: MutableState<Any?>,
    toCar: MutableState<Boolean>,
    newContract: MutableState<Map<String, Any>>,
    loading: MutableState<Any?>
) {
    // Keyed on Unit, so the listener is added once. onDispose removes it by the id that
    // EventUtil.on returned, which leaves other "contract.update" listeners in place.
    DisposableEffect(Unit) {
        val listenerId = EventUtil.on("contract.update") { value ->
            onContractUpdate(contract, steps, toCar, newContract, loading, value)
        }
        onDispose {
            EventUtil.off("contract.update", listenerId)
        }
    }
}

/**
 * 契约更新事件处理：事件内容非空时直接用它更新合同。
 */
private fun onContractUpdate(
    contract: MutableState<Any?>,
    steps: MutableState<Any?>,
    toCar: MutableState<Boolean>,
    newContract: MutableState<Map<String, Any>>,
    loading: MutableState<Any?>,
    value: Any?
) {
    // A null or non-map event value becomes an empty map through orEmpty and is ignored.
    val eventContent = asPreviewMap(value).orEmpty()
    if (eventContent.isNotEmpty()) {
        applyContract(contract, steps, toCar, newContract, loading, eventContent)
    }
}

// ------------------------------------------------------------------------------------
// 顶部导航右侧
// ------------------------------------------------------------------------------------

/**
 * 右上导航文字，点击时执行 onNavRight。
 */
@Composable
private fun navRightItem(
    scope: CoroutineScope,
    nav: State<Any?>,
    steps: State<Any?>,
    toCar: MutableState<Boolean>,
    newContract: MutableState<Map<String, Any>>,
    loading: MutableState<Any?>,
    visible: MutableState<Any?>,
    pending: MutableState<Any?>,
    flag: MutableState<Any?>,
    extra: MutableState<Any?>
) {
    // The label is derived from the toCar flag and the current contract map.
    val text = navRightText(
        toCar = toCarFlag(toCar),
        newContractRaw = newContractMap(newContract)
    )
    // The font size goes through the display service's scaling from a base of 16; the whole text
    // is the tap target.
    Text(
        text = text,
        modifier = Modifier
            .padding(end = 10.dp)
            .clickable(onClick = {
                onNavRight(
                    toCar,
                    scope,
                    loading,
                    visible,
                    nav,
                    newContract,
                    pending,
                    flag,
                    extra,
                    steps
                )
            }),
        color = colorResource(R.color.color_333333),
        fontSize = getDisplayService().getFontSize(16.0F).sp,
        fontWeight = FontWeight.Bold
    ) 
}

/**
 * 将 visible 置为 false。
 */
private fun hideVisible(visible: MutableState<Boolean>) {
    setVisible(visible, false)
}

/**
 * A JsonAdapterModel is converted with its own toMap, and runCatching turns any exception there
 * into null. Otherwise a raw Map has its keys stringified, with a null key becoming "", so mapOf(1
 * to "a", null to "b") gives {"1": "a", "": "b"}. Anything else returns null.
 */
private fun Any?.asPreviewMap(): Map<String, Any?>? = runCatching {
    if (this is cn.valrorio.common.models.JsonAdapterModel) this.toMap() else null
}.getOrNull() ?: (this as? Map<*, *>)?.mapKeys { entry ->
    entry.key?.toString() ?: ""
}?.mapNotNull { (key, value) ->
    key?.let { it as String to value }
}?.toMap()

