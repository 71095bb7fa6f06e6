package cn.valrorio.book.pages.book.contract.preview.preview

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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

private val previewLogger = Logger("ContractPreviewPage")

/**
 * A JsonAdapterModel is converted with toMap(). If that throws or the value is another type, a
 * plain Map is used with its keys turned into strings, and null keys become "". Any other value
 * yields null.
 */
private fun Any?.asPreviewMap(): Map<String, Any?>? = runCatching {
    if (this is cn.valrorio.common.models.JsonAdapterModel) this.toMap() else null
}.getOrNull() ?: (this as? Map<*, *>)?.mapKeys { entry ->
    entry.key?.toString() ?: ""
}?.mapNotNull { (key, value) ->
    key?.let { it as String to value }
}?.toMap()

/**
 * "code" wins over "httpCode" when both are present, so a body carrying only "httpCode" is still
 * checked against 200.
 */
private fun Map<String, Any?>.responseCode(): Int {
    return asPreviewDouble(this["code"] ?: this["httpCode"]).toInt()
}

/**
 * The first non-null of message, msg and failReason is used. If it reads as blank, the caller's
 * fallback text is shown instead.
 */
private fun Map<String, Any?>.responseMessage(fallback: String): String {
    return asPreviewString(this["message"] ?: this["msg"] ?: this["failReason"]).ifBlank { fallback }
}

/**
 * Numbers are truncated by toInt(), so 1.7 counts as true and 2 counts as false. Strings match
 * only "1", "true" in any case, or "是".
 */
private fun Any?.asPreviewBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> this.toInt() == 1
        is String -> this == "1" || this.equals("true", ignoreCase = true) || this.equals("是", ignoreCase = true)
        else -> defaultValue
    }
}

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
 * Each field accepts an alternate key, such as id for billId or licenseNo for plateNumber. The
 * primary key is used whenever it is non-null.
 */
private fun Map<String, Any?>.toPreviewBillInfo(): PreviewBillInfo {
    return PreviewBillInfo(
        billId = asPreviewDouble(this["billId"] ?: this["id"]).toLong(),
        plateNumber = asPreviewString(this["plateNumber"] ?: this["licenseNo"]),
        plateColor = asPreviewDouble(this["plateColor"] ?: this["plateCategory"]).toInt(),
        createTime = this["createTime"] ?: this["linkTime"]
    )
}

// Appends a reload timestamp query parameter, keeping any fragment at the end.
private fun buildPreviewUrl(contractUrl: String, reloadTime: Long): String {
    // Example: "c.pdf?a=1#p2" with reloadTime 123 gives "c.pdf?a=1&_r=123#p2". A URL with no "?"
    // gets "?_r=123" instead.
    val source = contractUrl.trim()
    if (source.isBlank()) return ""
    val hashIndex = source.indexOf('#')
    val beforeHash = if (hashIndex >= 0) source.substring(0, hashIndex) else source
    val hashPart = if (hashIndex >= 0) source.substring(hashIndex) else ""
    val joiner = if (beforeHash.contains("?")) "&" else "?"
    return "$beforeHash${joiner}_r=$reloadTime$hashPart"
}

private suspend fun getBill(
    bookInfoState: MutableState<PreviewBookInfo>,
    contractState: MutableState<PreviewContractInfo>,
    billInfoState: MutableState<PreviewBillInfo>
) {
    // Returns silently without a request when the user, book or bill id is not positive. A non-200
    // reply or a thrown error leaves billInfoState unchanged, and errors are only logged.
    if (userService.user.userId <= 0L || bookInfoState.value.bookId <= 0L || contractState.value.billId <= 0L) return
    runCatching {
        val detail = withContext(Dispatchers.IO) {
            httpManager.post(
                "bill/get/detail",
                mapOf(
                    "userId" to userService.user.userId,
                    "billId" to contractState.value.billId,
                    "bookId" to bookInfoState.value.bookId
                )
            )
        }
        if (detail.responseCode() == 200) {
            // A missing or non-map "data" resets the bill to default values.
            billInfoState.value = (detail["data"].asPreviewMap() ?: emptyMap()).toPreviewBillInfo()
        }
    }.onFailure {
        previewLogger.warn("[ContractPreviewPage] getBill error", it.message)
    }
}

private suspend fun readContract(contractState: MutableState<PreviewContractInfo>) {
    if (contractState.value.contractId <= 0L) return
    // The response is discarded. This call only notifies the server, and a failure is logged
    // without reaching the user.
    runCatching {
        withContext(Dispatchers.IO) {
            httpManager.post(
                "contract/read/contract",
                mapOf(
                    "userId" to userService.user.userId,
                    "id" to contractState.value.contractId
                )
            )
        }
    }.onFailure {
        previewLogger.warn("[ContractPreviewPage] readContract error", it.message)
    }
}

// Rebuilds the preview URL with a fresh timestamp so the web view reloads.
private fun forceReloadWebByCurrentContract(
    contractState: MutableState<PreviewContractInfo>,
    previewUrlState: MutableState<String>,
    webReloadTimeState: MutableState<Long>,
    webVisibleState: MutableState<Boolean>
) {
    val reloadTime = System.currentTimeMillis()
    previewUrlState.value = buildPreviewUrl(contractState.value.contractUrl, reloadTime)
    // This stores the same timestamp that was appended as _r, so both stay in step.
    webReloadTimeState.value = reloadTime
    // This must run after the URL is set. A blank contractUrl produces "", which hides the web
    // view.
    webVisibleState.value = previewUrlState.value.isNotBlank()
}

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
            // The deleted flag is checked before noAuthority. Navigation happens only when neither
            // flag is set, and it passes the whole data map.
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
