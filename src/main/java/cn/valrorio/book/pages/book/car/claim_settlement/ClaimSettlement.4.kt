package cn.valrorio.book.pages.book.car.claim_settlement

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.R
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.common.components.ShareDrawerItem
import cn.valrorio.common.components.ShareDrawerOptions
import cn.valrorio.common.components.ShareDrawerTopSlot
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.SharePlatform
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.getShareService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val logger = Logger("BookCarClaimSettlement")

private fun copyShareLink(link: String) {
    // Trimming makes a whitespace-only link count as empty, so nothing is copied.
    val text = link.trim()
    if (text.isBlank()) {
        Uni.showToast("分享链接为空")
        return
    }
    runCatching {
        Uni.setClipboardData(text)
        Uni.showToast("已复制到剪贴板")
    }.onFailure {
        logger.error("[ClaimSettlement] copy link failed", it.message ?: "")
        Uni.showFailToast("复制失败，请稍后再试")
    }
}

private fun doSystemShare(scope: CoroutineScope, info: ClaimSettlementShareInfo) {
    val link = info.href.trim()
    if (link.isBlank()) {
        Uni.showToast("分享链接为空")
        return
    }
    // 调用分享服务（系统分享）
    getShareService().share(
        SharePlatform.SYSTEM,
        ShareContent(
            type = ShareType.LINK,
            title = info.title,
            description = info.summary,
            url = link,
            imageUrl = info.imageUrl
        )
    )
    // The system share sheet is opened first. The follow-up call then runs on Dispatchers.IO, and
    // any failure from it is dropped without a toast or log.
    scope.launch {
        runCatching {
            withContext(Dispatchers.IO) {
                doSystemShareIo()
            }
        }
    }
}
private fun openShareDrawer(
    controller: ShareDrawerController,
    shareItems: MutableState<List<String>>,
    params: ClaimSettlementPageParams,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    pageCacheKey: String,
    currentTab: MutableIntState,
    claimSettlement: MutableState<ClaimSettlementData>,
    link: MutableState<String>,
    pdfUrl: MutableState<String>,
    imgList: MutableState<List<String>>,
    isSave: MutableState<Boolean>,
    isModify: MutableState<Boolean>,
    callbackIdState: MutableState<String>,
    confirmed: MutableState<Boolean>,
    overviewAuth: MutableState<Boolean>,
    formInitialized: MutableState<Boolean>,
    scope: CoroutineScope,
    info: ClaimSettlementShareInfo,
    showItems: Boolean
) {
    // The href is not trimmed here, so a whitespace-only href still opens the drawer. The copy and
    // system-share actions trim it and show the empty-link toast instead.
    if (info.href.isBlank()) {
        Uni.showToast("分享链接为空")
        return
    }

    val topSlot = if (showItems) {
        // An empty selection displays the default items. Items are joined with "、", so ["A", "B"]
        // reads "A、B".
        val selected = shareItems.value.ifEmpty { defaultShareItems() }.joinToString("、")
        // The drawer is closed before the selector opens. An empty list from the selector is
        // replaced by the default items and still marks the selection as confirmed.
        ShareDrawerTopSlot(
            title = "选择项目",
            description = selected,
            onClick = {
                controller.close()
                openShareSelectorLater(
                    currentItems = shareItems.value,
                    isXny = params.isXny,
                    callback = topSlotCallback(
                        onNavigate,
                        pageCacheKey,
                        currentTab,
                        claimSettlement,
                        link,
                        pdfUrl,
                        imgList,
                        isSave,
                        isModify,
                        shareItems,
                        callbackIdState,
                        confirmed,
                        overviewAuth,
                        formInitialized
                    ),
                    onCancel = topSlotCancel(callbackIdState),
                    onItemsChanged = { newList ->
                        shareItems.value = newList.ifEmpty { defaultShareItems() }
                        confirmed.value = true
                    },
                    onCallbackIdChanged = { callbackId ->
                        callbackIdState.value = callbackId
                    }
                )
            },
            heightDp = 280f
        )
    } else {
        // Without showItems, the drawer has no item-selection row.
        null
    }

    // The friend item passes 0 and the moments item passes 1. The work-chat item goes through the
    // system share sheet rather than shareWechat.
    controller.open(
        ShareDrawerOptions(
            topSlot = topSlot,
            items = listOf(
                ShareDrawerItem(
                    key = "wechat_friend",
                    label = "微信好友",
                    iconResId = R.drawable.wx,
                    onClick = { shareWechat(scope, info, 0) }
                ),
                ShareDrawerItem(
                    key = "wechat_moments",
                    label = "朋友圈",
                    iconResId = R.drawable.pyq,
                    onClick = { shareWechat(scope, info, 1) }
                ),
                ShareDrawerItem(
                    key = "wechat_work",
                    label = "企业微信",
                    iconResId = R.drawable.wxwork,
                    onClick = { doSystemShare(scope, info) }
                ),
                ShareDrawerItem(
                    key = "copy",
                    label = "复制链接",
                    iconResId = R.drawable.copy,
                    onClick = { copyShareLink(info.href) }
                )
            ),
            showCancel = true,
            cancelText = "取消"
        )
    )
}

private fun shareClaimSettlement(
    params: ClaimSettlementPageParams,
    scope: CoroutineScope,
    shareItems: MutableState<List<String>>,
    confirmed: MutableState<Boolean>,
    controller: ShareDrawerController,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    pageCacheKey: String,
    currentTab: MutableIntState,
    claimSettlement: MutableState<ClaimSettlementData>,
    link: MutableState<String>,
    pdfUrl: MutableState<String>,
    imgList: MutableState<List<String>>,
    isSave: MutableState<Boolean>,
    isModify: MutableState<Boolean>,
    callbackIdState: MutableState<String>,
    overviewAuth: MutableState<Boolean>,
    formInitialized: MutableState<Boolean>
) {
    // A non-positive bill id returns here without any toast or loading indicator, so the user sees
    // no response.
    if (params.billId <= 0L) return
    scope.launch {
        try {
            Uni.showLoading("请稍候...")
            val response = withContext(Dispatchers.IO) { shareResponse(params, shareItems) }
            // Loading is hidden as soon as the request returns, before the status check. If the
            // request throws, this line is skipped and the catch block hides it instead.
            Uni.hideLoading()

            if (response.responseCode() != 200) {
                confirmed.value = false
                Uni.showFailToast(response["msg"].asString("分享失败"))
                return@launch
            }

            val info = response["data"].toClaimSettlementShareInfo()
            // The confirmed flag is reset on success as well. Only a later change in the item
            // selector sets it back to true.
            confirmed.value = false
            openShareDrawer(
                controller = controller,
                shareItems = shareItems,
                params = params,
                onNavigate = onNavigate,
                pageCacheKey = pageCacheKey,
                currentTab = currentTab,
                claimSettlement = claimSettlement,
                link = link,
                pdfUrl = pdfUrl,
                imgList = imgList,
                isSave = isSave,
                isModify = isModify,
                callbackIdState = callbackIdState,
                confirmed = confirmed,
                overviewAuth = overviewAuth,
                formInitialized = formInitialized,
                scope = scope,
                info = info,
                showItems = info.showItems
            )
        } catch (e: Exception) {
            // Exceptions from the request, from parsing the data or from opening the drawer all
            // end up here. If the failure came after the request returned, hideLoading runs a
            // second time.
            Uni.hideLoading()
            confirmed.value = false
            logger.error("[ClaimSettlement] share failed", e.message ?: "")
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}
