package cn.valrorio.shop.pages.shop.share.car

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import cn.valrorio.common.components.ShareLayoutLanguageCode
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.shareService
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

private val shareCarLogger = Logger("ShareCar")

/**
 * Shares the current tab through the system share sheet, aimed at WeCom. Poster and pricetag tabs
 * share an exported image, a video tab with a media URL shares the video, and every other case
 * shares the href as a link.
 */
private fun shareWxWork(
    scope: CoroutineScope,
    currentTab: ShareCarTab,
    focusManager: FocusManager,
    softwareKeyboardController: SoftwareKeyboardController?,
    hostActivity: Activity?,
    pageFocusRequester: FocusRequester,
    pageData: ShareCarPageData,
    displaySourceCar: ShareCarSourceCar,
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
    selectedPricetagItem: ShareCarPricetagPreviewItem?,
    defaultConfigSelections: List<ShareCarConfigSelection>,
    originalPrice: String,
    originalHallPrice: String,
    posterImageSelections: MutableState<List<ShareCarImageSelection>>,
    posterConfigSelections: MutableState<List<ShareCarConfigSelection>>,
    displaySourceShop: ShareCarSourceShop?,
    sourceHallQr: MutableState<ShareCarSourceQr?>,
    sourceQr: MutableState<ShareCarSourceQr?>,
    selectedPricetagIndex: MutableIntState
) {
    scope.launch {
        // Pending input is flushed first so ensureShareData reads the field state as last edited,
        // not a stale value.
        flushInputBeforeShare(focusManager, softwareKeyboardController, hostActivity, pageFocusRequester)
        val ok = ensureShareData(
            pageData = pageData,
            displaySourceCar = displaySourceCar,
            currentTab = currentTab,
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
            fuzzyPriceIndex = fuzzyPriceIndex
        )
        // A false result ends the share with no toast from this function.
        if (!ok) {
            return@launch
        }
        // The intro is copied before any branch runs, so it is already copied even when a later
        // step ends early with a toast or fails.
        copyIntro(introduceText, false)
        try {
            if (
                currentTab.key == "poster" ||
                currentTab.key == "pricetag"
            ) {
                // The loading indicator is shown only around the image export, and it is hidden
                // before the blank-path check.
                Uni.showLoading("请稍候...")
                val path = exportCurrentTemplateShareImage(
                    tab = currentTab,
                    context = context,
                    displaySourceCar = displaySourceCar,
                    selectedPricetagItem = selectedPricetagItem,
                    pageData = pageData,
                    defaultConfigSelections = defaultConfigSelections,
                    posterPreviewItems = posterItems,
                    selectedPosterIndex = selectedPosterIndex,
                    originalPrice = originalPrice,
                    originalHallPrice = originalHallPrice,
                    posterImageSelections = posterImageSelections,
                    posterConfigSelections = posterConfigSelections,
                    displaySourceShop = displaySourceShop,
                    sourceHallQr = sourceHallQr,
                    sourceQr = sourceQr,
                    selectedPricetagIndex = selectedPricetagIndex
                )
                Uni.hideLoading()
                // A blank path means the template image could not be exported, so there is nothing
                // to share.
                if (path.isBlank()) {
                    Uni.showFailToast("分享失败")
                    return@launch
                }
                shareService.startSystemShare(
                    ShareContent(
                        type = ShareType.IMAGE,
                        title = preparedShareTitle(carText, languageCode, resolvedShareData),
                        summary = preparedShareSummary(languageCode, resolvedShareData),
                        thumbUrl = path
                    )
                )
                return@launch
            }
            // A video tab with a blank mediaUrl does not stop here; it falls through and is shared
            // as a link like any other tab.
            if (
                currentTab.key == "video" &&
                shareDataOf(resolvedShareData).mediaUrl.isNotBlank()
            ) {
                shareService.startSystemShare(
                    ShareContent(
                        type = ShareType.VIDEO,
                        title = preparedShareTitle(carText, languageCode, resolvedShareData),
                        summary = preparedShareSummary(languageCode, resolvedShareData),
                        videoUrl = shareDataOf(resolvedShareData).mediaUrl,
                        thumbUrl = shareThumbUrl(resolvedShareData, pageData, displaySourceCar)
                    )
                )
                Uni.showToast("请在系统分享面板选择企业微信")
                return@launch
            }
            // Without an href there is nothing to share on the link path, so the user is told and
            // nothing opens.
            if (shareDataOf(resolvedShareData).href.isBlank()) {
                Uni.showToast("暂无可复制链接")
                return@launch
            }
            shareService.startSystemShare(
                ShareContent(
                    type = ShareType.LINK,
                    title = preparedShareTitle(carText, languageCode, resolvedShareData),
                    summary = preparedShareSummary(languageCode, resolvedShareData),
                    linkUrl = shareDataOf(resolvedShareData).href,
                    thumbUrl = shareDataOf(resolvedShareData).imageUrl
                )
            )
            // The system share sheet is used, so the user has to pick WeCom there.
            Uni.showToast("请在系统分享面板选择企业微信")
        } catch (error: Exception) {
            // Hiding the loading here covers an export that throws before line 112; on the video
            // and link paths no loading was shown, so this call has nothing to hide.
            Uni.hideLoading()
            // Only the exception message is logged, not the stack trace.
            shareCarLogger.error("[ShareCar] wxwork share failed", error.message.orEmpty())
            Uni.showFailToast("分享失败")
        }
    }
}
