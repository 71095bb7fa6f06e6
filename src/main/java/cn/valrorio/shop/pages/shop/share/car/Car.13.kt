package cn.valrorio.shop.pages.shop.share.car

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.ShareLayoutLanguageCode
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.services.ShareCarPosterPreviewItem
import cn.valrorio.shop.services.ShareCarSourceCar
import cn.valrorio.shop.services.shareCarService

private lateinit var shareCarLogger: Logger

// Checks whether the resolved share data still matches the current tab index, text and language.
// Otherwise requests the link, video, poster or PDF share data for the tab and stores it in the page state.
private suspend fun shopShareCarPageEnsureShareData(
    data: ShareCarPageData,
    element: ShareCarSourceCar,
    tab: ShareCarTab,
    indexState: MutableIntState,
    savedIndexState: MutableIntState,
    textState: MutableState<String>,
    savedText: MutableState<String>,
    languageState: MutableState<ShareLayoutLanguageCode>,
    savedLanguage: MutableState<ShareLayoutLanguageCode>,
    resolvedState: MutableState<ShareCarResolvedShareData>,
    rawPayloadState: MutableState<Map<String, Any?>>,
    carState: MutableState<ShareCarSourceCar>,
    systemState: MutableState<String>,
    posterItemsState: MutableState<List<ShareCarPosterPreviewItem>>,
    priceState: MutableIntState,
    priceOffsetState: MutableIntState,
    force: Boolean = false,
    showProgress: Boolean = true,
): Boolean {
    // Displayed index, text and language must all equal the saved ones, and a result with both
    // href and imageUrl blank never counts as current.
    val upToDate =
        shareIndex(indexState) == savedShareIndex(savedIndexState) &&
            shareText(textState) == savedShareText(savedText) &&
            shareLanguage(languageState) == savedShareLanguage(savedLanguage) &&
            (resolvedShareData(resolvedState).href.isNotBlank() || resolvedShareData(resolvedState).imageUrl.isNotBlank())
    if (!force && upToDate) {
        return true
    }

    // A non-positive user id falls back to the runtime id.
    val userId = userService.user.userId.takeIf { it > 0L } ?: userService.getRuntimeUserId()
    // The car's store comes first, then the shop's store, and last the service's store id.
    val storeId = data.sourceCar.storeId.takeIf { it > 0L }
        ?: data.sourceShop.storeId.takeIf { it > 0L }
        ?: shopService.getStoreId()

    // This check runs before showLoading, so this early return has nothing to hide.
    if (userId <= 0L || element.sbId <= 0L || storeId <= 0L) {
        if (showProgress) {
            Uni.showFailToast("数据异常，请返回重试")
        }
        return false
    }

    // The language is read once before the request so that the check after it can detect a switch
    // made in the meantime.
    val code = savedShareLanguage(savedLanguage)
    if (showProgress) {
        Uni.showLoading("请稍候...")
    }
    return try {
        val resolved = when (tab.key) {
            "pdf" -> {
                var pdfElement = element
                // The PDF needs the bill details once to fill the raw payload and the detailed car.
                if (rawPayload(rawPayloadState).isEmpty()) {
                    requestShareCarBillDetails(data.sourceCar, data.sourceShop)?.let { detail ->
                        setRawPayload(rawPayloadState, detail.rawPayload)
                        val detailedCar = mergeShareCarIntroduceDetail(data.sourceCar.copy(), detail.sourceCar)
                        shareCarService.initCarExtraPriceData(detailedCar)
                        setShareCar(carState, detailedCar)
                        // If no bill details come back, the element passed in is used unchanged
                        // and the raw payload stays empty, so the next PDF call requests them
                        // again.
                        pdfElement = withLanguageCarSystem(detailedCar, code, carSystem(systemState))
                    }
                }
                requestShareCarPdfData(pdfElement, data.sourceShop, mergePdfRawCarPayload(rawPayload(rawPayloadState), data.rawCarPayload), data.shareName, code, savedShareText(savedText))
            }
            "link" -> requestShareCarTokenData(element, data.sourceShop, data.isStock, code, savedShareText(savedText), "链接", shopShareCarPageCurrentShareFuzzyPriceType(tab, posterItemsState, priceState, priceOffsetState))
            "video" -> requestShareCarTokenData(element, data.sourceShop, data.isStock, code, savedShareText(savedText), "视频", shopShareCarPageCurrentShareFuzzyPriceType(tab, posterItemsState, priceState, priceOffsetState))
            else -> requestShareCarTokenData(element, data.sourceShop, data.isStock, code, savedShareText(savedText), "海报", shopShareCarPageCurrentShareFuzzyPriceType(tab, posterItemsState, priceState, priceOffsetState))
        }
        // Loading is hidden before the language check, so an outdated result still dismisses the
        // loader, but it shows no toast.
        if (showProgress) {
            Uni.hideLoading()
        }
        // The language was switched while the request was running; this result is outdated.
        if (savedShareLanguage(savedLanguage) != code) {
            return false
        }
        if (resolved != null && (resolved.href.isNotBlank() || resolved.imageUrl.isNotBlank())) {
            setResolvedShareData(resolvedState, resolved)
            // The displayed index, text and language are copied from the saved values only on
            // success, so a failed or empty result keeps upToDate false and the next call retries.
            setShareIndex(indexState, savedShareIndex(savedIndexState))
            setShareText(textState, savedShareText(savedText))
            setShareLanguage(languageState, code)
            true
        } else {
            if (showProgress) {
                Uni.showFailToast("分享信息获取失败")
            }
            false
        }
    } catch (e: Exception) {
        if (showProgress) {
            Uni.hideLoading()
        }
        shareCarLogger.error("[ShareCar] ensure share data failed", e.message ?: "")
        if (showProgress) {
            Uni.showFailToast("网络异常，请稍后再试")
        }
        false
    }
}
