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
import cn.valrorio.common.services.MiniProgramConfig
import cn.valrorio.common.services.weChatService
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.services.ShareCarConfigSelection
import cn.valrorio.shop.services.ShareCarImageSelection
import cn.valrorio.shop.services.ShareCarPosterPreviewItem
import cn.valrorio.shop.services.ShareCarPricetagPreviewItem
import cn.valrorio.shop.services.ShareCarSourceCar
import cn.valrorio.shop.services.ShareCarSourceQr
import cn.valrorio.shop.services.ShareCarSourceShop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Prepares the share data, sends the mini-program card through WeChat,
// and falls back to the web share or a failure toast when that fails.
private fun shareMiniProgram(
    scope: CoroutineScope,
    manager: FocusManager,
    controller: SoftwareKeyboardController?,
    activity: Activity,
    activityFocusRequester: FocusRequester,
    data: ShareCarPageData,
    car: ShareCarSourceCar,
    tab: ShareCarTab,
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
    displaySourceShop: ShareCarSourceShop,
    sourceHallQr: MutableState<ShareCarSourceQr?>,
    sourceQr: MutableState<ShareCarSourceQr?>,
    selectedPricetagIndex: MutableIntState,
) {
    // The whole flow runs in one coroutine, so input flushing, data resolution and sending happen
    // strictly in this order.
    scope.launch {
        // Runs before ensureShareData so focus and the keyboard are released before the share data
        // is built from the current text state.
        flushInputBeforeShare(manager, controller, activity, activityFocusRequester)
        if (!ensureShareData(
                data,
                car,
                tab,
                resolvedShareTabIndex,
                currentTabIndex,
                resolvedShareCarText,
                carText,
                resolvedShareLanguageCode,
                languageCode,
                resolvedShareData,
                detailRawCarPayload,
                enrichedSourceCar,
                carSystemEn,
                posterItems,
                selectedPosterIndex,
                fuzzyPriceIndex,
            )
        ) {
            // A false result from ensureShareData ends the share here, with no fallback and no
            // toast from this function.
            return@launch
        }
        // Read only after ensureShareData has succeeded, since resolvedShareData is filled or
        // refreshed by that call.
        val miniProgram = shareCarResolvedShareData(resolvedShareData).miniProgram
        // A blank userName leaves no mini program to target, so the web share is used instead,
        // with the same arguments and false as the last flag.
        if (miniProgram.userName.isBlank()) {
            shareWechat(
                scope,
                tab,
                manager,
                controller,
                activity,
                activityFocusRequester,
                data,
                car,
                resolvedShareTabIndex,
                currentTabIndex,
                resolvedShareCarText,
                carText,
                resolvedShareLanguageCode,
                languageCode,
                resolvedShareData,
                detailRawCarPayload,
                enrichedSourceCar,
                carSystemEn,
                posterItems,
                selectedPosterIndex,
                fuzzyPriceIndex,
                introduceText,
                context,
                selectedPricetagItem,
                defaultConfigSelections,
                originalPrice,
                originalHallPrice,
                posterImageSelections,
                posterConfigSelections,
                displaySourceShop,
                sourceHallQr,
                sourceQr,
                selectedPricetagIndex,
                false,
            )
            // Returning keeps the mini-program send from also running after the web share.
            return@launch
        }
        // The intro is copied before the send, so it happens whether or not the send succeeds.
        copyIntro(introduceText, false)
        val thumb = shareMiniProgramThumbUrl(resolvedShareData, data, car)
        // webpageUrl falls back to the resolved href when the mini program gives none. originalId
        // comes from userName, which is known to be non-blank here.
        val shared = weChatService.shareMiniProgram(
            MiniProgramConfig(
                webpageUrl = miniProgram.webpageUrl.ifBlank { shareCarResolvedShareData(resolvedShareData).href },
                originalId = miniProgram.userName,
                path = miniProgram.path,
                miniprogramType = miniProgram.miniprogramType,
                withShareTicket = miniProgram.withShareTicket,
            ),
            MessageConfig(
                preparedShareTitle(carText, languageCode, resolvedShareData),
                preparedShareSummary(languageCode, resolvedShareData),
                thumb,
                0,
            ),
        )
        // The web share is retried only when an href exists. Without one, the user gets a failure
        // toast instead.
        if (!shared) {
            if (shareCarResolvedShareData(resolvedShareData).href.isNotBlank()) {
                shareWechat(
                    scope,
                    tab,
                    manager,
                    controller,
                    activity,
                    activityFocusRequester,
                    data,
                    car,
                    resolvedShareTabIndex,
                    currentTabIndex,
                    resolvedShareCarText,
                    carText,
                    resolvedShareLanguageCode,
                    languageCode,
                    resolvedShareData,
                    detailRawCarPayload,
                    enrichedSourceCar,
                    carSystemEn,
                    posterItems,
                    selectedPosterIndex,
                    fuzzyPriceIndex,
                    introduceText,
                    context,
                    selectedPricetagItem,
                    defaultConfigSelections,
                    originalPrice,
                    originalHallPrice,
                    posterImageSelections,
                    posterConfigSelections,
                    displaySourceShop,
                    sourceHallQr,
                    sourceQr,
                    selectedPricetagIndex,
                    false,
                )
            } else {
                Uni.showFailToast("分享失败")
            }
        }
    }
}
