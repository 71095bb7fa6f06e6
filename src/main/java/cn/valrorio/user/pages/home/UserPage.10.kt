package cn.valrorio.user.pages.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.DividerLine
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.common.components.ShareDrawerItem
import cn.valrorio.common.components.ShareDrawerOptions
import cn.valrorio.common.models.UserInfo
import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.systemShareService
import cn.valrorio.common.services.weChatService
import cn.valrorio.common.utils.Uni
import cn.valrorio.user.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val DefaultPortraitUrl = "https://download.sample.example/app/46aeda5af72f44ba818423c6cb54799a.png"

@Composable
private fun MenuHorizontalDivider(dividerColor: Color) {
    DividerLine(horizontalPadding = 52.dp, height = 0.5.dp, color = dividerColor)
}

private fun openUserRoute(
    routeName: String,
    params: Map<String, Any?> = emptyMap(),
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    onNavigate(routeName, params)
}

/**
 * A blank or whitespace-only URL uses the default portrait.
 */
private fun portraitImageSource(user: UserInfo): String =
    user.portraitUrl.trim().ifBlank { DefaultPortraitUrl }

/**
 * Any status other than exactly "未开通", including an empty one, counts as VIP.
 */
private fun vipStatus(user: UserInfo): Boolean = user.vip.status != "未开通"

private fun vipDays(user: UserInfo): Int = user.vip.vipDays

/**
 * Strips the level icon URL prefix and ".png", e.g. ".../vip/level/3.png" gives "3".
 */
private fun vipVersion(user: UserInfo): String =
    user.vip.icon
        .trim()
        .replace("https://download.sample.example/app/vip/level/", "")
        .replace(".png", "")
        .ifEmpty { "" }

/**
 * A null or unrecognised status falls back to ucenter_zb1.
 */
private fun liveStatusImage(status: String?): Int =
    when (status) {
        "已开通" -> R.drawable.ucenter_zb3
        "已过期" -> R.drawable.ucenter_zb2
        else -> R.drawable.ucenter_zb1
    }

private fun invoiceColor(user: UserInfo, invoices: List<Map<String, Any?>>): Color {
    // A blank invoice status counts as "未开通", so the highlight cannot apply.
    val status = user.invoice.status.trim().ifBlank { "未开通" }
    return if (status == "已开通" && invoices.isNotEmpty()) {
        // Highlight when the latest invoice is still pending or was rejected.
        val invoiceStatus = invoices.last()["status"].asInt()
        if (invoiceStatus == -1 || invoiceStatus == 0 || invoiceStatus == 2) {
            Color(0xFFC40000)
        } else {
            Color(0xFF000000)
        }
    } else {
        Color(0xFF000000)
    }
}

private fun openShareDrawer(
    user: UserInfo,
    scope: CoroutineScope,
    controller: ShareDrawerController,
    onClosed: () -> Unit,
) {
    // The link carries the sharer's userId, so every share option sends the same per-user link.
    val href = "https://www.sample.example/h5/index.html?channelID=16&userId=${user.userId}"
    // Each item calls onClosed before it shares or copies.
    controller.open(
        ShareDrawerOptions(
            items =
                listOf(
                    ShareDrawerItem(
                        id = "wechat_friend",
                        label = "微信好友",
                        iconResId = R.drawable.wx,
                        onClick = {
                            onClosed()
                            launchShare(scope) { shareWechat(href, 0) }
                        },
                    ),
                    ShareDrawerItem(
                        id = "wechat_moments",
                        label = "朋友圈",
                        iconResId = R.drawable.pyq,
                        onClick = {
                            onClosed()
                            launchShare(scope) { shareWechat(href, 1) }
                        },
                    ),
                    ShareDrawerItem(
                        id = "wechat_work",
                        label = "企业微信",
                        iconResId = R.drawable.wxwork,
                        onClick = {
                            onClosed()
                            launchShare(scope) { shareWxWork(href) }
                        },
                    ),
                    ShareDrawerItem(
                        id = "copy",
                        label = "复制链接",
                        iconResId = R.drawable.copy,
                        onClick = {
                            onClosed()
                            Uni.setClipboardData(href)
                            Uni.showSuccessToast("已复制到剪贴板")
                        },
                    ),
                ),
            iconSize = 40f,
            onClosed = onClosed,
        ),
    )
}

/**
 * Callers pass scene 0 for friends and 1 for Moments. A blank link shows a toast and returns false
 * without calling the service.
 */
private suspend fun shareWechat(href: String, scene: Int): Boolean {
    if (href.trim().isEmpty()) {
        Uni.showToast("分享链接为空")
        return false
    }
    return weChatService.shareWeb(
        url = href,
        message = MessageConfig(
            title = "【示例应用】财务办公系统",
            description = "我正在使用示例应用APP，移动办公更高效！协同办公更轻松！",
            thumbUrl = "https://download.sample.example/app/logo.png",
            scene = scene,
        ),
    )
}

private suspend fun shareWxWork(href: String): Boolean {
    if (href.trim().isEmpty()) {
        Uni.showToast("分享链接为空")
        return false
    }
    // The system share sheet cannot target WeChat Work directly, so the user is told to pick it
    // there.
    Uni.showToast("请在系统分享面板选择企业微信")
    return systemShareService.share(
        ShareContent(
            type = ShareType.LINK,
            title = "【示例应用】财务办公系统",
            description = "我正在使用示例应用APP，移动办公更高效！协同办公更轻松！",
            link = href,
            imageUrl = "https://download.sample.example/app/logo.png",
        ),
    )
}

private fun openIdcardPage(user: UserInfo, onNavigate: (String, Map<String, Any?>) -> Unit) {
    // Only the exact "已实名" status opens the result page.
    if (user.identity.status == "已实名") {
        openUserRoute("pages/payment/idcard/result/result", onNavigate = onNavigate)
    } else {
        openUserRoute("pages/payment/idcard/idcard", mapOf("vipFree" to false), onNavigate)
    }
}

private fun openCorpPage(user: UserInfo, scope: CoroutineScope, onNavigate: (String, Map<String, Any?>) -> Unit) {
    val userId = user.userId
    // A user id of zero or less returns silently, with no loading or toast.
    if (userId <= 0) return
    scope.launch {
        Uni.showLoading()
        // The request runs on the IO dispatcher; loading, toasts and navigation stay on the
        // scope's own dispatcher.
        val res = withContext(Dispatchers.IO) { fetchCorpResponse(userId) }
        // Loading is hidden before the response code is checked, so both the failure toast and the
        // navigation run without the spinner.
        Uni.hideLoading()
        if (res.responseCode() != 200) {
            Uni.showFailToast(res.errorMessage())
            return@launch
        }
        val corps = res["data"].asMapList()
        when {
            corps.isEmpty() -> openUserRoute("pages/payment/corp/corp", onNavigate = onNavigate)
            // The detail page opens only for exactly one corp whose status is 1. A single corp
            // with any other status still goes to the list page.
            corps.size == 1 && corps.first()["status"].asInt() == 1 ->
                openUserRoute("pages/user/corp/corp/corp", mapOf("corp" to corps.first()), onNavigate)
            else -> openUserRoute("pages/user/corp/corps/corps", mapOf("corps" to corps), onNavigate)
        }
    }
}

private fun openFinancePage(user: UserInfo, scope: CoroutineScope, onNavigate: (String, Map<String, Any?>) -> Unit) {
    val userId = user.userId
    if (userId <= 0) return
    scope.launch {
        Uni.showLoading()
        val res = withContext(Dispatchers.IO) { fetchFinanceResponse(userId) }
        Uni.hideLoading()
        if (res.responseCode() != 200) {
            Uni.showFailToast(res.errorMessage())
            return@launch
        }
        val finances = res["data"].asMapList()
        if (finances.isEmpty()) {
            openUserRoute("pages/payment/finance/auth/auth", onNavigate = onNavigate)
        } else {
            openUserRoute("pages/payment/finance/finance/finance", mapOf("list" to finances), onNavigate)
        }
    }
}

/**
 * Anything other than a map gives an empty patch. Only the four profile keys are read; each value
 * is trimmed, and null or blank values are left out, so they cannot clear a field.
 */
private fun Any?.asUserInfoPatch(): Map<String, String> {
    val source = this
    if (source !is Map<*, *>) return emptyMap()
    return buildMap {
        listOf("portraitUrl", "nickname", "phone", "contactPhone").forEach { key ->
            source[key]?.toString()?.trim().orEmpty().takeIf { it.isNotBlank() }?.let { put(key, it) }
        }
    }
}

/**
 * An empty patch returns this same instance. A key that is absent or blank keeps the current field
 * value.
 */
private fun UserInfo.withUserInfoPatch(patch: Map<String, String>): UserInfo {
    if (patch.isEmpty()) return this
    return copy(
        portraitUrl = patch["portraitUrl"]?.takeIf { it.isNotBlank() } ?: portraitUrl,
        nickname = patch["nickname"]?.takeIf { it.isNotBlank() } ?: nickname,
        phone = patch["phone"]?.takeIf { it.isNotBlank() } ?: phone,
        contactPhone = patch["contactPhone"]?.takeIf { it.isNotBlank() } ?: contactPhone,
    )
}
