package cn.valrorio.shop.pages.shop.share.car

import android.app.Activity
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
import cn.valrorio.shop.services.ShareCarVideoPreviewItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Must be assigned before any share call fails, because the catch below reads it and an unassigned
 * lateinit property throws when read.
 */
private lateinit var shareCarLogger: Logger

// Shares the prepared car content to Douyin or Kuaishou. If the shop has not enabled live
// streaming for the chosen app, a dialog offers to open the live-streaming setup page instead.
private fun shopShareCarPageShareTargetApp(
  shop: ShareCarSourceShop,
  scope: CoroutineScope,
  liveAlertShown: MutableState<Boolean>,
  trackEvent: (String, Map<String, Any>) -> Unit,
  currentTabIndex: MutableIntState,
  selectedPosterIndex: MutableIntState,
  pageIndex: MutableIntState,
  selectedImageIndex: MutableIntState,
  selectedCarIndex: MutableIntState,
  carText: MutableState<String>,
  introduceText: MutableState<String>,
  shareTitle: MutableState<String>,
  languageCode: MutableState<ShareLayoutLanguageCode>,
  isAutoShare: MutableState<Boolean>,
  qrSource: MutableState<ShareCarSourceQr>,
  qrSourceResolved: MutableState<ShareCarSourceQr>,
  isLoading: MutableState<Boolean>,
  isSharing: MutableState<Boolean>,
  shareLanguageCode: MutableState<ShareLayoutLanguageCode>,
  carSystemEn: MutableState<String>,
  fuzzyPriceIndex: MutableIntState,
  posterItems: MutableState<List<ShareCarPosterPreviewItem>>,
  pricetagItems: MutableState<List<ShareCarPricetagPreviewItem>>,
  videoItems: MutableState<List<ShareCarVideoPreviewItem>>,
  imageSelections: MutableState<List<ShareCarImageSelection>>,
  configSelections: MutableState<List<ShareCarConfigSelection>>,
  extraImageSelections: MutableState<List<ShareCarImageSelection>>,
  tagList: MutableState<List<String>>,
  selectedTag: MutableState<String>,
  selectedIndices: MutableState<List<Int>>,
  isPriceVisible: MutableState<Boolean>,
  isFocused: MutableState<Boolean>,
  focusManager: FocusManager,
  softwareKeyboardController: SoftwareKeyboardController?,
  hostActivity: Activity?,
  pageFocusRequester: FocusRequester,
  pageData: ShareCarPageData,
  displaySourceCar: ShareCarSourceCar,
  currentTab: ShareCarTab,
  resolvedShareTabIndex: MutableIntState,
  resolvedShareCarText: MutableState<String>,
  resolvedShareLanguageCode: MutableState<ShareLayoutLanguageCode>,
  resolvedShareData: MutableState<ShareCarResolvedShareData>,
  detailRawCarPayload: MutableState<Map<String, Any>>,
  enrichedSourceCar: MutableState<ShareCarSourceCar>,
  isDouyin: Boolean,
) {
  // Each app has its own live-streaming switch on the shop, so Douyin and Kuaishou are gated
  // separately.
  val enabled = if (isDouyin) shop.dyLive else shop.ksLive
  if (!enabled) {
    val platformName = if (isDouyin) "抖音" else "快手"
    // Passed to the live-streaming page as "index": 0 for Douyin, 1 for Kuaishou.
    val sourceIndex = if (isDouyin) 0 else 1
    // Only the confirm button navigates. Cancel closes the dialog and does nothing else.
    Uni.showModal(
      title = "提示",
      content = "您暂未开通${platformName}直播功能",
      showCancel = true,
      confirmText = "去开通",
      cancelText = "取消",
    ) { result ->
      if (result.confirm) {
        shopShareCarPageNavigateToChild(
          liveAlertShown = liveAlertShown,
          trackEvent = trackEvent,
          currentTabIndex = currentTabIndex,
          selectedPosterIndex = selectedPosterIndex,
          pageIndex = pageIndex,
          selectedImageIndex = selectedImageIndex,
          selectedCarIndex = selectedCarIndex,
          carText = carText,
          introduceText = introduceText,
          shareTitle = shareTitle,
          languageCode = languageCode,
          isAutoShare = isAutoShare,
          qrSource = qrSource,
          qrSourceResolved = qrSourceResolved,
          isLoading = isLoading,
          isSharing = isSharing,
          shareLanguageCode = shareLanguageCode,
          carSystemEn = carSystemEn,
          fuzzyPriceIndex = fuzzyPriceIndex,
          posterItems = posterItems,
          pricetagItems = pricetagItems,
          videoItems = videoItems,
          imageSelections = imageSelections,
          configSelections = configSelections,
          extraImageSelections = extraImageSelections,
          tagList = tagList,
          selectedTag = selectedTag,
          selectedIndices = selectedIndices,
          isPriceVisible = isPriceVisible,
          isFocused = isFocused,
          path = "pages/payment/live-streaming/liveStreaming",
          params = mapOf("index" to sourceIndex),
        )
      }
    }
    // Sharing never starts while live streaming is disabled, whatever the user picks in the
    // dialog.
    return
  }

  scope.launch {
    // Input is flushed first so that preparing the share data below sees the text fields as they
    // stand after the flush.
    shopShareCarPageFlushInputBeforeShare(
      focusManager = focusManager,
      softwareKeyboardController = softwareKeyboardController,
      hostActivity = hostActivity,
      pageFocusRequester = pageFocusRequester,
    )
    val prepared = shopShareCarPageEnsureShareData(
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
      fuzzyPriceIndex = fuzzyPriceIndex,
    )
    // Stops without a toast here. Any message for a failed preparation comes from the preparation
    // step.
    if (!prepared) {
      return@launch
    }
    // The intro is copied before the link and image are checked, so it is still copied when both
    // turn out blank.
    shopShareCarPageCopyIntro(
      introduceText = introduceText,
      resetAfterCopy = false,
    )
    // A blank string counts as missing, the same as an empty one.
    val hasLink = resolvedShareData.value.href.isNotBlank()
    val hasImage = resolvedShareData.value.imageUrl.isNotBlank()
    // At least one of the link and the image is needed to build any share content.
    if (!hasLink && !hasImage) {
      Uni.showFailToast("分享信息获取失败")
      return@launch
    }
    // A link share is used whenever an href exists. Its image URL is still passed and may be
    // blank.
    val content = if (hasLink) {
      ShareContent(
        type = ShareType.LINK,
        title = shopShareCarPagePreparedShareTitle(carText, languageCode, resolvedShareData),
        summary = shopShareCarPagePreparedShareSummary(languageCode, resolvedShareData),
        href = resolvedShareData.value.href,
        imageUrl = resolvedShareData.value.imageUrl,
        miniProgramShareConfig = resolvedShareData.value.miniProgram.toShareMiniProgramConfig(),
      )
    } else {
      // This branch is reached only when the href is blank, so the image URL here is never blank.
      ShareContent(
        type = ShareType.IMAGE,
        title = shopShareCarPagePreparedShareTitle(carText, languageCode, resolvedShareData),
        summary = shopShareCarPagePreparedShareSummary(languageCode, resolvedShareData),
        imageUrl = resolvedShareData.value.imageUrl,
      )
    }
    // A failing share call is logged and shown as a toast, and it does not propagate out of the
    // coroutine.
    try {
      if (isDouyin) {
        shareService.startDouyinShare(content)
      } else {
        shareService.startKuaishouShare(content)
      }
    } catch (error: Exception) {
      // A null exception message is logged as an empty string.
      shareCarLogger.error("[ShareCar] target app share failed", error.message ?: "")
      Uni.showFailToast("分享失败")
    }
  }
}
