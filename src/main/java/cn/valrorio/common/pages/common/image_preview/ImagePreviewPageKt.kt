package cn.valrorio.common.pages.common.image_preview

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import cn.valrorio.common.R
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.common.components.ShareDrawerItem
import cn.valrorio.common.components.ShareDrawerOptions
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.systemShareService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Downloads the current image and hands it to the system share sheet, where the user picks WeCom.
private fun shareCurrentToWxWork(
    scope: CoroutineScope,
    opRunning: MutableState<Boolean>,
    images: SnapshotStateList<String>,
    current: MutableIntState,
    context: Context,
) {
    // Guard against double taps: while one share or save is running, further taps are ignored
    // until the finally block clears the flag.
    if (opRunning.value) return
    opRunning.value = true
    scope.launch {
        try {
            val url = currentUrl(images, current)
            if (url.isBlank()) {
                Uni.showToast("暂无可分享图片")
                return@launch
            }
            Uni.showLoading(title = "准备分享...")
            // Download runs on Dispatchers.IO so the share flow does not block the main thread; a
            // blank result means the download failed.
            val local = withContext(Dispatchers.IO) { localPath(context, url) }
            Uni.hideLoading();
            if (local.isBlank()) {
                Uni.showFailToast("下载失败")
                return@launch
            }
            Uni.showToast("请在系统分享面板选择企业微信")
            systemShareService.share(ShareContent(
                type = ShareType.IMAGE,
                title = "图片",
                imagePath = local,
            ))
        } finally {
            // Runs on every exit path, including the early returns and exceptions, so the loading
            // overlay never stays up and the flag is always released. Calling hideLoading a second
            // time after line 40 covers the case where localPath throws.
            Uni.hideLoading()
            opRunning.value = false
        }
    }
}
private fun showShareActions(
    shareDrawer: ShareDrawerController,
    images: SnapshotStateList<String>,
    current: MutableIntState,
    scope: CoroutineScope,
    opRunning: MutableState<Boolean>,
    context: Context,
) {
    // Checked before opening the drawer so the user gets a toast instead of a menu whose every
    // action would fail on an empty list.
    if (currentUrl(images, current).isBlank()) {
        Uni.showToast("暂无可操作图片")
        return
    }
    shareDrawer.open(
        ShareDrawerOptions(
            items = listOf(
                ShareDrawerItem(
                    id = "wechat_friend",
                    label = "微信好友",
                    icon = R.drawable.wx,
                    onClick = { shareCurrentToWechat(scope, opRunning, images, current, context, wechatShareScene = 0) },
                ),
                ShareDrawerItem(
                    id = "wechat_moments",
                    label = "朋友圈",
                    icon = R.drawable.pyq,
                    onClick = { shareCurrentToWechat(scope, opRunning, images, current, context, wechatShareScene = 1) },
                ),
                ShareDrawerItem(
                    id = "wechat_work",
                    label = "企业微信",
                    icon = R.drawable.wxwork,
                    onClick = { shareCurrentToWxWork(scope, opRunning, images, current, context) },
                ),
                ShareDrawerItem(
                    id = "download",
                    label = "下载图片",
                    icon = R.drawable.download_btn,
                    onClick = { saveCurrentImage(scope, opRunning, images, current, context) },
                ),
            ),
        ),
    )
}
private fun deleteCurrent(
    params: CommonImagePreviewParams,
    images: SnapshotStateList<String>,
    current: MutableIntState,
    afterDelete: () -> Unit,
) {
    // When delete is not enabled for this preview, the call does nothing at all; only a missing
    // delAuth gets a toast.
    if (!params.showDelete) return
    if (!params.delAuth) {
        Uni.showFailToast("您暂无权限删除此照片")
        return
    }
    // The URL is captured before the modal so the delete payload names the image shown when the
    // user tapped, even if the index changes while the dialog is open.
    val url = currentUrl(images, current)
    if (url.isBlank()) {
        Uni.showToast("暂无可删除图片")
        return
    }
    Uni.showModal(
        content = "确定删除此照片吗？",
        confirmText = "删除",
        cancelText = "取消",
    ) {
        if (it.confirm) {
            triggerAction(params, ImagePreviewActionPayload("delete", url, "", ""))
            // Runs only after confirmation, after the delete action has been dispatched.
            afterDelete()
        }
    }
}
