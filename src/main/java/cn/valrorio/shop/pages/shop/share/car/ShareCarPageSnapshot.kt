/*
 * Holds one immutable snapshot of the share-car page state: the current tab, the selected poster,
 * price-tag and video item, the editable texts, the language and QR sources, and the preview items
 * and selections for each tab. All fields are vals, so a changed state is a new instance, usually
 * built with the data class's copy.
 */
package cn.valrorio.shop.pages.shop.share.car

import cn.valrorio.common.components.ShareLayoutLanguageCode
import cn.valrorio.shop.services.ShareCarConfigSelection
import cn.valrorio.shop.services.ShareCarImageSelection
import cn.valrorio.shop.services.ShareCarPosterPreviewItem
import cn.valrorio.shop.services.ShareCarPricetagPreviewItem
import cn.valrorio.shop.services.ShareCarSourceQr
import cn.valrorio.shop.services.ShareCarVideoPreviewItem

/**
 * Every field has a default, so a no-argument instance is a usable empty state. Its selected
 * indices are then 0 while their item lists are empty, so check the bounds before indexing.
 */
data class ShareCarPageSnapshot(
  val currentTabIndex: Int = 0,
  val selectedPosterIndex: Int = 0,
  val selectedPricetagIndex: Int = 0,
  val selectedVideoIndex: Int = 0,
  val introduceIndex: Int = 0,
  val carText: String = "",
  val introduceText: String = "",
  val customText: String = "",
  val languageCode: ShareLayoutLanguageCode = ShareLayoutLanguageCode.Zh,
  val showLang: Boolean = false,
  val sourceQr: ShareCarSourceQr = ShareCarSourceQr(),
  val sourceHallQr: ShareCarSourceQr = ShareCarSourceQr(),
  val carTextEdited: Boolean = false,
  val introduceTextEdited: Boolean = false,
  val lastAutoLanguageCode: ShareLayoutLanguageCode = ShareLayoutLanguageCode.Zh,
  val carSystemEn: String = "",
  val fuzzyPriceIndex: Int = 0,
  val posterItems: List<ShareCarPosterPreviewItem> = emptyList(),
  val pricetagItems: List<ShareCarPricetagPreviewItem> = emptyList(),
  val videoItems: List<ShareCarVideoPreviewItem> = emptyList(),
  val posterImageSelections: List<ShareCarImageSelection> = emptyList(),
  val posterConfigSelections: List<ShareCarConfigSelection> = emptyList(),
  val videoImageSelections: List<ShareCarImageSelection> = emptyList(),
  val videoCustomBgUrls: List<String> = emptyList(),
  val videoAudioUrl: String = "https://download.shop.example/poster/video/mic/bgm-10.mp3",
  val videoAudioPoints: List<Int> = DEFAULT_VIDEO_AUDIO_POINTS
)
