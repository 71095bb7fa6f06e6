package cn.valrorio.user.pages.home

import cn.valrorio.common.models.UserInfo
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun openInvoicePage(
    user: UserInfo,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>?) -> Unit,
) {
    val userId = user.userId
    // A non-positive id returns without any request or feedback.
    if (userId <= 0L) return
    scope.launch {
        Uni.showLoading()
        val response = withContext(Dispatchers.IO) { invoiceResponse(userId) }
        Uni.hideLoading()
        if (response.responseCode() != 200) {
            Uni.showFailToast(response.errorMessage())
            return@launch
        }
        val invoices = response["data"].asMapList()
        when {
            invoices.isEmpty() -> openUserRoute("pages/payment/invoice/auth/auth", onNavigate = onNavigate)
            // Only a single invoice with status 1 goes straight to its detail page. Two or more
            // invoices, or one with any other status, open the list.
            invoices.size == 1 && invoices.first()["status"].asInt() == 1 -> {
                openUserRoute("pages/payment/invoice/invoice/invoice", mapOf("invoice" to invoices.first()), onNavigate)
            }

            else -> openUserRoute("pages/payment/invoice/invoices/invoices", mapOf("invoices" to invoices), onNavigate)
        }
    }
}

private fun openLiveStreamingPage(
    user: UserInfo,
    index: Int,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>?) -> Unit,
) {
    val userId = user.userId
    if (userId <= 0L) return
    scope.launch {
        Uni.showLoading()
        val params = mapOf("userId" to userId, "type" to -1L, "pageNum" to 1L, "pageSize" to 100L)
        val listPath = if (index == 0) "zhiboAuth/get/dyAccounts" else "zhiboAuth/get/ksAccounts"
        // Both requests run at the same time, and the block waits for both before the spinner is
        // hidden.
        val (list, responses) = coroutineScope {
            val list = async { fetchListValue(listPath, params) }
            val responses = async { liveConfigs(userId) }
            list.await() to responses.await()
        }
        Uni.hideLoading()
        // Entry 0 is read as the dy config and entry 1 as the ks config.
        if (responses.size < 2) {
            Uni.showFailToast("获取直播配置失败")
            return@launch
        }
        val dyMap = responses[0]
        val ksMap = responses[1]
        openUserRoute(
            "pages/payment/live-streaming/liveStreaming",
            mapOf(
                "index" to index,
                "sessionId" to "live-$userId-${System.nanoTime()}",
                "list" to list,
                "dyParam" to dyMap.toLiveParam(),
                "ksParam" to ksMap.toLiveParam(),
            ),
            onNavigate,
        )
    }
}

private fun launchShare(scope: CoroutineScope, block: suspend () -> Boolean) {
    scope.launch {
        val ok = withContext(Dispatchers.IO) { block() }
        if (!ok) Uni.showFailToast("分享失败")
    }
}

/**
 * Failure and a real 0 both return 0.
 */
private suspend fun fetchIntValue(path: String, params: Map<String, Any?>): Int {
    return try {
        val response = fetchMapValue(path, params)
        if (response.responseCode() == 200) response["data"].asInt() else 0
    } catch (_: Exception) {
        0
    }
}

private suspend fun fetchListValue(path: String, params: Map<String, Any?>): List<Map<String, Any?>> {
    return try {
        val response = fetchMapValue(path, params)
        if (response.responseCode() != 200) emptyList() else response["data"].asMapList()
    } catch (_: Exception) {
        emptyList()
    }
}

/**
 * A failed post becomes a map with code -1, so callers get a failed code instead of an exception.
 */
private suspend fun fetchMapValue(path: String, params: Map<String, Any?>): Map<String, Any?> {
    return try {
        httpManager.post(path, params) as Map<String, Any?>
    } catch (_: Exception) {
        mapOf("code" to -1, "msg" to "网络异常，请稍后再试")
    }
}

private fun corpStatusText(corps: List<Map<String, Any?>>): String {
    return when (corpStatusCode(corps)) {
        -1 -> "认证失败"
        2 -> "审核中"
        3 -> "已付款 待认证"
        else -> "企业认证"
    }
}

private fun corpStatusCode(corps: List<Map<String, Any?>>): Int {
    val statuses = corps.map { it["status"].asInt() }
    return when {
        // Order sets priority: any failed entry (-1) wins, then 2, then 3, then 1. For example,
        // statuses [1, 2] give 2.
        statuses.contains(-1) -> -1
        statuses.contains(2) -> 2
        statuses.contains(3) -> 3
        statuses.contains(1) -> 1
        else -> 0
    }
}

private fun invoiceStatusText(user: UserInfo, invoices: List<Map<String, Any?>>): String {
    var status = user.invoice.status.trim().ifBlank { "未开通" }
    if (status != "已开通" || invoices.isEmpty()) return status
    // Only the most recent invoice's status adds a suffix.
    val invoiceStatus = invoices.last()["status"].asInt()
    val suffix = when (invoiceStatus) {
        -1 -> "待提交"
        0 -> "审核中"
        2 -> "审核失败"
        else -> ""
    }
    if (suffix.isNotBlank()) status = "$status $suffix"
    return status
}

private fun vipDisplayText(user: UserInfo): String {
    val icon = user.vip.icon.trim()
    if (icon.isNotBlank()) {
        // Strips the fixed prefix and extension, so an icon ending in "3.png" shows as "3".
        return icon.replace("https://download.vendor.example/app/vip/level/", "").replace(".png", "")
    }
    if (user.vip.status != "未开通" && user.vip.status.isNotBlank()) return "VIP"
    return "未开通"
}
