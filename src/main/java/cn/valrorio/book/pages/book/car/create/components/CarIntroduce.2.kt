package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.common.components.ShareDrawerItem
import cn.valrorio.common.components.ShareDrawerOptions
import cn.valrorio.common.components.ShareDrawerTopSlot
import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.SharePlatform
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.getShareService
import cn.valrorio.common.services.getWeChatService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val logger = Logger("CarIntroduce")

/**
 * Returns true when editable; when readonly, shows the tip and returns false.
 */
private fun checkModifyPermission(readonly: Boolean, showTip: () -> Unit): Boolean {
    if (!readonly) return true
    showTip()
    return false
}

// The introduction text is capped at 2000 characters.
private fun updateIntroduce(
    service: BillService,
    readonly: Boolean,
    showReadonlyTip: () -> Unit,
    introduceText: MutableState<String>,
    hasRecognized: MutableState<Boolean>,
    currentOnChange: State<(String) -> Unit>,
    text: String,
    force: Boolean = false
) {
    // With force set, the readonly check and its tip are skipped entirely; appendIntroduce relies
    // on this to write even when readonly.
    if (!force && !checkModifyPermission(readonly, showReadonlyTip)) return

    // Longer input is cut, not rejected. A 1990-character text plus a 20-character append keeps
    // only the first 2000 characters, dropping the last 10.
    val next = text.take(2000)
    // Both the UI state and the bill must already hold the value to skip, so a value that drifted
    // in only one of them is still written, marked modified and reported through onChange.
    if (introduceText.value == next && service.bill.carIntroduce == next) return

    introduceText.value = next
    service.bill.carIntroduce = next
    service.markModified()

    hasRecognized.value = true
    currentOnChange.value.invoke(next)
}

internal fun appendIntroduce(
    introduceText: MutableState<String>,
    service: BillService,
    readonly: Boolean,
    showReadonlyTip: () -> Unit,
    hasRecognized: MutableState<Boolean>,
    currentOnChange: State<(String) -> Unit>,
    text: String
) {
    // Blank or whitespace-only input leaves every state untouched.
    val t = text.trim()
    if (t.isBlank()) return

    val current = introduceText.value
    // Blank current text is replaced rather than joined, so no leading newline appears. "A" plus
    // "B" becomes "A\nB".
    val merged = if (current.isBlank()) t else "$current\n$t"
    updateIntroduce(service, readonly, showReadonlyTip, introduceText, hasRecognized, currentOnChange, merged, force = true)
}

private fun copyIntroduce(introduceText: MutableState<String>) {
    val text = introduceText.value.trim()
    // An empty introduction is ignored silently, unlike the share link, which shows a toast.
    if (text.isBlank()) return
    try {
        Uni.setClipboardData(text)
        Uni.showToast("车辆介绍已复制")
    } catch (e: Throwable) {
        logger.error("[CarIntroduce] copy introduce failed", e.message ?: "")
        Uni.showFailToast("复制失败，请稍后再试")
    }
}

private fun copyShareLink(shareData: MutableState<CarIntroduceShareData>) {
    val href = shareData.value.href.trim()
    if (href.isBlank()) {
        Uni.showToast("分享链接为空")
        return
    }
    try {
        Uni.setClipboardData(href)
        Uni.showToast("分享链接已复制")
    } catch (e: Throwable) {
        logger.error("[CarIntroduce] copy share link failed", e.message ?: "")
        Uni.showFailToast("复制失败，请稍后再试")
    }
}

private fun shareWechat(scope: CoroutineScope, shareData: MutableState<CarIntroduceShareData>, scene: Int) {
    val href = shareData.value.href.trim()
    if (href.isBlank()) {
        Uni.showToast("分享链接为空")
        return
    }
    // The try sits inside the coroutine because failures there would not reach a try around
    // launch; shareData is read when it runs.
    scope.launch {
        try {
            val wechat = getWeChatService()
            val ok = wechat.shareWeb(
                href,
                MessageConfig(
                    title = shareData.value.title,
                    desc = shareData.value.summary,
                    qrImg = shareData.value.imageUrl,
                    scene = scene
                )
            )
            // A false result gets the same toast as an exception.
            if (!ok) Uni.showFailToast("分享失败，请稍后再试")
        } catch (e: Exception) {
            logger.error("[CarIntroduce] share wechat failed", e.message ?: "")
            Uni.showFailToast("分享失败，请稍后再试")
        }
    }
}

private fun shareBySystem(shareData: MutableState<CarIntroduceShareData>) {
    val href = shareData.value.href.trim()
    if (href.isBlank()) {
        Uni.showToast("分享链接为空")
        return
    }
    try {
        getShareService().share(
            SharePlatform.SYSTEM,
            ShareContent(
                type = ShareType.LINK,
                title = shareData.value.title,
                summary = shareData.value.summary,
                href = href,
                imageUrl = shareData.value.imageUrl
            )
        )
    } catch (e: Throwable) {
        logger.error("[CarIntroduce] share system failed", e.message ?: "")
        Uni.showFailToast("分享失败，请稍后再试")
    }
}

internal fun openShareDrawer(
    shareDrawer: ShareDrawerController,
    shareData: MutableState<CarIntroduceShareData>,
    expiresAt: MutableState<String>,
    scope: CoroutineScope,
    service: BillService
) {
    // Without a link the drawer never opens.
    if (shareData.value.href.trim().isBlank()) {
        Uni.showToast("分享链接为空")
        return
    }

    // Tapping the validity slot switches to the next expiry option.
    val topSlot = shareData.value.dates
        .takeIf { dates -> dates.isNotEmpty() }
        ?.let {
            ShareDrawerTopSlot(
                label = "分享链接有效期",
                value = expiresAt.value,
                onClick = {
                    val next = nextExpires(expiresAt.value, shareData.value.dates)
                    if (next.isNotBlank()) {
                        // The slot value was captured when the drawer opened, so the drawer is
                        // closed and rebuilt for the new expiry.
                        shareDrawer.close()
                        scope.launch {
                            openShareDrawerTopSlot(next, service, shareData, expiresAt, shareDrawer, scope)
                        }
                    }
                },
                280f
            )
        }

    shareDrawer.open(
        ShareDrawerOptions(
            topSlot = topSlot,
            items = listOf(
                ShareDrawerItem("share_wechat_friend", "微信好友", R.drawable.wx, {
                    shareWechat(scope, shareData, scene = 0)
                }),
                ShareDrawerItem("share_wechat_moments", "朋友圈", R.drawable.pyq, {
                    shareWechat(scope, shareData, scene = 1)
                }),
                ShareDrawerItem("share_wechat_work", "企业微信", R.drawable.wxwork, {
                    shareBySystem(shareData)
                }),
                ShareDrawerItem("share_copy_link", "复制链接", R.drawable.copy, {
                    copyShareLink(shareData)
                })
            ),
            iconSize = 32f,
            showCancel = true,
            cancelText = "取消"
        )
    )
}
