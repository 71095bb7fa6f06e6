package cn.valrorio.shop.pages.shop.share.car

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.ShareLayoutLanguageCode
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.services.ShareCarConfigSelection
import cn.valrorio.shop.services.ShareCarImageSelection
import cn.valrorio.shop.services.ShareCarPosterPreviewItem
import cn.valrorio.shop.services.ShareCarPricetagPreviewItem
import cn.valrorio.shop.services.ShareCarSourceCar
import cn.valrorio.shop.services.ShareCarSourceQr
import cn.valrorio.shop.services.ShareCarSourceShop
import cn.valrorio.shop.services.ShareCarVideoPreviewItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * This must be initialized before a print fails, because the catch block logs through it.
 */
private lateinit var shareCarLogger: Logger

  // Checks that the pricetag may be printed, resolves the rendered pricetag URL and
  // sends it to the print service.
  private fun printCurrentPricetag(
    item: ShareCarPricetagPreviewItem?,
    car: ShareCarSourceCar,
    pageData: ShareCarPageData,
    defaultConfigSelections: List<ShareCarConfigSelection>,
    scope: CoroutineScope,
    templateDownloading: MutableState<Boolean>,
    carTextValue: String,
    introduceTextValue: String,
    sourceShop: ShareCarSourceShop,
    sourceHallQr: MutableState<ShareCarSourceQr?>,
    sourceQr: MutableState<ShareCarSourceQr?>,
    navigatingToChild: MutableState<Boolean>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    currentTabIndex: MutableIntState,
    selectedPosterIndex: MutableIntState,
    selectedPricetagIndex: MutableIntState,
    selectedVideoIndex: MutableIntState,
    introduceIndex: MutableIntState,
    carText: MutableState<String>,
    introduceText: MutableState<String>,
    customText: MutableState<String>,
    languageCode: MutableState<ShareLayoutLanguageCode>,
    showLang: MutableState<Boolean>,
    carTextEdited: MutableState<Boolean>,
    introduceTextEdited: MutableState<Boolean>,
    lastAutoLanguageCode: MutableState<ShareLayoutLanguageCode>,
    carSystemEn: MutableState<String>,
    fuzzyPriceIndex: MutableIntState,
    posterItems: MutableState<List<ShareCarPosterPreviewItem>>,
    pricetagItems: MutableState<List<ShareCarPricetagPreviewItem>>,
    videoItems: MutableState<List<ShareCarVideoPreviewItem>>,
    posterImageSelections: MutableState<List<ShareCarImageSelection>>,
    posterConfigSelections: MutableState<List<ShareCarConfigSelection>>,
    videoImageSelections: MutableState<List<ShareCarImageSelection>>,
    videoCustomBgUrls: MutableState<List<String>>,
    videoAudioUrl: MutableState<String>,
    videoAudioPoints: MutableState<List<Int>>,
    pageReturnReady: MutableState<Boolean>,
    pendingLeaveAfterRestore: MutableState<Boolean>,
    context: Context
  ) {
    // Returns while another template download or print holds the flag. The flag is only set inside
    // the coroutine and cleared in its finally block.
    if (isTemplateDownloading(templateDownloading)) return
    if (item == null) {
      Uni.showFailToast("\u6a21\u677f\u6570\u636e\u5f02\u5e38")
      return
    }
    // A non-positive profile user id falls back to the runtime user id.
    val userId = userService.user.userId.takeIf { it > 0L } ?: userService.runtimeUserId
    val sbId = car.sbId
    // The page's shop store id takes precedence. The car's own store id is used when the shop id
    // is zero or negative, and the result is sent as "shopId".
    val prodPriceId = pageData.sourceShop.storeId.takeIf { it > 0L } ?: car.storeId
    // All three ids must be positive before any request is made, so no network call happens on
    // missing data.
    if (userId <= 0L || sbId <= 0L || prodPriceId <= 0L) {
      Uni.showFailToast("\u6570\u636e\u5f02\u5e38\uff0c\u8bf7\u8fd4\u56de\u91cd\u8bd5")
      return
    }
    // A fuzzy index of 0 means no fuzzy QR, so the parsed QR is dropped to null.
    val fuzzyQr = item.fuzzyQr.asShareCarSourceQrFromJson().takeIf { item.fuzzyIndex != 0 }
    val renderCar = pricetagRenderCar(carTextValue, car, introduceTextValue, item.fuzzyIndex)
    // The item's own image and config selections override the page images and the default configs.
    val renderData = renderDataFor(
    defaultConfigSelections,
    pageData,
    sourceShop,
    sourceHallQr,
    sourceQr,
    renderCar,
    landscape = true,
    imageSelections = item.imageSelections ?: pageData.imageUrls.toShareCarImageSelections(),
    configSelections = item.configSelections ?: defaultConfigSelections,
    pricetagFuzzyQr = fuzzyQr)
    scope.launch {
    setTemplateDownloading(templateDownloading, true)
    Uni.showLoading("\u8bf7\u7a0d\u5019...")
    try {
    // The server check must pass before anything is rendered. Any non-200 code is handed to the
    // page-level failure handler together with the full page state.
    val checkResponse = httpManager.post("pricetag/check", mapOf("userId" to userId,
    "sbId" to sbId,
    "shopId" to prodPriceId))
    val checkCode = checkResponse.responseCode()
    if (checkCode != 200) {
      Uni.hideLoading()
      pageData.handlePricetagCheckFailed(
      navigatingToChild = navigatingToChild,
      onNavigate = onNavigate,
      currentTabIndex = currentTabIndex,
      selectedPosterIndex = selectedPosterIndex,
      selectedPricetagIndex = selectedPricetagIndex,
      selectedVideoIndex = selectedVideoIndex,
      introduceIndex = introduceIndex,
      carText = carText,
      introduceText = introduceText,
      customText = customText,
      languageCode = languageCode,
      showLang = showLang,
      sourceHallQr = sourceHallQr,
      sourceQr = sourceQr,
      carTextEdited = carTextEdited,
      introduceTextEdited = introduceTextEdited,
      lastAutoLanguageCode = lastAutoLanguageCode,
      carSystemEn = carSystemEn,
      fuzzyPriceIndex = fuzzyPriceIndex,
      posterItems = posterItems,
      pricetagItems = pricetagItems,
      videoItems = videoItems,
      posterImageSelections = posterImageSelections,
      posterConfigSelections = posterConfigSelections,
      videoImageSelections = videoImageSelections,
      videoCustomBgUrls = videoCustomBgUrls,
      videoAudioUrl = videoAudioUrl,
      videoAudioPoints = videoAudioPoints,
      pageReturnReady = pageReturnReady,
      pendingLeaveAfterRestore = pendingLeaveAfterRestore,
      code = checkCode,
      message = checkResponse.responseMessage("\u5206\u4eab\u4fe1\u606f\u83b7\u53d6\u5931\u8d25"))
      return@launch
    }
    // A blank rendered URL stops the flow before the print request is sent.
    val templateId = resolvePricetagPrintUrl(context, car, selectedPricetagIndex, item, renderData)
    if (templateId.isBlank()) {
      Uni.hideLoading()
      Uni.showFailToast("\u5206\u4eab\u4fe1\u606f\u83b7\u53d6\u5931\u8d25")
      return@launch
    }
    val response = httpManager.post("pricetag/print", mapOf(
      "userId" to userId,
      "sbId" to sbId,
      "shopId" to prodPriceId,
      "url" to templateId,
      "landscape" to isSelectedPricetagLandscape(item)
    ))
    // Loading is hidden before the code check so the failure toast is not covered.
    Uni.hideLoading()
    val code = response.responseCode()
    if (code != 200) {
      Uni.showFailToast(response.responseMessage("\u5206\u4eab\u5931\u8d25"))
      return@launch
    }
    Uni.showLoading("\u6b63\u5728\u6253\u5370\u4e2d...")
    // This is a fixed five-second wait under a second loading message. No print status is polled.
    delay(5000)
    Uni.hideLoading()
  } catch (ex: Exception) {
    shareCarLogger.error("[ShareCar] print pricetag failed", ex.message.orEmpty())
    Uni.showFailToast("\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5")
  } finally {
    Uni.hideLoading()
    setTemplateDownloading(templateDownloading, false)
  }
  }
  }
