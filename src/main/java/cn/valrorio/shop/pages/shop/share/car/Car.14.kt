package cn.valrorio.shop.pages.shop.share.car

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import cn.valrorio.common.components.ShareLayoutLanguageCode
import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.weChatService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.services.ShareCarConfigSelection
import cn.valrorio.shop.services.ShareCarImageSelection
import cn.valrorio.shop.services.ShareCarPosterPreviewItem
import cn.valrorio.shop.services.ShareCarPricetagPreviewItem
import cn.valrorio.shop.services.ShareCarSourceCar
import cn.valrorio.shop.services.ShareCarSourceQr
import cn.valrorio.shop.services.ShareCarSourceShop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This file is an excerpt of a larger file: it holds the WeChat share routine of the car share page.
// Members used here and declared in other parts of the file:
//   private fun shopShareCarPageCopyIntro(introduceText: MutableState<String>, showToast: Boolean): Boolean
//   private suspend fun shopShareCarPageFlushInputBeforeShare(manager: FocusManager, controller: SoftwareKeyboardController, activity: Activity, requester: FocusRequester)
//   private fun shopShareCarPagePreparedShareSummary(languageCode: MutableState<ShareLayoutLanguageCode>, resolvedShareData: MutableState<ShareCarResolvedShareData>): String
//   private fun shopShareCarPageShareThumbUrl(resolvedShareData: MutableState<ShareCarResolvedShareData>, data: ShareCarPageData, car: ShareCarSourceCar): String
private lateinit var shareCarLogger: Logger

/**
 * 执行“分享海报 / 分享微信好友 / 微信朋友圈”统一分享主流程。
 *
 * 关键行为：
 * 1. 先 flush 当前输入。
 * 2. 分享前先补齐分享数据；海报 / 价签分享再导出当前模板图片。
 * 3. 微信分享时按 time-line 决定会话态 / 朋友圈态。
 * 4. 素材生成失败、分享失败或出现异常时，统一走失败 toast。
 */
private fun shopShareCarPageShareWechat(
    scope: CoroutineScope,
    tab: ShareCarTab,
    manager: FocusManager,
    controller: SoftwareKeyboardController?,
    activity: Activity?,
    requester: FocusRequester,
    data: ShareCarPageData,
    car: ShareCarSourceCar,
    resolvedShareTabIndex: MutableIntState,
    currentTabIndex: MutableIntState,
    resolvedShareCarText: MutableState<String>,
    carText: MutableState<String>,
    resolvedShareLanguageCode: MutableState<ShareLayoutLanguageCode>,
    languageCode: MutableState<ShareLayoutLanguageCode>,
    resolvedShareData: MutableState<ShareCarResolvedShareData>,
    detailRawCarPayload: MutableState<Map<String, Any?>>,
    enrichedSourceCar: MutableState<ShareCarSourceCar?>,
    carSystemEn: MutableState<String>,
    posterItems: MutableState<List<ShareCarPosterPreviewItem>>,
    selectedPosterIndex: MutableIntState,
    fuzzyPriceIndex: MutableIntState,
    introduceText: MutableState<String>,
    context: Context,
    selectedPricetagItem: ShareCarPricetagPreviewItem,
    defaultConfigSelections: List<ShareCarConfigSelection>,
    originalPrice: String,
    originalHallPrice: String,
    posterImageSelections: MutableState<List<ShareCarImageSelection>>,
    posterConfigSelections: MutableState<List<ShareCarConfigSelection>>,
    shop: ShareCarSourceShop?,
    sourceHallQr: MutableState<ShareCarSourceQr?>,
    sourceQr: MutableState<ShareCarSourceQr?>,
    selectedPricetagIndex: MutableIntState,
    shareToTimeLine: Boolean,
) {
    scope.launch {
        try {
            // This runs before shopShareCarPageEnsureShareData, so the data resolved next reads
            // state after any pending input has been flushed.
            shopShareCarPageFlushInputBeforeShare(
                manager = manager,
                controller = controller,
                activity = activity,
                requester = requester,
            )
            val ready = shopShareCarPageEnsureShareData(
                data = data,
                car = car,
                tab = tab,
                resolvedShareTabIndex = resolvedShareTabIndex,
                currentTabIndex = currentTabIndex,
                resolvedShareCarText = resolvedShareCarText,
                carText = carText,
                resolvedShareLanguageCode = resolvedShareLanguageCode,
                languageCode = languageCode,
                resolvedShareData = resolvedShareData,
                detailRawCarPayload = detailRawCarPayload,
                enrichedSourceCar = enrichedSourceCar,
                carSystemEn = carSystemEn,
                posterItems = posterItems,
                selectedPosterIndex = selectedPosterIndex,
                fuzzyPriceIndex = fuzzyPriceIndex,
            )
            // When the data is not ready, the routine ends silently. No failure toast is shown on
            // this path.
            if (!ready) {
                return@launch
            }
            // The intro is copied without a toast, and the Boolean result is ignored, so a failed
            // copy does not stop the share.
            shopShareCarPageCopyIntro(introduceText, false)
            // 1 = 朋友圈，0 = 会话
            val shareScene = if (shareToTimeLine) 1 else 0
            // One message config is built before branching and reused by every tab. The title
            // reads carText, while the summary and thumbnail read resolvedShareData.
            val messageConfig = MessageConfig(
                title = shopShareCarPagePreparedShareTitle(carText, languageCode, resolvedShareData),
                desc = shopShareCarPagePreparedShareSummary(languageCode = languageCode, resolvedShareData = resolvedShareData),
                thumbUrl = shopShareCarPageShareThumbUrl(
                    resolvedShareData = resolvedShareData,
                    data = data,
                    car = car,
                ),
                scene = shareScene,
            )

            // Any tab key other than poster, pricetag or video takes the link-or-image branch.
            when (tab.key) {
                "poster", "pricetag" -> {
                    // 海报 / 价签分享前需要先导出当前模板图片。
                    Uni.showLoading("请稍候...")
                    val shareImageUrl = shopShareCarPageExportCurrentTemplateShareImage(
                        tab,
                        context,
                        car,
                        selectedPricetagItem,
                        data,
                        defaultConfigSelections,
                        posterItems,
                        selectedPosterIndex,
                        originalPrice,
                        originalHallPrice,
                        posterImageSelections,
                        posterConfigSelections,
                        shop,
                        sourceHallQr,
                        sourceQr,
                        selectedPricetagIndex,
                    )
                    // Loading is hidden before the URL is checked, so neither the blank-URL return
                    // nor the share call leaves the spinner on screen.
                    Uni.hideLoading()

                    // A blank exported URL is treated as an export failure.
                    if (shareImageUrl.isBlank()) {
                        Uni.showFailToast("分享失败")
                        return@launch
                    }

                    // 会话 / 朋友圈复用同一图片分享入口，只靠 scene 区分。
                    val shareResult = weChatService.shareImage(
                        url = shareImageUrl,
                        message = messageConfig,
                    )

                    // Success shows nothing. Only a false result raises the toast.
                    if (!shareResult) {
                        Uni.showFailToast("分享失败")
                    }
                }

                "video" -> {
                    // The state is read once, so mediaUrl and href come from the same snapshot.
                    val resolvedShareMap = resolvedShareData.value
                    // A blank or whitespace-only mediaUrl falls back to href. For example,
                    // mediaUrl "  " with href "h" gives "h". If both are blank, the page fails
                    // with its own message instead of sharing.
                    val shareWebUrl = resolvedShareMap.mediaUrl.ifBlank { resolvedShareMap.href }
                    if (shareWebUrl.isBlank()) {
                        Uni.showFailToast("分享信息获取失败")
                        return@launch
                    }

                    // 视频页优先分享视频地址，缺失时回退到 href。
                    val shareResult = weChatService.shareWeb(
                        webUrl = shareWebUrl,
                        message = messageConfig,
                    )

                    if (!shareResult) {
                        Uni.showFailToast("分享失败")
                    }
                }

                else -> {
                    val shareResult = when {
                        // Order matters here: a non-blank href always wins over imageUrl. If both
                        // are blank, the result is false, which leads to the failure toast below.
                        resolvedShareData.value.href.isNotBlank() -> {
                            // 链接分享优先走 webpage，其次分享图片。
                            weChatService.shareWeb(
                                webUrl = resolvedShareData.value.href,
                                message = messageConfig,
                            )
                        }

                        resolvedShareData.value.imageUrl.isNotBlank() -> {
                            weChatService.shareImage(
                                url = resolvedShareData.value.imageUrl,
                                message = messageConfig,
                            )
                        }

                        else -> false
                    }

                    if (!shareResult) {
                        Uni.showFailToast("分享失败")
                    }
                }
            }
        } catch (error: Exception) {
            // 任意链路异常都需要显式提示失败。
            Uni.hideLoading()
            // The message can be null, and orEmpty logs an empty string instead. The catch covers
            // everything inside launch, including the export, so hideLoading is repeated here in
            // case the export threw between showLoading and hideLoading.
            shareCarLogger.error("[ShareCar] wechat share failed", error.message.orEmpty())
            Uni.showFailToast("分享失败")
        }
    }
}
