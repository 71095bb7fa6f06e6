/*
 * Builds the share page for one car: route parameters become ShareCarPageData, and the page keeps
 * its editable state in remembered MutableStates that it hands by reference to top-level helpers.
 * LaunchedEffects enrich that state from the server, the pager shows the link, poster, pricetag,
 * PDF or video tab, and the bottom ShareLayout turns taps into share, copy, download or print
 * actions. Share and copy actions first call shopShareCarPageEnsureShareData, which caches fetched
 * share data against tab, car text and language. Child editing pages open through
 * saveSnapshotAndNavigate, and consumeModifyResults applies their answers on return. The rest
 * converts loose maps, JSON and strings into car, shop, QR, image and config models.
 */
package cn.valrorio.shop.pages.shop.share.car

import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PromptBlockEffect
import cn.valrorio.common.components.ShareLayout
import cn.valrorio.common.components.ShareLayoutLanguageCode
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.getShareLayoutTotalHeight
import cn.valrorio.common.components.rememberPromptBlockOwner
import cn.valrorio.common.models.minishopSharedState
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.findHostActivity
import cn.valrorio.shop.R
import cn.valrorio.shop.services.BuildPricetagItemsParams
import cn.valrorio.shop.services.BuildVideoItemsParams
import cn.valrorio.shop.services.ShareCarConfigSelection
import cn.valrorio.shop.services.ShareCarSourceQr
import cn.valrorio.shop.services.shareCarService
import kotlinx.coroutines.delay
import android.app.Activity
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.getShopService
import cn.valrorio.shop.services.ShareCarImageSelection
import cn.valrorio.shop.services.ShareCarMappedData
import cn.valrorio.shop.services.ShareCarSourceCar
import cn.valrorio.shop.services.ShareCarSourceShop
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableIntState
import cn.valrorio.shop.services.ShareCarPosterPreviewItem
import cn.valrorio.shop.services.ShareCarPricetagPreviewItem
import cn.valrorio.shop.services.ShareCarVideoPreviewItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.pager.PagerState
import cn.valrorio.common.services.shopService
import org.json.JSONArray
import org.json.JSONObject
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import android.content.Context
import cn.valrorio.shop.pages.shop.share.preview.video.generateAndSaveSharePreviewVideo
import cn.valrorio.shop.pages.shop.share.render.PosterCssData
import cn.valrorio.core.services.httpManager
import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.weChatService
import cn.valrorio.common.services.MiniProgramConfig
import cn.valrorio.common.services.ShareMiniProgramConfig
import cn.valrorio.common.services.ossService
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.shareService
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.valrorio.shop.services.ShareCarService
import cn.valrorio.shop.pages.shop.share.car.components.ShareCarLinkComponent
import cn.valrorio.shop.pages.shop.share.car.components.ShareCarPdfComponent
import cn.valrorio.shop.pages.shop.share.car.components.ShareCarPosterComponent
import cn.valrorio.shop.pages.shop.share.car.components.ShareCarPricetagComponent
import cn.valrorio.shop.pages.shop.share.car.components.ShareCarVideoComponent
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.verticalScroll
import cn.valrorio.common.components.ShareLayoutActionItem
import cn.valrorio.shop.services.ShareCarGetParams
import cn.valrorio.shop.services.createDefaultShareCarMappedData
import cn.valrorio.common.models.ImageItem
import cn.valrorio.shop.pages.shop.share.render.BuildTemplateCssPayload
import cn.valrorio.shop.pages.shop.share.render.buildTemplateCssData
import cn.valrorio.shop.services.PosterPresetTemplateData
import kotlinx.coroutines.CompletableDeferred
import cn.valrorio.shop.services.BuildPosterItemsParams
import cn.valrorio.common.models.ImageList
import cn.valrorio.shop.services.ShareCarSourceCarConfig
import cn.valrorio.shop.services.ShareCarSourceShopUinfo
import cn.valrorio.shop.services.PosterPresetTemplate
import cn.valrorio.shop.services.PosterTemplateSize
import java.util.Locale
import androidx.compose.runtime.key

private const val SHARE_BIZ_TYPE_CAR = "车源"

private const val SHARE_BIZ_NAME = "微店"

private const val SHARE_TYPE_POSTER = "海报"

private const val SHARE_TYPE_VIDEO = "视频"

private const val SHARE_TYPE_LINK = "链接"

/**
 * Opened by the layout's manage action through saveSnapshotAndNavigate, so the current page state
 * is cached before the manager page is shown and can be restored on return.
 */
private const val MANAGER_ROUTE = "pages/manager/manager"

private const val MODIFY_IMAGE_ROUTE = "pages/shop/share/modify/img/img"

private const val MODIFY_CROPPER_ROUTE = "pages/shop/share/modify/cropper/cropper"

private const val MODIFY_AUDIO_ROUTE = "pages/shop/share/modify/audio/audio"

private const val MODIFY_CONFIG_ROUTE = "pages/shop/share/modify/config/config"

private const val MODIFY_IMAGE_PAYLOAD_KEY = "shareModifyImagePayload"

private const val MODIFY_IMAGE_RESULT_KEY = "shareModifyImageResult"

private const val MODIFY_AUDIO_PAYLOAD_KEY = "shareModifyAudioPayload"

private const val MODIFY_AUDIO_RESULT_KEY = "shareModifyAudioResult"

private const val MODIFY_CONFIG_PAYLOAD_KEY = "shareModifyConfigPayload"

private const val MODIFY_CONFIG_RESULT_KEY = "shareModifyConfigResult"

private const val POSTER_PREVIEW_ROUTE = "pages/shop/share/preview/poster/poster"

private const val VIDEO_PREVIEW_ROUTE = "pages/shop/share/preview/video/video"

private const val POSTER_PREVIEW_PAYLOAD_KEY = "sharePosterPreviewPayload"

private const val VIDEO_PREVIEW_PAYLOAD_KEY = "shareVideoPreviewPayload"

private const val BATCH_DOWNLOAD_CARS_ROUTE = "pages/shop/share/preview/download/cars"

private const val BATCH_DOWNLOAD_BASE_PAYLOAD_KEY = "shareBatchDownloadBasePayload"

private const val LIVE_STREAMING_ROUTE = "pages/payment/live-streaming/liveStreaming"

private const val MODIFY_INTRODUCE_ROUTE = "pages/shop/share/modify/introduce/introduce"

/**
 * Opened only from the pricetag check dialog when the user confirms, again through
 * saveSnapshotAndNavigate so the page comes back in the same state.
 */
private const val VIP_ROUTE = "pages/payment/vip/vip"

private const val TAB_POSTER = "poster"

private const val TAB_VIDEO = "video"

private const val TAB_LINK = "link"

private const val TAB_PRICETAG = "pricetag"

private const val TAB_PDF = "pdf"

private const val PRICETAG_PRINT_TOOL_LINK = "https://download.vendor.example/apk/os/PricetagPrintTool.zip"

private const val DEFAULT_VIDEO_AUDIO_URL = "https://download.vendor.example/poster/video/mic/bgm-10.mp3"

/**
 * Fallback audio point list for the video templates: one longer first value followed by repeated
 * 490 values. It is used when no snapshot supplies points, when an audio result has no positive
 * points, and when a video preview payload is built from an empty list.
 */
internal val DEFAULT_VIDEO_AUDIO_POINTS: List<Int> = listOf(1300, 490, 490, 490, 490, 490, 490, 490, 490, 490, 490, 490, 490, 490, 490)

private const val SHARE_CAR_PREVIEW_HEIGHT = 212

/**
 * Logger shared by the request helpers and the share, download and print actions; failures are
 * logged with the exception message and then usually shown to the user as a fail toast.
 */
private val shareCarLogger = Logger("ShareCar")

/**
 * Dialog with a single confirm button and no cancel; the pricetag tab's design button calls it, so
 * nothing is navigated and no state changes.
 */
private fun showCustomPricetagDesignModal() {
    Uni.showModal(
        content = "自定义价签模板需要登录电脑端设计（www.vendor.example），设计完成后即可在手机端使用。",
        showCancel = false,
        confirmText = "我知道了"
    )
}

/**
 * Page entry point. params is the router's argument map, onBack leaves the page, and
 * onNavigate(route, args) opens a child page; every child navigation is routed through
 * saveSnapshotAndNavigate so the state below survives the round trip.
 */
@Composable
fun ShopShareCarPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Rebuilt only when the params map instance changes; parsing the payload also builds the
    // initial poster, pricetag and video item lists, so this is the most expensive value on the
    // page.
    val pageData = remember(params) { params.toShareCarPageData() }
    // Watched by the DisposableEffect below, whose observer reacts to ON_RESUME after a child page
    // closes.
    val lifecycleOwner = LocalLifecycleOwner.current
    // The focus manager, keyboard controller and root focus requester are used together by
    // dismissEntryKeyboard to pull focus off text fields and hide the IME.
    val focusManager = LocalFocusManager.current
    val softwareKeyboardController = LocalSoftwareKeyboardController.current
    // Attached to the root Box, which is focusable, so focus can be parked there when text fields
    // are cleared.
    val pageFocusRequester = remember { FocusRequester() }
    // State saved before navigating to a child page, restored once on return.
    val initialSnapshot = remember { ShareCarPageStateCache.consume() }
    // A restored tab index is clamped to the current tab list: with five tabs a saved 7 becomes 4,
    // and with no tabs the upper bound coerces to 0, so the result is 0.
    val initialTabIndex = if (initialSnapshot != null) {
        initialSnapshot.currentTabIndex.coerceIn(0, pageData.tabs.lastIndex.coerceAtLeast(0))
    } else {
        0
    }
    val context = LocalContext.current
    // Resolved from the context once per context; used only to hide the IME through the window
    // insets controller.
    val hostActivity = remember(context) { context.findHostActivity() }
    // Shared store used to pass JSON payloads to child pages and to read their results back when
    // this page resumes.
    val storage = remember(context) { StorageUtil.getInstance(context) }
    val density = LocalDensity.current
    // Scope tied to this composition; fuzzy price requests, share flows, downloads and printing
    // all launch in it.
    val scope = rememberCoroutineScope()
    // Raised by saveSnapshotAndNavigate before a child page opens; the lifecycle observer only
    // consumes child results on ON_RESUME while this is true.
    val navigatingToChild = remember { mutableStateOf(false) }
    // False while a restored page is settling after a return; leavePage defers a back press until
    // finishChildReturn sets it true.
    val pageReturnReady = remember { mutableStateOf(initialSnapshot == null) }
    // Set when the user presses back before the return has settled; finishChildReturn then leaves
    // the page once ready.
    val pendingLeaveAfterRestore = remember { mutableStateOf(false) }
    // The page count lambda reads tabs.size, so the pager follows the tab list built from the
    // payload.
    val pagerState = rememberPagerState(initialPage = initialTabIndex) { pageData.tabs.size }
    // Source of truth for the selected tab; the effect on pagerState.currentPage copies swipes
    // into it, and onTabClick writes it before animating the pager.
    val currentTabIndex = remember(pageData.tabs) { mutableIntStateOf(initialTabIndex) }
    // Holds a poster id rather than a list position: every reader compares it with
    // ShareCarPosterPreviewItem.id, and the default comes from pageData.defaultPosterIndex.
    val selectedPosterIndex = remember(pageData.posterItems) {
        mutableIntStateOf(if (initialSnapshot != null) initialSnapshot.selectedPosterIndex else pageData.defaultPosterIndex)
    }
    // A list position into pricetagItems; a restored value is clamped with coerceInList, so a
    // saved 5 with three items becomes 2.
    val selectedPricetagIndex = remember(pageData.pricetagItems) {
        mutableIntStateOf(
            if (initialSnapshot != null) initialSnapshot.selectedPricetagIndex.coerceInList(pageData.pricetagItems) else 0
        )
    }
    // A restored non-empty list wins over the parsed one; the video build effect below later
    // replaces it whenever render data or custom backgrounds change.
    val videoItems = remember(pageData.videoItems) {
        mutableStateOf(initialSnapshot?.videoItems?.takeIf { it.isNotEmpty() } ?: pageData.videoItems)
    }
    // Starts true on a restored page so the saved selection can be clamped at once; on a fresh
    // page it becomes true only after the custom background request finishes.
    val videoCustomBgLoaded = remember(pageData.videoItems) { mutableStateOf(initialSnapshot != null) }
    // A list position into videoItems, clamped by the effect below only after custom backgrounds
    // have loaded, because those backgrounds add items at the end.
    val selectedVideoIndex = remember(pageData.videoItems) {
        mutableIntStateOf(if (initialSnapshot != null) initialSnapshot.selectedVideoIndex else 0)
    }
    // Image choices for the video tab; an empty restored list falls back to the page's image URLs,
    // each marked selected.
    val videoImageSelections = remember(pageData.imageUrls) {
        mutableStateOf(
            initialSnapshot?.videoImageSelections?.takeIf { it.isNotEmpty() }
                ?: pageData.imageUrls.toShareCarImageSelections()
        )
    }
    // Keyed on the car's sbId, so a different car starts with an empty list until the background
    // request answers.
    val videoCustomBgUrls = remember(pageData.sourceCar.sbId) {
        mutableStateOf(initialSnapshot?.videoCustomBgUrls ?: emptyList())
    }
    // A restored non-empty list wins; fuzzy price changes rewrite items in this list rather than
    // in pageData.
    val posterItems = remember(pageData.posterItems) {
        mutableStateOf(initialSnapshot?.posterItems?.takeIf { it.isNotEmpty() } ?: pageData.posterItems)
    }
    // A restored non-empty list wins; custom templates loaded later rebuild this list and try to
    // keep the selected template.
    val pricetagItems = remember(pageData.pricetagItems) {
        mutableStateOf(initialSnapshot?.pricetagItems?.takeIf { it.isNotEmpty() } ?: pageData.pricetagItems)
    }
    // Introduce text mode; nextShareCarIntroduceIndex cycles it 0, 1, 3, 4, and buildIntroduceText
    // returns an empty text for 4.
    val introduceIndex = remember(pageData) {
        mutableIntStateOf(if (initialSnapshot != null) initialSnapshot.introduceIndex else 0)
    }
    // The restored text wins over the one generated from the payload, including an empty restored
    // string.
    val carText = remember(pageData.carText) { mutableStateOf(initialSnapshot?.carText ?: pageData.carText) }
    val introduceText = remember(pageData.introduceText) {
        mutableStateOf(initialSnapshot?.introduceText ?: pageData.introduceText)
    }
    val customText = remember { mutableStateOf(initialSnapshot?.customText ?: "") }
    // Chinese is the starting language unless a snapshot saved another one.
    val languageCode = remember {
        mutableStateOf(initialSnapshot?.languageCode ?: ShareLayoutLanguageCode.Zh)
    }
    // A restored value is used as saved; otherwise the route's flag is the start, and the showLang
    // effect may still turn it on.
    val showLang = remember(pageData) {
        mutableStateOf(if (initialSnapshot != null) initialSnapshot.showLang else pageData.showLang)
    }
    // Starts from the shared shop state and is replaced by loadCurrentShopLiving on entry and
    // after each child return; a null result makes withCurrentShop keep the route shop unchanged.
    val currentShop = remember { mutableStateOf(minishopSharedState.shop) }
    // QR data for normal (non-hall) renders; a restored value wins, and the QR effect fills it
    // from the server when invalid.
    val sourceQr = remember(pageData.sourceQr) { mutableStateOf(initialSnapshot?.sourceQr ?: pageData.sourceQr) }
    // QR data for hall (pricetag) renders; the QR effect only fills it when it is still invalid.
    val sourceHallQr = remember(pageData.sourceHallQr) {
        mutableStateOf(initialSnapshot?.sourceHallQr ?: pageData.sourceHallQr)
    }
    // The route car at first, replaced by the merged car once the bill detail request finishes.
    val enrichedSourceCar = remember(pageData.sourceCar) { mutableStateOf(pageData.sourceCar) }
    // Raw bill detail map kept for the PDF request, which merges route values over it.
    val detailRawCarPayload = remember(pageData.sourceCar) { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    // Remarks built from the precise configuration search; an empty string lets
    // buildIntroduceRemarks use the car's config list instead.
    val introduceRemarks = remember(pageData.sourceCar) { mutableStateOf("") }
    // Once true, the text effect stops regenerating carText until the language changes.
    val carTextEdited = remember(pageData) {
        mutableStateOf(if (initialSnapshot != null) initialSnapshot.carTextEdited else false)
    }
    val introduceTextEdited = remember(pageData) {
        mutableStateOf(if (initialSnapshot != null) initialSnapshot.introduceTextEdited else false)
    }
    // Lets the text effect tell a real language switch apart from other key changes.
    val lastAutoLanguageCode = remember(pageData) {
        mutableStateOf(initialSnapshot?.lastAutoLanguageCode ?: languageCode.value)
    }
    // Handed to the pager page as customTextEditing, where it shows or hides the pricetag custom
    // text input.
    val showPagerOverlay = remember { mutableStateOf(false) }
    // Busy flag for video generation in downloadSelectedVideo; a second tap while it is true does
    // nothing.
    val videoGenerating = remember { mutableStateOf(false) }
    val videoAudioUrl = remember {
        mutableStateOf(initialSnapshot?.videoAudioUrl ?: "https://download.media-cdn.example/poster/video/mic/bgm-10.mp3")
    }
    // A restored non-empty list wins over the default points.
    val videoAudioPoints = remember {
        mutableStateOf(initialSnapshot?.videoAudioPoints?.takeIf { it.isNotEmpty() } ?: DEFAULT_VIDEO_AUDIO_POINTS)
    }
    // English car system name; an empty value lets the English effect request it.
    val carSystemEn = remember(pageData) {
        mutableStateOf(initialSnapshot?.carSystemEn ?: pageData.sourceCar.carSystemEn)
    }
    // Fuzzy price type for the video and link tabs; the pricetag tab also writes its latest type
    // here, and non-poster shares send this value.
    val fuzzyPriceIndex = remember(pageData) {
        mutableIntStateOf(if (initialSnapshot != null) initialSnapshot.fuzzyPriceIndex else 0)
    }
    // QR fetched for the video's current fuzzy price; used only while fuzzyPriceIndex is not 0.
    val videoFuzzyQr = remember(pageData) { mutableStateOf<ShareCarSourceQr?>(null) }
    // Busy flag shared by poster and pricetag downloads and by printing, so only one of them runs
    // at a time.
    val videoActionBusy = remember { mutableStateOf(false) }
    // Last link or PDF share data fetched; reused while tab, car text and language still match.
    val resolvedShareData = remember(pageData) { mutableStateOf(ShareCarResolvedShareData()) }
    // Tab index the cached share data was fetched for; -1 never matches a tab, so the first share
    // always fetches, and the link fuzzy price button resets it to -1.
    val sharingItemIndex = remember(pageData) { mutableIntStateOf(-1) }
    // Car text the cached share data was fetched for; the link fuzzy price button clears it to
    // force a new fetch.
    val sharingMessage = remember(pageData) { mutableStateOf("") }
    // Language the cached share data was fetched for, compared by shopShareCarPageEnsureShareData.
    val sharingFilePath = remember(pageData) { mutableStateOf(ShareLayoutLanguageCode.Zh) }

    val promptBlockOwner = rememberPromptBlockOwner("shop-share-car")
    PromptBlockEffect(promptBlockOwner, true, "分享车辆页面")

    val pageBackground = colorResource(R.color.color_FFFFFF)
    val tabInactiveColor = colorResource(R.color.color_606060)
    val tabActiveColor = colorResource(R.color.color_000000)
    // Bottom system bar inset in dp, used both for the action layout and for its total height
    // below.
    val navigationBarBottom = with(density) { WindowInsets.navigationBars.getBottom(this).toDp() }

    // Falls back to the first tab when the stored index is outside the list.
    val currentTab = pageData.tabs.getOrElse(currentTabIndex.intValue) { pageData.tabs.first() }
    // Car shown on the page: in English, the fetched or stored English name replaces carSystem, so
    // render data and texts follow the language.
    val displaySourceCar = remember(enrichedSourceCar.value, languageCode.value, carSystemEn.value) {
        enrichedSourceCar.value.withLanguageCarSystem(languageCode.value, carSystemEn.value)
    }
    // Route shop merged with the live shop; live non-blank fields win.
    val displaySourceShop = remember(pageData.sourceShop, currentShop.value) {
        pageData.sourceShop.withCurrentShop(currentShop.value)
    }
    // The language row may show when the route asked for it, the showLang effect enabled it, or
    // the live shop allows switching.
    val canSwitchLanguage = showLang.value || pageData.showLang || currentShop.value?.switchLang == true
    // Only private cars (a blank type counts as one) of a shop with switchLang get the extra
    // language bar height.
    val showLanguageBar = canSwitchLanguage &&
        displaySourceCar.carType.ifBlank { "私家车" } == "私家车" &&
        currentShop.value?.switchLang == true
    // Height of the bottom action layout; the content column uses it as bottom padding so the
    // pager is not covered.
    val shareLayoutHeight = Dp(getShareLayoutTotalHeight(navigationBarBottom.value, showLanguageBar = showLanguageBar))

    // Default config choices: trimmed, non-blank, distinct names, at most 12, each toggled on; ["
    // ABS", "ABS", "", "GPS"] becomes ABS and GPS.
    val defaultConfigSelections = remember(displaySourceCar.configList) {
        displaySourceCar.configList
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .take(12)
            .map { ShareCarConfigSelection(it, true) }
    }
    // Poster image choices; an empty restored list falls back to all page images marked selected.
    val posterImageSelections = remember(pageData.imageUrls) {
        mutableStateOf(
            initialSnapshot?.posterImageSelections?.takeIf { it.isNotEmpty() }
                ?: pageData.imageUrls.toShareCarImageSelections()
        )
    }
    // Keyed on the defaults, so a changed config list resets the poster choices unless a snapshot
    // supplied non-empty ones.
    val posterConfigSelections = remember(defaultConfigSelections) {
        mutableStateOf(initialSnapshot?.posterConfigSelections?.takeIf { it.isNotEmpty() } ?: defaultConfigSelections)
    }
    // Retail price: oldPrice, then externalBiddingPrice, then hallPrice, the first non-blank after
    // trimming; "", "12.5", "13" gives "12.5".
    val retailPriceText = remember(displaySourceCar) {
        displaySourceCar.oldPrice.trim()
            .ifBlank { asString(displaySourceCar.externalBiddingPrice).trim() }
            .ifBlank { asString(displaySourceCar.hallPrice).trim() }
    }
    // Hall price: oldHallPrice, then hallPrice, then externalBiddingPrice, the first non-blank
    // after trimming.
    val hallPriceText = remember(displaySourceCar) {
        displaySourceCar.oldHallPrice.trim()
            .ifBlank { asString(displaySourceCar.hallPrice).trim() }
            .ifBlank { asString(displaySourceCar.externalBiddingPrice).trim() }
    }
    // Poster render data with fuzzy type 0, so the price is unchanged; with the hall flag false,
    // renderDataFor uses sourceQr.
    val posterRenderData = remember(
        pageData, displaySourceCar, displaySourceShop, sourceQr.value, retailPriceText, hallPriceText,
        posterImageSelections.value, posterConfigSelections.value
    ) {
        renderDataFor(
            defaultConfigSelections, pageData, displaySourceShop, sourceHallQr, sourceQr,
            posterRenderCar(retailPriceText, displaySourceCar, hallPriceText, 0), false,
            posterImageSelections.value, posterConfigSelections.value
        )
    }
    // Default pricetag render data: hall price as the face value and the hall QR; used as the
    // fallback when a per-item entry is missing.
    val pricetagRenderData = remember(
        pageData, displaySourceCar, displaySourceShop, sourceHallQr.value, retailPriceText, hallPriceText
    ) {
        renderDataFor(
            defaultConfigSelections, pageData, displaySourceShop, sourceHallQr, sourceQr,
            pricetagRenderCar(hallPriceText, displaySourceCar, retailPriceText, 0), true
        )
    }
    // Video render data: the price follows fuzzyPriceIndex, and the fuzzy QR replaces the normal
    // one only for a non-zero type.
    val videoRenderData = remember(
        pageData, displaySourceCar, displaySourceShop, sourceQr.value, videoFuzzyQr.value, fuzzyPriceIndex.intValue,
        retailPriceText, hallPriceText, videoImageSelections.value
    ) {
        val car = videoRenderCar(retailPriceText, displaySourceCar, hallPriceText, fuzzyPriceIndex.intValue)
        // The fuzzy-price QR only applies when a fuzzy price is selected.
        val qr = videoFuzzyQr.value?.takeIf { fuzzyPriceIndex.intValue != 0 } ?: sourceQr.value
        renderDataFor(
            defaultConfigSelections, pageData, displaySourceShop, sourceHallQr, sourceQr,
            car, false, videoImageSelections.value, shopQr = qr
        )
    }
    // One render data per pricetag item, in list order, so each tile shows its own fuzzy price,
    // images, configs and, for a non-zero type, its stored fuzzy QR.
    val pricetagRenderDataList = remember(
        pageData, displaySourceCar, displaySourceShop, sourceHallQr.value, pricetagItems.value,
        retailPriceText, hallPriceText
    ) {
        pricetagItems.value.map { item ->
            val car = pricetagRenderCar(hallPriceText, displaySourceCar, retailPriceText, item.fuzzyIndex)
            val fuzzyQr = asShareCarSourceQrFromJson(item.fuzzyQr)
            renderDataFor(
                defaultConfigSelections, pageData, displaySourceShop, sourceHallQr, sourceQr,
                car, true, item.imageSelections, item.configSelections,
                if (item.fuzzyIndex != 0) fuzzyQr else null
            )
        }
    }
    // Page data with the live item lists, so preview payloads carry the current fuzzy and image
    // changes.
    val previewPageData = remember(pageData, posterItems.value, pricetagItems.value, videoItems.value) {
        pageData.copy(
            posterItems = posterItems.value,
            pricetagItems = pricetagItems.value,
            videoItems = videoItems.value
        )
    }
    // Looked up by id; null when no item has the selected id.
    val selectedPosterItem = remember(posterItems.value, selectedPosterIndex.intValue) {
        posterItems.value.firstOrNull { it.id == selectedPosterIndex.intValue }
    }
    // Looked up by position; null when the index is outside the list.
    val selectedPricetagItem = remember(pricetagItems.value, selectedPricetagIndex.intValue) {
        pricetagItems.value.getOrNull(selectedPricetagIndex.intValue)
    }

    // Loads the store's custom pricetag templates only when the route supplied none, then rebuilds
    // the pricetag list with them.
    LaunchedEffect(pageData.customPricetagTemplates, pageData.sourceCar.storeId, pageData.sourceShop.storeId) {
        if (pageData.customPricetagTemplates.isNotEmpty()) return@LaunchedEffect
        // The car's store id wins when positive, otherwise the shop's.
        val storeId = pageData.sourceCar.storeId.takeIf { it > 0L } ?: pageData.sourceShop.storeId
        val templates = requestPricetagCustomTemplates(storeId)
        // No templates leaves the existing pricetag list untouched.
        if (templates.isEmpty()) return@LaunchedEffect
        // Remembered before the rebuild so the selection can follow the same template afterwards.
        val previous = pricetagItems.value.getOrNull(selectedPricetagIndex.intValue)
        val items = shareCarService.buildPricetagItems(
            BuildPricetagItemsParams(
                pricetagRenderData.imgList,
                pageData.imageUrls.firstOrNull() ?: "",
                pricetagItems.value,
                212,
                templates
            )
        )
        // The rebuild receives the current items, so their state is passed back in along with the
        // new templates.
        pricetagItems.value = items
        // Keep the previously selected template selected after the list is rebuilt.
        selectedPricetagIndex.intValue = if (previous != null) {
            // Matches the previous item by templateType and templateIndex; with no match the old
            // position is clamped to the new list.
            items.indexOfFirst {
                it.templateType == previous.templateType && it.templateIndex == previous.templateIndex
            }.takeIf { it >= 0 } ?: selectedPricetagIndex.intValue.coerceInList(items)
        } else {
            selectedPricetagIndex.intValue.coerceInList(items)
        }
    }

    // Fetches the English car system only while English is selected and no English name is known.
    LaunchedEffect(languageCode.value, enrichedSourceCar.value.carId) {
        if (languageCode.value != ShareLayoutLanguageCode.En) return@LaunchedEffect
        if (carSystemEn.value.trim().isNotEmpty()) return@LaunchedEffect
        val system = requestEnglishCarSystem(enrichedSourceCar.value.carId)
        // A blank answer leaves the current value, so a later key change can retry.
        if (system.isNotBlank()) {
            carSystemEn.value = system
        }
    }

    // Runs once on entry: hides any keyboard carried over from the previous page, then loads the
    // live shop.
    LaunchedEffect(Unit) {
        // Dismiss twice: the keyboard from the previous page can reappear right after entry.
        dismissEntryKeyboard(focusManager, softwareKeyboardController, hostActivity, pageFocusRequester)
        delay(80L)
        dismissEntryKeyboard(focusManager, softwareKeyboardController, hostActivity, pageFocusRequester)
        // loadCurrentShopLiving returns null on any failure, which makes displaySourceShop fall
        // back to the route shop.
        currentShop.value = loadCurrentShopLiving(pageData)
    }

    // Re-runs when any identifying field of the route car changes, fetching bill details to fill
    // missing introduce fields.
    LaunchedEffect(
        pageData.sourceCar.sbId,
        pageData.sourceCar.storeId,
        pageData.sourceCar.saleStatus,
        pageData.sourceCar.carId,
        pageData.sourceCar.carType,
        pageData.sourceCar.firstLicenceDate
    ) {
        // Starts from a copy so the merged result never changes pageData's car.
        val baseCar = pageData.sourceCar.copy()
        val result = requestShareCarBillDetails(pageData.sourceCar, pageData.sourceShop)
        // The raw map is kept even when empty, so the PDF path knows whether to request details
        // again.
        detailRawCarPayload.value = result?.rawPayload ?: emptyMap()
        // Route values win for most text fields; detail values fill blanks, and prices come from
        // the detail when it has a non-zero value.
        val car = result?.sourceCar?.let { baseCar.mergeShareCarIntroduceDetail(it) } ?: baseCar
        // If the current default text lacks required labels for the merged car, the edited flag is
        // dropped so the text effect rebuilds it.
        if (isMissingDefaultIntroduceFields(introduceText.value, introduceIndex.intValue, car)) {
            introduceTextEdited.value = false
        }
        shareCarService.initCarExtraPriceData(car)
        // Setting this changes displaySourceCar, which re-runs the text, image and remark effects.
        enrichedSourceCar.value = car
    }

    // Only fills empty selections; choices the user already made or restored are kept.
    LaunchedEffect(enrichedSourceCar.value.carImg) {
        val selections = enrichedSourceCar.value.extractImageUrls().toShareCarImageSelections()
        if (selections.isNotEmpty()) {
            if (posterImageSelections.value.isEmpty()) {
                posterImageSelections.value = selections
            }
            if (videoImageSelections.value.isEmpty()) {
                videoImageSelections.value = selections
            }
        }
    }

    // Re-runs when the info type or car id changes; the result feeds the configuration line of the
    // introduce text.
    LaunchedEffect(enrichedSourceCar.value.carInfoType, enrichedSourceCar.value.carId) {
        introduceRemarks.value = requestIntroducePreciseRemarks(enrichedSourceCar.value)
    }

    // Once backgrounds have loaded, the selected video index is clamped to the current list; with
    // four items a saved 6 becomes 3.
    LaunchedEffect(videoCustomBgLoaded.value, videoItems.value) {
        if (videoCustomBgLoaded.value) {
            selectedVideoIndex.intValue = selectedVideoIndex.intValue.coerceInList(videoItems.value)
        }
    }

    // The loaded flag is lowered during the request so the clamp above does not run against a list
    // without the backgrounds.
    LaunchedEffect(pageData.sourceCar.sbId) {
        videoCustomBgLoaded.value = false
        videoCustomBgUrls.value = requestVideoCustomBgUrls(pageData.sourceCar.sbId)
        videoCustomBgLoaded.value = true
    }

    // Rebuilds video items from the video render images and the custom background URLs, replacing
    // any restored list.
    LaunchedEffect(videoRenderData, videoCustomBgUrls.value) {
        videoItems.value = shareCarService.buildVideoItems(
            BuildVideoItemsParams(
                videoRenderData.imgList,
                pageData.imageUrls.firstOrNull() ?: "",
                212,
                videoCustomBgUrls.value
            )
        )
    }

    // Requests QR data only when either stored QR is invalid, and again if the language changes.
    LaunchedEffect(pageData.sourceCar.sbId, pageData.sourceShop.storeId, languageCode.value) {
        if (sourceQr.value.hasValidQrData() && sourceHallQr.value.hasValidQrData()) return@LaunchedEffect
        val qr = requestShareCarQrData(pageData.sourceCar, pageData.sourceShop, languageCode.value)
        if (qr.hasValidQrData()) {
            sourceQr.value = qr
            // The hall QR only takes the new code when it has none of its own, so a route-supplied
            // hall QR is kept.
            if (!sourceHallQr.value.hasValidQrData()) {
                sourceHallQr.value = qr
            }
        }
    }

    // Turns the language option on from the route flag, the live shop, or the server, in that
    // order; it never turns it off.
    LaunchedEffect(pageData.showLang, pageData.sourceShop.storeId, currentShop.value?.switchLang) {
        if (pageData.showLang) {
            showLang.value = true
            return@LaunchedEffect
        }
        val shop = currentShop.value
        if (shop != null && shop.switchLang) {
            showLang.value = true
            return@LaunchedEffect
        }
        // Asked only when neither the route nor the live shop enabled switching.
        if (requestShowLangWhenMissing(pageData.sourceShop.storeId)) {
            showLang.value = true
        }
    }

    // Copies a swipe into currentTabIndex; the check avoids a write when a tab click already set
    // it.
    LaunchedEffect(pagerState.currentPage) {
        if (currentTabIndex.intValue != pagerState.currentPage) {
            currentTabIndex.intValue = pagerState.currentPage
        }
    }

    // If the tab list shrinks below the current page, the pager jumps to the last remaining tab.
    LaunchedEffect(pageData.tabs.size) {
        val lastIndex = pageData.tabs.lastIndex
        if (lastIndex >= 0 && pagerState.currentPage > lastIndex) {
            pagerState.scrollToPage(lastIndex)
        }
    }

    // Regenerates the car and introduce texts when their inputs change, unless the user edited
    // them; a language switch overrides edits.
    LaunchedEffect(
        languageCode.value,
        displaySourceCar,
        sourceQr.value,
        displaySourceShop,
        introduceIndex.intValue,
        introduceRemarks.value
    ) {
        // Compared with the last language this effect handled, so other key changes do not count
        // as a switch.
        val languageChanged = languageCode.value != lastAutoLanguageCode.value
        if (languageChanged) {
            carTextEdited.value = false
            introduceTextEdited.value = false
            lastAutoLanguageCode.value = languageCode.value
            // A language switch also resets the introduce mode to 0, the full text.
            introduceIndex.intValue = 0
        }
        // Edited car text survives input changes; a language switch rebuilds it.
        if (languageChanged || !carTextEdited.value) {
            carText.value = buildCarText(displaySourceCar, languageCode.value)
        }
        // Edited introduce text is also rebuilt when it is missing labels the default mode
        // requires, so required fields reappear after the car changes.
        if (languageChanged || !introduceTextEdited.value ||
            isMissingDefaultIntroduceFields(introduceText.value, introduceIndex.intValue, displaySourceCar)
        ) {
            introduceText.value = buildIntroduceText(
                displaySourceCar,
                introduceIndex.intValue,
                displaySourceShop,
                sourceQr.value,
                pageData.isStock,
                introduceRemarks.value
            )
        }
    }

    // Runs once per composition: applies any results left by child pages, clears the snapshot
    // cache and resets the navigation flag.
    LaunchedEffect(Unit) {
        consumeModifyResults(
            storage, posterImageSelections, pricetagItems, selectedPricetagIndex, videoImageSelections,
            videoAudioUrl, videoAudioPoints, defaultConfigSelections, posterConfigSelections, pageData, scope,
            currentTabIndex, pagerState, selectedVideoIndex, videoItems, videoCustomBgUrls
        )
        ShareCarPageStateCache.clear()
        navigatingToChild.value = false
        // A restored page finishes its return with the settling delay; a fresh page is ready at
        // once.
        if (initialSnapshot != null) {
            finishChildReturn(scope, pageReturnReady, navigatingToChild, onBack, pendingLeaveAfterRestore)
        } else {
            pageReturnReady.value = true
        }
    }

    // Registers the resume observer; the returned result removes it when the lifecycle owner
    // changes or the page leaves.
    DisposableEffect(lifecycleOwner) {
        // The helper's return value serves as this effect's onDispose result.
        observeShareCarPageLifecycle(
            lifecycleOwner, navigatingToChild, scope, storage, posterImageSelections, pricetagItems,
            selectedPricetagIndex, videoImageSelections, videoAudioUrl, videoAudioPoints, defaultConfigSelections,
            posterConfigSelections, pageData, currentTabIndex, pagerState, selectedVideoIndex, videoItems,
            videoCustomBgUrls, pageReturnReady, currentShop, onBack, pendingLeaveAfterRestore
        )
    }

    // The root is focusable and carries the focus requester, so clearing focus from text fields
    // has a place to land.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .focusRequester(pageFocusRequester)
            .focusable()
            .customKeyboardPan()
            .background(pageBackground)
    ) {
        // Bottom padding equals the action layout height, so the pager ends above the actions.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(pageBackground)
                .padding(bottom = shareLayoutHeight)
        ) {
            // Back goes through leavePage, which waits while a restored page is settling.
            NavBar(
                "分享车辆",
                navBackgroundColor = pageBackground,
                onBackClick = { leavePage(navigatingToChild, onBack, pageReturnReady, pendingLeaveAfterRestore) }
            )
            // Tab clicks update the tab index and animate the pager; swipes reach the index
            // through the pager effect.
            ShareCarTabBar(pageData.tabs, currentTabIndex.intValue, tabActiveColor, tabInactiveColor) { index ->
                onTabClick(pageData, scope, currentTabIndex, pagerState, index)
            }
            Box(modifier = Modifier.weight(1f)) {
                // Keeps every tab's page composed beyond the viewport, so switching tabs keeps
                // scroll position and inputs.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxSize(),
                    beyondViewportPageCount = pageData.tabs.size
                ) { page ->
                    ShopShareCarPage_pagerPage(
                        pageData, carTextEdited, carText, introduceTextEdited, introduceText, retailPriceText,
                        fuzzyPriceIndex, sharingItemIndex, sharingMessage, scope, currentTabIndex, selectedPosterIndex,
                        selectedPricetagIndex, selectedVideoIndex, introduceIndex, showLang, sourceQr, sourceHallQr,
                        lastAutoLanguageCode, carSystemEn, posterItems, pricetagItems, videoItems, posterImageSelections,
                        posterConfigSelections, videoImageSelections, videoCustomBgUrls, onNavigate, displaySourceCar,
                        introduceRemarks, selectedPosterItem, posterRenderData, defaultConfigSelections,
                        displaySourceShop, hallPriceText, previewPageData, canSwitchLanguage, storage,
                        pricetagRenderData, pricetagRenderDataList, selectedPricetagItem, videoRenderData,
                        videoFuzzyQr, navigatingToChild, customText, languageCode, videoAudioUrl, videoAudioPoints,
                        pageReturnReady, pendingLeaveAfterRestore, showPagerOverlay, page
                    )
                }
            }
        }

        // The action lambdas are passed positionally in the order wechat, mini program, moments,
        // WeCom, copy link, download, print, Douyin, Kuaishou, design; the last one is empty.
        val actionItems = shareCarActionItems(
            currentTab.key,
            languageCode.value,
            displaySourceShop,
            {
                // WeChat session share: the final false selects the session scene rather than
                // moments.
                shopShareCarPageShareWechat(
                    scope, currentTab, focusManager, softwareKeyboardController, hostActivity, pageFocusRequester,
                    pageData, displaySourceCar, sharingItemIndex, currentTabIndex, sharingMessage, carText,
                    sharingFilePath, languageCode, resolvedShareData, detailRawCarPayload, enrichedSourceCar,
                    carSystemEn, posterItems, selectedPosterIndex, fuzzyPriceIndex, introduceText, context,
                    selectedPricetagItem, defaultConfigSelections, retailPriceText, hallPriceText,
                    posterImageSelections, posterConfigSelections, displaySourceShop, sourceHallQr, sourceQr,
                    selectedPricetagIndex, false
                )
            },
            {
                // Mini program card share; it falls back to the WeChat share when no card data is
                // returned.
                shareMiniProgram(
                    scope, focusManager, softwareKeyboardController, hostActivity, pageFocusRequester, pageData,
                    displaySourceCar, currentTab, sharingItemIndex, currentTabIndex, sharingMessage, carText,
                    sharingFilePath, languageCode, resolvedShareData, detailRawCarPayload, enrichedSourceCar,
                    carSystemEn, posterItems, selectedPosterIndex, fuzzyPriceIndex, introduceText, context,
                    selectedPricetagItem, defaultConfigSelections, retailPriceText, hallPriceText,
                    posterImageSelections, posterConfigSelections, displaySourceShop, sourceHallQr, sourceQr,
                    selectedPricetagIndex
                )
            },
            {
                // Same flow as the session share with true, which selects the moments scene.
                shopShareCarPageShareWechat(
                    scope, currentTab, focusManager, softwareKeyboardController, hostActivity, pageFocusRequester,
                    pageData, displaySourceCar, sharingItemIndex, currentTabIndex, sharingMessage, carText,
                    sharingFilePath, languageCode, resolvedShareData, detailRawCarPayload, enrichedSourceCar,
                    carSystemEn, posterItems, selectedPosterIndex, fuzzyPriceIndex, introduceText, context,
                    selectedPricetagItem, defaultConfigSelections, retailPriceText, hallPriceText,
                    posterImageSelections, posterConfigSelections, displaySourceShop, sourceHallQr, sourceQr,
                    selectedPricetagIndex, true
                )
            },
            {
                // WeCom share through the system share sheet.
                shareWxWork(
                    scope, currentTab, focusManager, softwareKeyboardController, hostActivity, pageFocusRequester,
                    pageData, displaySourceCar, sharingItemIndex, currentTabIndex, sharingMessage, carText,
                    sharingFilePath, languageCode, resolvedShareData, detailRawCarPayload, enrichedSourceCar,
                    carSystemEn, posterItems, selectedPosterIndex, fuzzyPriceIndex, introduceText, context,
                    selectedPricetagItem, defaultConfigSelections, retailPriceText, hallPriceText,
                    posterImageSelections, posterConfigSelections, displaySourceShop, sourceHallQr, sourceQr,
                    selectedPricetagIndex
                )
            },
            {
                // Copies the share link after fetching share data.
                ShopShareCarPage_copyShareLink(
                    scope, focusManager, softwareKeyboardController, hostActivity, pageFocusRequester, pageData,
                    displaySourceCar, currentTab, sharingItemIndex, currentTabIndex, sharingMessage, carText,
                    sharingFilePath, languageCode, resolvedShareData, detailRawCarPayload, enrichedSourceCar,
                    carSystemEn, posterItems, selectedPosterIndex, fuzzyPriceIndex
                )
            },
            {
                // Downloads the current tab's poster, pricetag or video; the retail and hall price
                // texts are passed as the two price texts.
                downloadCurrentTab(
                    currentTab, displaySourceCar, posterItems, selectedPosterIndex, retailPriceText, hallPriceText,
                    posterImageSelections, posterConfigSelections, defaultConfigSelections, pageData,
                    displaySourceShop, sourceHallQr, sourceQr, scope, videoActionBusy, context, selectedPricetagItem,
                    selectedPricetagIndex, videoRenderData, videoGenerating, videoItems, selectedVideoIndex,
                    videoAudioUrl, videoAudioPoints
                )
            },
            {
                // Prints the selected pricetag; the hall and retail price texts arrive as its
                // carTextValue and introduceTextValue arguments and become the pricetag's face and
                // original price.
                printCurrentPricetag(
                    selectedPricetagItem, displaySourceCar, pageData, defaultConfigSelections, scope, videoActionBusy,
                    hallPriceText, retailPriceText, displaySourceShop, sourceHallQr, sourceQr, navigatingToChild,
                    onNavigate, currentTabIndex, selectedPosterIndex, selectedPricetagIndex, selectedVideoIndex,
                    introduceIndex, carText, introduceText, customText, languageCode, showLang, carTextEdited,
                    introduceTextEdited, lastAutoLanguageCode, carSystemEn, fuzzyPriceIndex, posterItems,
                    pricetagItems, videoItems, posterImageSelections, posterConfigSelections, videoImageSelections,
                    videoCustomBgUrls, videoAudioUrl, videoAudioPoints, pageReturnReady, pendingLeaveAfterRestore,
                    context
                )
            },
            {
                // Douyin share; true picks Douyin and its live flag.
                shopShareCarPageShareTargetApp(
                    displaySourceShop, scope, navigatingToChild, onNavigate, currentTabIndex, selectedPosterIndex,
                    selectedPricetagIndex, selectedVideoIndex, introduceIndex, carText, introduceText, customText,
                    languageCode, showLang, sourceQr, sourceHallQr, carTextEdited, introduceTextEdited,
                    lastAutoLanguageCode, carSystemEn, fuzzyPriceIndex, posterItems, pricetagItems, videoItems,
                    posterImageSelections, posterConfigSelections, videoImageSelections, videoCustomBgUrls,
                    videoAudioUrl, videoAudioPoints, pageReturnReady, pendingLeaveAfterRestore, focusManager,
                    softwareKeyboardController, hostActivity, pageFocusRequester, pageData, displaySourceCar,
                    currentTab, sharingItemIndex, sharingMessage, sharingFilePath, resolvedShareData,
                    detailRawCarPayload, enrichedSourceCar, true
                )
            },
            {
                // Kuaishou share; false picks Kuaishou and its live flag.
                shopShareCarPageShareTargetApp(
                    displaySourceShop, scope, navigatingToChild, onNavigate, currentTabIndex, selectedPosterIndex,
                    selectedPricetagIndex, selectedVideoIndex, introduceIndex, carText, introduceText, customText,
                    languageCode, showLang, sourceQr, sourceHallQr, carTextEdited, introduceTextEdited,
                    lastAutoLanguageCode, carSystemEn, fuzzyPriceIndex, posterItems, pricetagItems, videoItems,
                    posterImageSelections, posterConfigSelections, videoImageSelections, videoCustomBgUrls,
                    videoAudioUrl, videoAudioPoints, pageReturnReady, pendingLeaveAfterRestore, focusManager,
                    softwareKeyboardController, hostActivity, pageFocusRequester, pageData, displaySourceCar,
                    currentTab, sharingItemIndex, sharingMessage, sharingFilePath, resolvedShareData,
                    detailRawCarPayload, enrichedSourceCar, false
                )
            },
            {}
        )

        // Bottom action layout aligned to the bottom; language changes write languageCode, which
        // re-runs the text, QR and English name effects.
        ShareLayout(
            actionItems,
            Modifier.align(Alignment.BottomStart),
            navigationBarBottom,
            itemSpacing = 3.dp,
            showLanguageRow = canSwitchLanguage,
            carType = displaySourceCar.carType.ifBlank { "私家车" },
            shop = currentShop.value,
            onLanguageChange = { code -> languageCode.value = code },
            onManage = {
                saveSnapshotAndNavigate(
                    navigatingToChild, onNavigate, currentTabIndex, selectedPosterIndex, selectedPricetagIndex,
                    selectedVideoIndex, introduceIndex, carText, introduceText, customText, languageCode, showLang,
                    sourceQr, sourceHallQr, carTextEdited, introduceTextEdited, lastAutoLanguageCode, carSystemEn,
                    fuzzyPriceIndex, posterItems, pricetagItems, videoItems, posterImageSelections,
                    posterConfigSelections, videoImageSelections, videoCustomBgUrls, videoAudioUrl, videoAudioPoints,
                    pageReturnReady, pendingLeaveAfterRestore, MANAGER_ROUTE, emptyMap()
                )
            }
        )
    }
}

fun noop() = Unit

/**
 * Dismisses the keyboard four ways: clears focus by force, moves focus to the root requester,
 * hides through the keyboard controller, and hides the IME through the window insets controller.
 */
private fun dismissEntryKeyboard(
    focusManager: FocusManager,
    softwareKeyboardController: SoftwareKeyboardController?,
    activity: Activity?,
    fallbackFocusRequester: FocusRequester,
) {
    focusManager.clearFocus(force = true)
    // requestFocus throws when the requester is not attached to a node yet, which can happen on
    // the first frame, so failures are ignored.
    runCatching { fallbackFocusRequester.requestFocus() }
    softwareKeyboardController?.hide()
    // With no host activity this step is skipped; the other steps still run.
    activity?.window?.let { window ->
        WindowCompat.getInsetsController(window, window.decorView).hide(WindowInsetsCompat.Type.ime())
    }
}

fun ignoreMapChange(text: String, value: Map<String, Any>) = Unit

fun tabCount(data: ShareCarPageData): Int = data.tabs.size

private fun showUnsupported(label: String) {
    Uni.showToast("${label}功能正在适配中")
}

/**
 * Poster render car: the first text becomes the fuzzed externalBiddingPrice and the unfuzzed
 * oldPrice, the second becomes oldHallPrice, and type 4 sets showDownPayment. "12.58" with type 1
 * gives an externalBiddingPrice of "12.xx".
 */
private fun posterRenderCar(
    price: String,
    car: ShareCarSourceCar,
    designName: String,
    renderType: Int,
): ShareCarSourceCar {
    return car.copy(
        externalBiddingPrice = price.fuzzyShareCarPrice(renderType),
        oldPrice = price,
        oldHallPrice = designName,
        showDownPayment = renderType == 4
    )
}

/**
 * Pricetag render car: the first text is the face value, fuzzed into hallPrice and kept whole in
 * oldHallPrice; the second text becomes oldPrice; type 4 sets showDownPayment.
 */
private fun pricetagRenderCar(
    face: String,
    car: ShareCarSourceCar,
    designName: String,
    renderType: Int,
): ShareCarSourceCar {
    return car.copy(
        hallPrice = face.fuzzyShareCarPrice(renderType),
        oldPrice = designName,
        oldHallPrice = face,
        showDownPayment = renderType == 4
    )
}

/**
 * Same mapping as posterRenderCar, used for the video tab with the video's fuzzy type.
 */
private fun videoRenderCar(
    text: String,
    car: ShareCarSourceCar,
    designName: String,
    renderType: Int,
): ShareCarSourceCar {
    return car.copy(
        externalBiddingPrice = text.fuzzyShareCarPrice(renderType),
        oldPrice = text,
        oldHallPrice = designName,
        showDownPayment = renderType == 4
    )
}

/**
 * Builds render data for one car: an explicit QR wins, otherwise the flag picks between the two
 * stored QR states, and explicit config choices replace the defaults.
 */
private fun renderDataFor(
    selectedConfigs: List<ShareCarConfigSelection>,
    data: ShareCarPageData,
    shop: ShareCarSourceShop,
    livingQr: MutableState<ShareCarSourceQr>,
    shopQrState: MutableState<ShareCarSourceQr>,
    car: ShareCarSourceCar,
    originalPrice: Boolean,
    selectedCoverUrls: List<ShareCarImageSelection>? = null,
    selectedShareConfigs: List<ShareCarConfigSelection>? = null,
    shopQr: ShareCarSourceQr? = null,
): ShareCarMappedData {
    return buildShareCarRenderData(
        sourceCar = car,
        imageUrls = data.imageUrls,
        sourceShop = shop,
        // An explicit QR wins; otherwise the flag picks which stored QR is used.
        sourceQr = shopQr ?: if (originalPrice) livingQr.value else shopQrState.value,
        hall = originalPrice,
        imageSelections = selectedCoverUrls,
        configSelections = selectedShareConfigs ?: selectedConfigs,
    )
}

// Falls back to the current shop when the store lookup finds nothing; yields null on any failure.
suspend fun loadCurrentShopLiving(data: ShareCarPageData): Shop? {
    return withContext(Dispatchers.IO) {
        runCatching {
            val storeId = data.sourceShop.storeId
            // A positive store id loads that shop, falling back to the current shop when the
            // lookup yields nothing.
            val current = if (storeId > 0) {
                getShopService().getShop(storeId) ?: getShopService().getCurrentShop()
            } else {
                getShopService().getCurrentShop()
            }
            // The refreshed live shop is used when available, otherwise the shop as loaded.
            getShopService().refreshCurrentShopLiving(current) ?: current
        }.getOrNull()
    }
}

/**
 * Copies every page state value into one snapshot for the cache, so a return from a child page
 * restores the page exactly.
 */
private fun savePageSnapshot(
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
    sourceQr: MutableState<ShareCarSourceQr>,
    sourceHallQr: MutableState<ShareCarSourceQr>,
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
    videoAudioPoints: MutableState<List<Int>>
) {
    ShareCarPageStateCache.save(
        ShareCarPageSnapshot(
            currentTabIndex = currentTabIndex.value,
            selectedPosterIndex = selectedPosterIndex.value,
            selectedPricetagIndex = selectedPricetagIndex.value,
            selectedVideoIndex = selectedVideoIndex.value,
            introduceIndex = introduceIndex.value,
            carText = carText.value,
            introduceText = introduceText.value,
            customText = customText.value,
            languageCode = languageCode.value,
            showLang = showLang.value,
            sourceQr = sourceQr.value,
            sourceHallQr = sourceHallQr.value,
            carTextEdited = carTextEdited.value,
            introduceTextEdited = introduceTextEdited.value,
            lastAutoLanguageCode = lastAutoLanguageCode.value,
            carSystemEn = carSystemEn.value,
            fuzzyPriceIndex = fuzzyPriceIndex.value,
            posterItems = posterItems.value,
            pricetagItems = pricetagItems.value,
            videoItems = videoItems.value,
            posterImageSelections = posterImageSelections.value,
            posterConfigSelections = posterConfigSelections.value,
            videoImageSelections = videoImageSelections.value,
            videoCustomBgUrls = videoCustomBgUrls.value,
            videoAudioUrl = videoAudioUrl.value,
            videoAudioPoints = videoAudioPoints.value,
        ),
    )
}

/**
 * The single way to open a child page: saves a snapshot, marks the navigation so the resume
 * observer applies child results, then calls onNavigate with the route and arguments.
 */
private fun saveSnapshotAndNavigate(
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
    sourceQr: MutableState<ShareCarSourceQr>,
    sourceHallQr: MutableState<ShareCarSourceQr>,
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
    route: String,
    args: Map<String, Any?>,
) {
    savePageSnapshot(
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
        sourceQr = sourceQr,
        sourceHallQr = sourceHallQr,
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
        videoAudioPoints = videoAudioPoints,
        videoAudioUrl = videoAudioUrl,
    )
    // Must be set before navigating; the observer ignores ON_RESUME while it is false.
    navigatingToChild.value = true
    // The page counts as unsettled until the return is finished, so a back press in between is
    // deferred.
    pageReturnReady.value = false
    // Any deferred leave from an earlier return is dropped before the new navigation.
    pendingLeaveAfterRestore.value = false
    onNavigate(route, args)
}

/**
 * Finishes a return from a child page: after 300 ms marks the page ready and performs a leave
 * requested meanwhile.
 */
private fun finishChildReturn(
    scope: CoroutineScope,
    isPageReturnReady: MutableState<Boolean>,
    navigatingToChild: MutableState<Boolean>,
    onBack: () -> Unit,
    pendingLeaveAfterRestore: MutableState<Boolean>,
) {
    // Already ready means nothing to finish; this also stops a second call from starting another
    // delay.
    if (isPageReturnReady.value) {
        return
    }
    // Give the restored page a moment before honouring a leave that was requested meanwhile.
    scope.launch {
        delay(300L)
        // Checked again after the delay because another call may have finished the return
        // meanwhile.
        if (isPageReturnReady.value) {
            return@launch
        }
        isPageReturnReady.value = true
        val shouldLeaveAfterRestore = pendingLeaveAfterRestore.value
        if (shouldLeaveAfterRestore) {
            pendingLeaveAfterRestore.value = false
            ShareCarPageStateCache.clear()
            navigatingToChild.value = false
            onBack()
        }
    }
}

/**
 * Leaves the page, or, while a restored page is settling, records the request so finishChildReturn
 * performs it.
 */
private fun leavePage(
    navigatingToChild: MutableState<Boolean>,
    onBack: () -> Unit,
    isPageReturnReady: MutableState<Boolean>,
    pendingLeaveAfterRestore: MutableState<Boolean>,
) {
    // Leaving is deferred until the page has finished restoring.
    if (!isPageReturnReady.value) {
        pendingLeaveAfterRestore.value = true
        return
    }
    // The cache is cleared so the next visit starts fresh instead of restoring this page's
    // snapshot.
    ShareCarPageStateCache.clear()
    navigatingToChild.value = false
    onBack()
}

/**
 * Copies the trimmed text to the clipboard without the clipboard's own toast; returns false when
 * there is nothing to copy, and shows toasts only when asked.
 */
private fun copyIntro(videoShareText: MutableState<String>, showToast: Boolean = true): Boolean {
    val intro = videoShareText.value.trim()
    if (intro.isEmpty()) {
        if (showToast) Uni.showToast("暂无可复制文案")
        return false
    }

    Uni.setClipboardData(intro, showToast = false)
    if (showToast) {
        Uni.showSuccessToast("车辆介绍已复制")
    }
    return true
}

/**
 * Dismisses the keyboard and waits 80 ms, so a text field still being edited can write its value
 * into state before the share reads it.
 */
private suspend fun flushInputBeforeShare(
    focusManager: FocusManager,
    softwareKeyboardController: SoftwareKeyboardController?,
    activity: Activity?,
    rootFocusRequester: FocusRequester,
) {
    dismissEntryKeyboard(
        focusManager = focusManager,
        softwareKeyboardController = softwareKeyboardController,
        activity = activity,
        fallbackFocusRequester = rootFocusRequester,
    )
    delay(80)
}

/**
 * Moves to the next introduce mode and rebuilds the text for it; the flag parameter is cleared so
 * the text effect may rebuild it again later.
 */
private fun switchIntroduceText(
    car: ShareCarSourceCar,
    appData: ShareCarPageData,
    videoIndex: MutableIntState,
    hasUserSelectedLayoutLanguage: MutableState<Boolean>,
    selectedVideoQr: MutableState<ShareCarSourceQr>,
    videoRemarks: MutableState<String>,
    videoShareText: MutableState<String>,
) {
    val nextIndex = videoIndex.value.nextShareCarIntroduceIndex()
    videoIndex.value = nextIndex
    hasUserSelectedLayoutLanguage.value = false
    // Uses the route shop from appData and the given QR state; mode 4 yields an empty text.
    videoShareText.value = buildIntroduceText(
        car,
        nextIndex,
        appData.sourceShop,
        selectedVideoQr.value,
        appData.isStock,
        videoRemarks.value,
    )
}

/**
 * Toast for the chosen fuzzy price: "-1" means the price is hidden, type 0 means unchanged,
 * otherwise the fuzzed price plus the ten-thousand unit, e.g. "12.58" with type 2 shows "1x.58万".
 */
private fun showFuzzyPriceToast(price: String, index: Int) {
    val fuzzyPrice = price.fuzzyShareCarPrice(index)
    if (fuzzyPrice == "-1") {
        Uni.showToast("模糊标价：面议")
        return
    }
    if (index == 0) {
        Uni.showToast("模糊标价：不处理")
        return
    }
    Uni.showToast("模糊标价：${fuzzyPrice}万")
}

/**
 * Replaces only the item at the selected position; an out-of-range index leaves the list
 * untouched.
 */
private fun updateSelectedPricetagItem(
    previewItems: MutableState<List<ShareCarPricetagPreviewItem>>,
    selectedPricetagIndex: MutableIntState,
    transform: (ShareCarPricetagPreviewItem) -> ShareCarPricetagPreviewItem,
) {
    if (selectedPricetagIndex.value !in previewItems.value.indices) return
    previewItems.value = previewItems.value.mapIndexed { itemIndex, pricetagItem ->
        if (itemIndex == selectedPricetagIndex.value) transform(pricetagItem) else pricetagItem
    }
}

/**
 * Applies the config editor's answer: an empty answer keeps editingConfigs, the pricetag mode
 * writes the configs into every pricetag item, and any other mode replaces the poster choices.
 */
private fun applyModifyConfigResult(
    editingConfigs: List<ShareCarConfigSelection>,
    pricetagPreviewItems: MutableState<List<ShareCarPricetagPreviewItem>>,
    selectedPosterConfigs: MutableState<List<ShareCarConfigSelection>>,
    target: String,
    result: Any?,
) {
    val configs = result.asShareCarConfigSelections().ifEmpty { editingConfigs }
    if (target == "pricetag") {
        pricetagPreviewItems.value = pricetagPreviewItems.value.map { item ->
            item.copy(configSelections = configs)
        }
    } else {
        selectedPosterConfigs.value = configs
    }
}

// Fuzzy-price update routines for the poster and pricetag lists: they request a new QR payload
// in a coroutine and then refresh the selected item and show a toast.
private fun updatePosterFuzzyPrice(
    sourcePrice: String,
    scope: CoroutineScope,
    posterListState: MutableState<List<ShareCarPosterPreviewItem>>,
    selectedPosterIdState: MutableIntState,
    car: ShareCarSourceCar,
    pageData: ShareCarPageData,
    selectedShareLanguageState: MutableState<ShareLayoutLanguageCode>,
    forceShowFuzzy: Boolean
) {
    val priceValue = sourcePrice.trim()
    // A blank or "0" price cannot be fuzzed, so the user is told and nothing is requested.
    if (priceValue.isBlank() || priceValue == "0") {
        Uni.showToast("此车暂未标价")
        return
    }
    // The poster is located by id because selectedPosterIdState holds an id, not a position.
    val index = posterListState.value.indexOfFirst { it.id == selectedPosterIdState.intValue }
    if (index < 0) return
    val currentType = posterListState.value[index].fuzzyIndex
    // Forced mode toggles between 4 and 0; otherwise 4 goes to 1 and the rest cycle through 0..3.
    val newType = when {
        // Worked through: type 1 goes to 2, 3 wraps to 0, and after the down payment mode set 4, a
        // normal tap resumes at 1.
        forceShowFuzzy -> if (currentType == 4) 0 else 4
        currentType == 4 -> 1
        else -> (currentType + 1) % 4
    }
    // The position captured before launch is the one updated, and state changes only after a valid
    // QR arrives, so a failed request leaves the poster as it was.
    scope.launch {
        Uni.showLoading("请稍候...")
        try {
            val qrData = requestShareCarQrData(car, pageData.sourceShop, selectedShareLanguageState.value, newType)
            if (qrData.hasValidQrData()) {
                val updated = posterListState.value.mapIndexed { i, item ->
                    if (i == index) item.copy(
                        fuzzyIndex = newType,
                        fuzzyQr = qrData.toFuzzyQrJson()
                    ) else item
                }
                // Writing a new list re-runs the render data effects that depend on poster items.
                posterListState.value = updated
                showFuzzyPriceToast(priceValue, newType)
            } else {
                Uni.showFailToast("分享信息获取失败")
            }
        } catch (e: Exception) {
            shareCarLogger.error("[ShareCar] update poster fuzzy failed", e.message.orEmpty())
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            Uni.hideLoading()
        }
    }
}

/**
 * Pricetag version of the fuzzy update: works on the selected position and also records the new
 * type in the shared fuzzy price state.
 */
private fun updatePricetagFuzzyPrice(
    sourcePrice: String,
    scope: CoroutineScope,
    pricetagListState: MutableState<List<ShareCarPricetagPreviewItem>>,
    selectedPricetagIndexState: MutableIntState,
    car: ShareCarSourceCar,
    pageData: ShareCarPageData,
    selectedShareLanguageState: MutableState<ShareLayoutLanguageCode>,
    selectedFuzzyPriceTypeState: MutableIntState,
    forceShowFuzzy: Boolean = false
) {
    val priceValue = sourcePrice.trim()
    if (priceValue.isBlank() || priceValue == "0") {
        Uni.showToast("此车暂未标价")
        return
    }
    val index = selectedPricetagIndexState.intValue
    // Guards the index read below; an empty list or a stale selection does nothing.
    if (index < 0 || index >= pricetagListState.value.size) return
    val currentType = pricetagListState.value[selectedPricetagIndexState.intValue].fuzzyIndex
    // Forced mode toggles between 4 and 0; otherwise 4 goes to 1 and the rest cycle through 0..3.
    val newType = when {
        forceShowFuzzy -> if (currentType == 4) 0 else 4
        currentType == 4 -> 1
        else -> (currentType + 1) % 4
    }
    scope.launch {
        Uni.showLoading("请稍候...")
        try {
            val qrData = requestShareCarQrData(car, pageData.sourceShop, selectedShareLanguageState.value, newType)
            if (qrData.hasValidQrData()) {
                val updated = pricetagListState.value.mapIndexed { i, item ->
                    if (i == index) item.copy(
                        fuzzyIndex = newType,
                        fuzzyQr = qrData.toFuzzyQrJson()
                    ) else item
                }
                pricetagListState.value = updated
                // The shared type is what non-poster shares send as fuzzyPriceType.
                selectedFuzzyPriceTypeState.intValue = newType
                showFuzzyPriceToast(priceValue, newType)
            } else {
                Uni.showFailToast("分享信息获取失败")
            }
        } catch (e: Exception) {
            shareCarLogger.error("[ShareCar] update pricetag fuzzy failed", e.message.orEmpty())
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            Uni.hideLoading()
        }
    }
}

/**
 * Route of the introduce editor opened by the long presses on the custom front and tail buttons.
 */
private const val SHARE_CAR_MODIFY_INTRODUCE_PATH = "pages/shop/share/modify/introduce/introduce"

/**
 * Video fuzzy price: no down payment mode; the next type and its QR are written only after a valid
 * QR arrives.
 */
private fun updateVideoFuzzyPrice(
    s: String,
    scope: CoroutineScope,
    fuzzyIndex: MutableIntState,
    car: ShareCarSourceCar,
    data: ShareCarPageData,
    languageState: MutableState<ShareLayoutLanguageCode>,
    videoQrState: MutableState<ShareCarSourceQr?>,

    ) {
    // A blank or "0" price is rejected before any request.
    val s1 = s.trim()
    if (s1.isBlank() || s1 == "0") {
        Uni.showToast("\u6b64\u8f66\u6682\u672a\u6807\u4ef7")
        return
    }
    // Cycle to the next fuzzy price type; 4 goes back to 1
    val nextFuzzy = fuzzyIndex.value.takeIf { it != 4 }?.let { (it + 1) % 4 } ?: 1
    // The fuzzy QR stored here replaces the normal QR in videoRenderData while the type is not 0.
    scope.launch {
        Uni.showLoading("\u8bf7\u7a0d\u5019...")
        try {
            val qr = requestShareCarQrData(car, data.sourceShop, languageState.value, nextFuzzy)
            if (qr.hasValidQrData()) {
                fuzzyIndex.value = nextFuzzy
                videoQrState.value = qr
                showFuzzyPriceToast(s1, nextFuzzy)
            } else {
                Uni.showFailToast("\u5206\u4eab\u4fe1\u606f\u83b7\u53d6\u5931\u8d25")
            }
        } catch (e: Exception) {
            shareCarLogger.error("[ShareCar] update video fuzzy failed", e.message ?: "")
            Uni.showFailToast("\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5")
        } finally {
            Uni.hideLoading()
        }
    }
}

/**
 * Link fuzzy price: changes the type locally with no request, and invalidates the cached share
 * data so the next share fetches a link for the new type.
 */
private fun updateLinkFuzzyPrice(
    s: String,
    fuzzyIndex: MutableIntState,
    linkIndex: MutableIntState,
    linkText: MutableState<String>,
) {
    val s1 = s.trim()
    if (s1.isBlank() || s1 == "0") {
        Uni.showToast("\u6b64\u8f66\u6682\u672a\u6807\u4ef7")
        return
    }
    // Same cycle as the video tab: 0 to 1, 2 to 3, 3 wraps to 0, and 4 goes to 1.
    fuzzyIndex.value = fuzzyIndex.value.takeIf { it != 4 }?.let { (it + 1) % 4 } ?: 1
    // The arguments at the call site are the cached share tab index and car text; -1 and "" never
    // match, so shopShareCarPageEnsureShareData fetches again.
    linkIndex.value = -1
    linkText.value = ""
    showFuzzyPriceToast(s1, fuzzyIndex.value)
}

/**
 * Toggles the store's custom front text (index 4) or tail text (index 5) on the introduce text;
 * any other index does nothing.
 */
private fun customIntroduce(
    scope: CoroutineScope,
    data: ShareCarPageData,
    introduceState: MutableState<String>,
    introduceEditedState: MutableState<Boolean>,
    index: Int,
) {
    if (index != 4 && index != 5) return
    scope.launch {
        Uni.showLoading("\u8bf7\u7a0d\u5019...")
        try {
            // Fetched on each tap; a null answer shows the fail toast and leaves the text
            // unchanged.
            val introduce = requestCarCustomIntroduce(data.sourceShop.storeId)
            if (introduce == null) {
                Uni.showFailToast("\u5206\u4eab\u4fe1\u606f\u83b7\u53d6\u5931\u8d25")
                return@launch
            }
            // Front text toggles as a prefix with a newline: "Hi" on "Car" gives "Hi\nCar", and a
            // second tap removes it again.
            if (index == 4) {
                val s3 = introduce.frontText.trim()
                if (s3.isBlank()) return@launch
                val s = "$s3\n"
                val z = introduceState.value.startsWith(s)
                introduceState.value = (if (z) introduceState.value.removePrefix(s) else "$s${introduceState.value}")
            } else {
                // Tail text toggles as a suffix after a newline: "Car" becomes "Car\nBye", and
                // tapping again drops exactly that suffix.
                val s3 = introduce.endText.trim()
                if (s3.isBlank()) return@launch
                val s = "\n$s3"
                val z = introduceState.value.endsWith(s)
                introduceState.value = (if (z) introduceState.value.dropLast(s.length) else "${introduceState.value}$s")
            }
            // Marks the text as edited so the automatic rebuild does not undo the toggle.
            introduceEditedState.value = true
        } catch (e: Exception) {
            shareCarLogger.error("[ShareCar] custom introduce failed", e.message ?: "")
            Uni.showFailToast("\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5")
        } finally {
            Uni.hideLoading()
        }
    }
}

/**
 * Opens the introduce editor for the front (4) or tail (5) text of the store.
 */
private fun modifyIntroduce(
    data: ShareCarPageData,
    navigateToChild: (String, Map<String, Any?>) -> Unit,
    index: Int,
) {
    // A store id of zero or below falls back to shopService.getStoreId().
    val storeId = data.sourceShop.storeId.takeIf { it > 0L } ?: shopService.getStoreId()
    navigateToChild(
        SHARE_CAR_MODIFY_INTRODUCE_PATH,
        mapOf("index" to index, "storeId" to storeId),
    )

}

/**
 * Ignores indices outside the tab list and taps on the current tab; otherwise writes the index
 * first and then animates the pager.
 */
private fun onTabClick(
    data: ShareCarPageData,
    scope: CoroutineScope,
    tabIndexState: MutableIntState,
    pagerState: PagerState,
    index: Int,
) {
    if (index !in data.tabs.indices) return
    if (index == tabIndexState.value) return
    tabIndexState.value = index
    scope.launch {
        pagerState.animateScrollToPage(index)
    }
}

/**
 * First tap on a poster selects it; a tap on the selected poster stores a preview payload and
 * opens the poster preview page.
 */
private fun openPosterPreview(
    data: ShareCarPageData,
    car: ShareCarSourceCar,
    pageData: ShareCarPageData,
    showLang: Boolean,
    storage: StorageUtil,
    posterItems: MutableState<List<ShareCarPosterPreviewItem>>,
    selectedPosterIndex: MutableIntState,
    renderText: String,
    renderTextB: String,
    imageSelections: MutableState<List<ShareCarImageSelection>>,
    configSelections: MutableState<List<ShareCarConfigSelection>>,
    configList: List<ShareCarConfigSelection>,
    shop: ShareCarSourceShop,
    qrState: MutableState<ShareCarSourceQr>,
    fallbackQrState: MutableState<ShareCarSourceQr>,
    selectedPricetagIndex: MutableIntState,
    languageState: MutableState<ShareLayoutLanguageCode>,
    isNavigating: MutableState<Boolean>,
    navigate: (String, Map<String, Any?>) -> Unit,
    tabIndex: MutableIntState,
    selectedVideoIndex: MutableIntState,
    layoutIndex: MutableIntState,
    posterTitle: MutableState<String>,
    videoTitle: MutableState<String>,
    configTitle: MutableState<String>,
    showQrCode: MutableState<Boolean>,
    showConfigPanel: MutableState<Boolean>,
    showImagePanel: MutableState<Boolean>,
    languageStateB: MutableState<ShareLayoutLanguageCode>,
    pageTitle: MutableState<String>,
    posterChangeCount: MutableIntState,
    pricetagItems: MutableState<List<ShareCarPricetagPreviewItem>>,
    videoItems: MutableState<List<ShareCarVideoPreviewItem>>,
    imageSelectionsB: MutableState<List<ShareCarImageSelection>>,
    extraTexts: MutableState<List<String>>,
    sharePathState: MutableState<String>,
    videoIntList: MutableState<List<Int>>,
    showPricetagPreview: MutableState<Boolean>,
    showPosterPreview: MutableState<Boolean>,
    posterId: Int
) {
    val posterItem = posterItems.value.firstOrNull { it.id == posterId } ?: return
    // The first tap only selects the poster; tapping the selected one opens its preview.
    if (selectedPosterIndex.value != posterId) {
        selectedPosterIndex.value = posterId
        return
    }
    // The preview renders with this poster's fuzzy type, and its stored fuzzy QR is used only for
    // a non-zero type.
    val renderCar = posterRenderCar(renderText, car, renderTextB, posterItem.fuzzyIndex)
    val selectedImages = imageSelections.value
    val selectedConfigs = configSelections.value
    val fuzzyQr = asShareCarSourceQrFromJson(posterItem.fuzzyQr)
    val renderData = renderDataFor(
        configList,
        pageData,
        shop,
        qrState,
        fallbackQrState,
        renderCar,
        false,
        selectedImages,
        selectedConfigs,
        if (posterItem.fuzzyIndex != 0) fuzzyQr else null
    )
    // data carries the live poster and pricetag lists; pageData supplies the route shop.
    val payload = buildPosterPreviewPayload(
        pageData = data,
        renderData = renderData,
        selectedPosterIndex = posterId,
        selectedPricetagIndex = selectedPricetagIndex.value,
        sourceCar = car,
        sourceShop = pageData.sourceShop,
        languageCode = languageState.value,
        showLang = showLang,
        imageSelections = imageSelections.value,
        configSelections = configSelections.value
    )
    // If the payload cannot be stored the preview would have nothing to read, so the page stays
    // and a fail toast is shown.
    if (!storage.put("sharePosterPreviewPayload", payload.toString())) {
        Uni.showFailToast("操作失败")
    } else {
        // The preview route receives the car type (blank counts as a private car) and whether the
        // language option is shown.
        val routeParams = mapOf(
            "carType" to car.carType.ifBlank { "私家车" },
            "showLang" to showLang
        )
        saveSnapshotAndNavigate(
            isNavigating,
            navigate,
            tabIndex,
            selectedPosterIndex,
            selectedPricetagIndex,
            selectedVideoIndex,
            layoutIndex,
            posterTitle,
            videoTitle,
            configTitle,
            languageState,
            showQrCode,
            fallbackQrState,
            qrState,
            showConfigPanel,
            showImagePanel,
            languageStateB,
            pageTitle,
            posterChangeCount,
            posterItems,
            pricetagItems,
            videoItems,
            imageSelections,
            configSelections,
            imageSelectionsB,
            extraTexts,
            sharePathState,
            videoIntList,
            showPricetagPreview,
            showPosterPreview,
            "pages/shop/share/preview/poster/poster",
            routeParams
        )
    }
}

/**
 * Pricetag version of the preview: first tap selects, a tap on the selected item opens the shared
 * poster preview page in pricetag mode.
 */
private fun openPricetagPreview(
    data: ShareCarPageData,
    mappedDataList: List<ShareCarMappedData>,
    fallbackMappedData: ShareCarMappedData,
    car: ShareCarSourceCar,
    pageData: ShareCarPageData,
    showLang: Boolean,
    configList: List<ShareCarConfigSelection>,
    storage: StorageUtil,
    pricetagItems: MutableState<List<ShareCarPricetagPreviewItem>>,
    selectedPricetagIndex: MutableIntState,
    pricetagToggled: MutableState<Boolean>,
    selectedPosterIndex: MutableIntState,
    languageState: MutableState<ShareLayoutLanguageCode>,
    isNavigating: MutableState<Boolean>,
    navigate: (String, Map<String, Any?>) -> Unit,
    tabIndex: MutableIntState,
    selectedVideoIndex: MutableIntState,
    layoutIndex: MutableIntState,
    posterTitle: MutableState<String>,
    videoTitle: MutableState<String>,
    configTitle: MutableState<String>,
    showQrCode: MutableState<Boolean>,
    fallbackQrState: MutableState<ShareCarSourceQr>,
    qrState: MutableState<ShareCarSourceQr>,
    showConfigPanel: MutableState<Boolean>,
    showImagePanel: MutableState<Boolean>,
    languageStateB: MutableState<ShareLayoutLanguageCode>,
    pageTitle: MutableState<String>,
    posterChangeCount: MutableIntState,
    posterItems: MutableState<List<ShareCarPosterPreviewItem>>,
    videoItems: MutableState<List<ShareCarVideoPreviewItem>>,
    imageSelections: MutableState<List<ShareCarImageSelection>>,
    configSelections: MutableState<List<ShareCarConfigSelection>>,
    imageSelectionsB: MutableState<List<ShareCarImageSelection>>,
    extraTexts: MutableState<List<String>>,
    sharePathState: MutableState<String>,
    videoIntList: MutableState<List<Int>>,
    showPricetagPreview: MutableState<Boolean>,
    showPosterPreview: MutableState<Boolean>,
    index: Int
) {
    // A tap on an index outside the list is ignored.
    if (index !in pricetagItems.value.indices) {
        return
    }
    // Selecting another pricetag also hides the custom text input through pricetagToggled.
    if (selectedPricetagIndex.value != index) {
        pricetagToggled.value = false
        selectedPricetagIndex.value = index
        return
    }
    val selectedItem = pricetagItems.value[index]
    // Per-item render data by position, or the default pricetag render data when the list is
    // shorter.
    val mappedData = mappedDataList.getOrElse(index) { fallbackMappedData }
    // Item images and configs win; without them all page images and the default configs are sent.
    val payload = buildPosterPreviewPayload(
        "pricetag",
        data,
        mappedData,
        selectedPosterIndex.value,
        index,
        car,
        pageData.sourceShop,
        languageState.value,
        showLang,
        selectedItem.imageSelections ?: pageData.imageUrls.toShareCarImageSelections(),
        selectedItem.configSelections ?: configList
    )
    if (!storage.put("sharePosterPreviewPayload", payload.toString())) {
        Uni.showFailToast("操作失败")
    } else {
        val routeParams = mapOf(
            "carType" to car.carType.ifBlank { "私家车" },
            "showLang" to showLang
        )
        saveSnapshotAndNavigate(
            isNavigating,
            navigate,
            tabIndex,
            selectedPosterIndex,
            selectedPricetagIndex,
            selectedVideoIndex,
            layoutIndex,
            posterTitle,
            videoTitle,
            configTitle,
            languageState,
            showQrCode,
            fallbackQrState,
            qrState,
            showConfigPanel,
            showImagePanel,
            languageStateB,
            pageTitle,
            posterChangeCount,
            posterItems,
            pricetagItems,
            videoItems,
            imageSelections,
            configSelections,
            imageSelectionsB,
            extraTexts,
            sharePathState,
            videoIntList,
            showPricetagPreview,
            showPosterPreview,
            "pages/shop/share/preview/poster/poster",
            routeParams
        )
    }
}

/**
 * Video version of the preview: first tap selects, a tap on the selected item stores the video
 * payload and opens the video preview.
 */
private fun openVideoPreview(
    data: ShareCarMappedData,
    car: ShareCarSourceCar,
    pageData: ShareCarPageData,
    storage: StorageUtil,
    videoItems: MutableState<List<ShareCarVideoPreviewItem>>,
    selectedVideoIndex: MutableIntState,
    sharePathState: MutableState<String>,
    videoIntList: MutableState<List<Int>>,
    isNavigating: MutableState<Boolean>,
    navigate: (String, Map<String, Any?>) -> Unit,
    tabIndex: MutableIntState,
    selectedPosterIndex: MutableIntState,
    selectedPricetagIndex: MutableIntState,
    layoutIndex: MutableIntState,
    posterTitle: MutableState<String>,
    videoTitle: MutableState<String>,
    configTitle: MutableState<String>,
    languageState: MutableState<ShareLayoutLanguageCode>,
    showQrCode: MutableState<Boolean>,
    fallbackQrState: MutableState<ShareCarSourceQr>,
    qrState: MutableState<ShareCarSourceQr>,
    showConfigPanel: MutableState<Boolean>,
    showImagePanel: MutableState<Boolean>,
    languageStateB: MutableState<ShareLayoutLanguageCode>,
    pageTitle: MutableState<String>,
    posterChangeCount: MutableIntState,
    posterItems: MutableState<List<ShareCarPosterPreviewItem>>,
    pricetagItems: MutableState<List<ShareCarPricetagPreviewItem>>,
    imageSelections: MutableState<List<ShareCarImageSelection>>,
    configSelections: MutableState<List<ShareCarConfigSelection>>,
    imageSelectionsB: MutableState<List<ShareCarImageSelection>>,
    extraTexts: MutableState<List<String>>,
    showPricetagPreview: MutableState<Boolean>,
    showPosterPreview: MutableState<Boolean>,
    index: Int
) {
    if (index !in videoItems.value.indices) {
        return
    }
    if (selectedVideoIndex.value != index) {
        selectedVideoIndex.value = index
        return
    }
    // sharePathState and videoIntList here carry the audio URL and audio points, as passed by the
    // pager page.
    val payload = buildVideoPreviewPayload(
        videoItems.value,
        data,
        index,
        car,
        pageData.sourceShop,
        sharePathState.value,
        videoIntList.value
    )
    if (!storage.put("shareVideoPreviewPayload", payload.toString())) {
        Uni.showFailToast("操作失败")
    } else {
        saveSnapshotAndNavigate(
            isNavigating,
            navigate,
            tabIndex,
            selectedPosterIndex,
            selectedPricetagIndex,
            selectedVideoIndex,
            layoutIndex,
            posterTitle,
            videoTitle,
            configTitle,
            languageState,
            showQrCode,
            fallbackQrState,
            qrState,
            showConfigPanel,
            showImagePanel,
            languageStateB,
            pageTitle,
            posterChangeCount,
            posterItems,
            pricetagItems,
            videoItems,
            imageSelections,
            configSelections,
            imageSelectionsB,
            extraTexts,
            sharePathState,
            videoIntList,
            showPricetagPreview,
            showPosterPreview,
            "pages/shop/share/preview/video/video",
            emptyMap()
        )
    }
}

/**
 * Opens the image editor for the poster: 5 to 20 images, starting from the current poster choices.
 */
private fun openPosterModifyImage(
    storage: StorageUtil,
    imageSelections: MutableState<List<ShareCarImageSelection>>,
    isNavigating: MutableState<Boolean>,
    navigate: (String, Map<String, Any?>) -> Unit,
    tabIndex: MutableIntState,
    selectedPosterIndex: MutableIntState,
    selectedPricetagIndex: MutableIntState,
    selectedVideoIndex: MutableIntState,
    layoutIndex: MutableIntState,
    posterTitle: MutableState<String>,
    videoTitle: MutableState<String>,
    configTitle: MutableState<String>,
    languageState: MutableState<ShareLayoutLanguageCode>,
    showQrCode: MutableState<Boolean>,
    fallbackQrState: MutableState<ShareCarSourceQr>,
    qrState: MutableState<ShareCarSourceQr>,
    showConfigPanel: MutableState<Boolean>,
    showImagePanel: MutableState<Boolean>,
    languageStateB: MutableState<ShareLayoutLanguageCode>,
    pageTitle: MutableState<String>,
    posterChangeCount: MutableIntState,
    posterItems: MutableState<List<ShareCarPosterPreviewItem>>,
    pricetagItems: MutableState<List<ShareCarPricetagPreviewItem>>,
    videoItems: MutableState<List<ShareCarVideoPreviewItem>>,
    configSelections: MutableState<List<ShareCarConfigSelection>>,
    imageSelectionsB: MutableState<List<ShareCarImageSelection>>,
    extraTexts: MutableState<List<String>>,
    sharePathState: MutableState<String>,
    videoIntList: MutableState<List<Int>>,
    showPricetagPreview: MutableState<Boolean>,
    showPosterPreview: MutableState<Boolean>
) {
    val payload = JSONObject().apply {
        put("mode", "poster")
        put("maxCount", 20)
        put("minCount", 5)
        put("imgList", imageSelections.value.toImageSelectionJsonArray())
    }
    // The result key is cleared before navigating, so an old answer cannot be applied when this
    // page resumes.
    if (!storage.put("shareModifyImagePayload", payload.toString())) {
        Uni.showFailToast("操作失败")
    } else if (!storage.put("shareModifyImageResult", "")) {
        Uni.showFailToast("操作失败")
    } else {
        saveSnapshotAndNavigate(
            isNavigating,
            navigate,
            tabIndex,
            selectedPosterIndex,
            selectedPricetagIndex,
            selectedVideoIndex,
            layoutIndex,
            posterTitle,
            videoTitle,
            configTitle,
            languageState,
            showQrCode,
            fallbackQrState,
            qrState,
            showConfigPanel,
            showImagePanel,
            languageStateB,
            pageTitle,
            posterChangeCount,
            posterItems,
            pricetagItems,
            videoItems,
            imageSelections,
            configSelections,
            imageSelectionsB,
            extraTexts,
            sharePathState,
            videoIntList,
            showPricetagPreview,
            showPosterPreview,
            "pages/shop/share/modify/img/img",
            emptyMap()
        )
    }
}

/**
 * Opens the config editor for the poster with every car config and the current choices, at most 12
 * selected.
 */
private fun openPosterModifyConfig(
    car: ShareCarSourceCar,
    storage: StorageUtil,
    configSelections: MutableState<List<ShareCarConfigSelection>>,
    isNavigating: MutableState<Boolean>,
    navigate: (String, Map<String, Any?>) -> Unit,
    tabIndex: MutableIntState,
    selectedPosterIndex: MutableIntState,
    selectedPricetagIndex: MutableIntState,
    selectedVideoIndex: MutableIntState,
    layoutIndex: MutableIntState,
    posterTitle: MutableState<String>,
    videoTitle: MutableState<String>,
    configTitle: MutableState<String>,
    languageState: MutableState<ShareLayoutLanguageCode>,
    showQrCode: MutableState<Boolean>,
    fallbackQrState: MutableState<ShareCarSourceQr>,
    qrState: MutableState<ShareCarSourceQr>,
    showConfigPanel: MutableState<Boolean>,
    showImagePanel: MutableState<Boolean>,
    languageStateB: MutableState<ShareLayoutLanguageCode>,
    pageTitle: MutableState<String>,
    posterChangeCount: MutableIntState,
    posterItems: MutableState<List<ShareCarPosterPreviewItem>>,
    pricetagItems: MutableState<List<ShareCarPricetagPreviewItem>>,
    videoItems: MutableState<List<ShareCarVideoPreviewItem>>,
    imageSelections: MutableState<List<ShareCarImageSelection>>,
    imageSelectionsB: MutableState<List<ShareCarImageSelection>>,
    extraTexts: MutableState<List<String>>,
    sharePathState: MutableState<String>,
    videoIntList: MutableState<List<Int>>,
    showPricetagPreview: MutableState<Boolean>,
    showPosterPreview: MutableState<Boolean>
) {
    // Distinct, trimmed, non-blank names from the car, in order; their positions become the ids
    // sent to the editor.
    val uniqueConfigs = car.configList
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()
    // Selections without an explicit "off" toggle count as selected.
    val selectedNames = configSelections.value
        .filter { it.toggle != false && it.name.isNotBlank() }
        .map { it.name.trim() }
    // Each name carries its 1-based order among selected names, or 0 when unselected; with
    // selected [GPS, ABS], ABS gets order 2 and toggle true.
    val configData = JSONArray().apply {
        uniqueConfigs.forEachIndexed { itemIndex, name ->
            val selectedIndex = selectedNames.indexOf(name)
            put(
                JSONObject()
                    .put("id", itemIndex)
                    .put("name", name)
                    .put("toggle", selectedIndex >= 0)
                    .put("order", if (selectedIndex >= 0) selectedIndex + 1 else 0)
            )
        }
    }
    // The selected list in order, cut to 12; a name not among the car's configs uses its position
    // as id.
    val configList = JSONArray().apply {
        selectedNames.take(12).forEachIndexed { itemIndex, name ->
            put(
                JSONObject()
                    .put(
                        "id",
                        uniqueConfigs.indexOf(name).takeIf { it >= 0 } ?: itemIndex
                    )
                    .put("name", name)
                    .put("toggle", true)
                    .put("order", itemIndex + 1)
            )
        }
    }
    val payload = JSONObject().apply {
        put("mode", "poster")
        put("maxCount", 12)
        put("configData", configData)
        put("configList", configList)
    }
    if (!storage.put("shareModifyConfigPayload", payload.toString())) {
        Uni.showFailToast("操作失败")
    } else if (!storage.put("shareModifyConfigResult", "")) {
        Uni.showFailToast("操作失败")
    } else {
        saveSnapshotAndNavigate(
            isNavigating,
            navigate,
            tabIndex,
            selectedPosterIndex,
            selectedPricetagIndex,
            selectedVideoIndex,
            layoutIndex,
            posterTitle,
            videoTitle,
            configTitle,
            languageState,
            showQrCode,
            fallbackQrState,
            qrState,
            showConfigPanel,
            showImagePanel,
            languageStateB,
            pageTitle,
            posterChangeCount,
            posterItems,
            pricetagItems,
            videoItems,
            imageSelections,
            configSelections,
            imageSelectionsB,
            extraTexts,
            sharePathState,
            videoIntList,
            showPricetagPreview,
            showPosterPreview,
            "pages/shop/share/modify/config/config",
            emptyMap()
        )
    }
}

/**
 * Opens the image editor for the selected pricetag: 1 to 20 images; no selected pricetag means
 * nothing happens.
 */
private fun openPricetagModifyImage(
    currentPricetag: ShareCarPricetagPreviewItem?,
    pageData: ShareCarPageData,
    storage: StorageUtil,
    isNavigating: MutableState<Boolean>,
    navigate: (String, Map<String, Any?>) -> Unit,
    tabIndex: MutableIntState,
    selectedPosterIndex: MutableIntState,
    selectedPricetagIndex: MutableIntState,
    selectedVideoIndex: MutableIntState,
    layoutIndex: MutableIntState,
    posterTitle: MutableState<String>,
    videoTitle: MutableState<String>,
    configTitle: MutableState<String>,
    languageState: MutableState<ShareLayoutLanguageCode>,
    showQrCode: MutableState<Boolean>,
    fallbackQrState: MutableState<ShareCarSourceQr>,
    qrState: MutableState<ShareCarSourceQr>,
    showConfigPanel: MutableState<Boolean>,
    showImagePanel: MutableState<Boolean>,
    languageStateB: MutableState<ShareLayoutLanguageCode>,
    pageTitle: MutableState<String>,
    posterChangeCount: MutableIntState,
    posterItems: MutableState<List<ShareCarPosterPreviewItem>>,
    pricetagItems: MutableState<List<ShareCarPricetagPreviewItem>>,
    videoItems: MutableState<List<ShareCarVideoPreviewItem>>,
    imageSelections: MutableState<List<ShareCarImageSelection>>,
    configSelections: MutableState<List<ShareCarConfigSelection>>,
    imageSelectionsB: MutableState<List<ShareCarImageSelection>>,
    extraTexts: MutableState<List<String>>,
    sharePathState: MutableState<String>,
    videoIntList: MutableState<List<Int>>,
    showPricetagPreview: MutableState<Boolean>,
    showPosterPreview: MutableState<Boolean>
) {
    currentPricetag ?: return
    val payload = JSONObject().apply {
        put("mode", "pricetag")
        put("maxCount", 20)
        put("minCount", 1)
        put(
            "imgList",
            (currentPricetag.imageSelections ?: pageData.imageUrls.toShareCarImageSelections())
                .toImageSelectionJsonArray()
        )
    }
    // Both keys must be written; the result key is emptied so a stale answer is not reused.
    if (!storage.put("shareModifyImagePayload", payload.toString())) {
        Uni.showFailToast("操作失败")
    } else if (!storage.put("shareModifyImageResult", "")) {
        Uni.showFailToast("操作失败")
    } else {
        saveSnapshotAndNavigate(
            isNavigating,
            navigate,
            tabIndex,
            selectedPosterIndex,
            selectedPricetagIndex,
            selectedVideoIndex,
            layoutIndex,
            posterTitle,
            videoTitle,
            configTitle,
            languageState,
            showQrCode,
            fallbackQrState,
            qrState,
            showConfigPanel,
            showImagePanel,
            languageStateB,
            pageTitle,
            posterChangeCount,
            posterItems,
            pricetagItems,
            videoItems,
            imageSelections,
            configSelections,
            imageSelectionsB,
            extraTexts,
            sharePathState,
            videoIntList,
            showPricetagPreview,
            showPosterPreview,
            "pages/shop/share/modify/img/img",
            emptyMap()
        )
    }
}

/**
 * Sticky event name handed to the cropper; consumeModifyResults reads the cropped background from
 * the same event name.
 */
const val SHARE_VIDEO_CUSTOM_BG_CROP_EVENT = "share-video-custom-bg-crop"

/**
 * Opens the image editor for the video: 5 to 20 images from the current video choices.
 */
private fun openVideoModifyImage(
    storage: StorageUtil,
    videoImageSelections: MutableState<List<ShareCarImageSelection>>,
    loading: MutableState<Boolean>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    currentTab: MutableIntState,
    selectedPosterId: MutableIntState,
    selectedPricetagId: MutableIntState,
    selectedVideoId: MutableIntState,
    previewIndex: MutableIntState,
    shareTitle: MutableState<String>,
    shareContent: MutableState<String>,
    sharePrice: MutableState<String>,
    posterLanguage: MutableState<ShareLayoutLanguageCode>,
    showPosterQr: MutableState<Boolean>,
    posterQr: MutableState<ShareCarSourceQr>,
    videoQr: MutableState<ShareCarSourceQr>,
    showVideoQr: MutableState<Boolean>,
    showVideoPrice: MutableState<Boolean>,
    videoLanguage: MutableState<ShareLayoutLanguageCode>,
    videoTitle: MutableState<String>,
    videoTemplateId: MutableIntState,
    posterItems: MutableState<List<ShareCarPosterPreviewItem>>,
    pricetagItems: MutableState<List<ShareCarPricetagPreviewItem>>,
    videoItems: MutableState<List<ShareCarVideoPreviewItem>>,
    posterImageSelections: MutableState<List<ShareCarImageSelection>>,
    posterConfigSelections: MutableState<List<ShareCarConfigSelection>>,
    videoSubtitles: MutableState<List<String>>,
    audioUrl: MutableState<String>,
    audioPoints: MutableState<List<Int>>,
    videoMuted: MutableState<Boolean>,
    snapshotSaved: MutableState<Boolean>,
) {
    val layerData = JSONObject()
    layerData.put("mode", "video")
    layerData.put("maxCount", 20)
    layerData.put("minCount", 5)
    layerData.put("imgList", videoImageSelections.value.toImageSelectionJsonArray())
    val payload = layerData.toString()
    // The editor is opened only when both the payload and the cleared result key were stored.
    if (!storage.put("shareModifyImagePayload", payload) || !storage.put("shareModifyImageResult", "")) {
        Uni.showFailToast("操作失败")
        return
    }
    saveSnapshotAndNavigate(
        loading,
        onNavigate,
        currentTab,
        selectedPosterId,
        selectedPricetagId,
        selectedVideoId,
        previewIndex,
        shareTitle,
        shareContent,
        sharePrice,
        posterLanguage,
        showPosterQr,
        posterQr,
        videoQr,
        showVideoQr,
        showVideoPrice,
        videoLanguage,
        videoTitle,
        videoTemplateId,
        posterItems,
        pricetagItems,
        videoItems,
        posterImageSelections,
        posterConfigSelections,
        videoImageSelections,
        videoSubtitles,
        audioUrl,
        audioPoints,
        videoMuted,
        snapshotSaved,
        "pages/shop/share/modify/img/img",
        emptyMap(),
    )
}

/**
 * Opens the audio editor with the current audio URL and points.
 */
private fun openVideoModifyAudio(
    storage: StorageUtil,
    audioUrl: MutableState<String>,
    audioPoints: MutableState<List<Int>>,
    loading: MutableState<Boolean>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    currentTab: MutableIntState,
    selectedPosterId: MutableIntState,
    selectedPricetagId: MutableIntState,
    selectedVideoId: MutableIntState,
    previewIndex: MutableIntState,
    shareTitle: MutableState<String>,
    shareContent: MutableState<String>,
    sharePrice: MutableState<String>,
    posterLanguage: MutableState<ShareLayoutLanguageCode>,
    showPosterQr: MutableState<Boolean>,
    posterQr: MutableState<ShareCarSourceQr>,
    videoQr: MutableState<ShareCarSourceQr>,
    showVideoQr: MutableState<Boolean>,
    showVideoPrice: MutableState<Boolean>,
    videoLanguage: MutableState<ShareLayoutLanguageCode>,
    videoTitle: MutableState<String>,
    videoTemplateId: MutableIntState,
    posterItems: MutableState<List<ShareCarPosterPreviewItem>>,
    pricetagItems: MutableState<List<ShareCarPricetagPreviewItem>>,
    videoItems: MutableState<List<ShareCarVideoPreviewItem>>,
    posterImageSelections: MutableState<List<ShareCarImageSelection>>,
    posterConfigSelections: MutableState<List<ShareCarConfigSelection>>,
    videoImageSelections: MutableState<List<ShareCarImageSelection>>,
    videoSubtitles: MutableState<List<String>>,
    videoMuted: MutableState<Boolean>,
    snapshotSaved: MutableState<Boolean>,
) {
    val layerData = JSONObject()
    layerData.put("audioUrl", audioUrl.value)
    layerData.put("audioPoints", JSONArray(audioPoints.value))
    val payload = layerData.toString()
    if (!storage.put("shareModifyAudioPayload", payload) || !storage.put("shareModifyAudioResult", "")) {
        Uni.showFailToast("操作失败")
        return
    }
    saveSnapshotAndNavigate(
        loading,
        onNavigate,
        currentTab,
        selectedPosterId,
        selectedPricetagId,
        selectedVideoId,
        previewIndex,
        shareTitle,
        shareContent,
        sharePrice,
        posterLanguage,
        showPosterQr,
        posterQr,
        videoQr,
        showVideoQr,
        showVideoPrice,
        videoLanguage,
        videoTitle,
        videoTemplateId,
        posterItems,
        pricetagItems,
        videoItems,
        posterImageSelections,
        posterConfigSelections,
        videoImageSelections,
        videoSubtitles,
        audioUrl,
        audioPoints,
        videoMuted,
        snapshotSaved,
        "pages/shop/share/modify/audio/audio",
        emptyMap(),
    )
}

/**
 * Picks one image and opens the cropper for it as a custom video background; the crop comes back
 * as a sticky event.
 */
private fun openVideoCustomBgCropper(
    loading: MutableState<Boolean>,
    currentTab: MutableIntState,
    selectedPosterId: MutableIntState,
    selectedPricetagId: MutableIntState,
    selectedVideoId: MutableIntState,
    previewIndex: MutableIntState,
    shareTitle: MutableState<String>,
    shareContent: MutableState<String>,
    sharePrice: MutableState<String>,
    posterLanguage: MutableState<ShareLayoutLanguageCode>,
    showPosterQr: MutableState<Boolean>,
    posterQr: MutableState<ShareCarSourceQr>,
    videoQr: MutableState<ShareCarSourceQr>,
    showVideoQr: MutableState<Boolean>,
    showVideoPrice: MutableState<Boolean>,
    videoLanguage: MutableState<ShareLayoutLanguageCode>,
    videoTitle: MutableState<String>,
    videoTemplateId: MutableIntState,
    posterItems: MutableState<List<ShareCarPosterPreviewItem>>,
    pricetagItems: MutableState<List<ShareCarPricetagPreviewItem>>,
    videoItems: MutableState<List<ShareCarVideoPreviewItem>>,
    posterImageSelections: MutableState<List<ShareCarImageSelection>>,
    posterConfigSelections: MutableState<List<ShareCarConfigSelection>>,
    videoImageSelections: MutableState<List<ShareCarImageSelection>>,
    videoSubtitles: MutableState<List<String>>,
    audioUrl: MutableState<String>,
    audioPoints: MutableState<List<Int>>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    videoMuted: MutableState<Boolean>,
    snapshotSaved: MutableState<Boolean>,
) {
    // The snapshot is saved before the system picker opens, since picking an image can leave the
    // page before the cropper is reached.
    savePageSnapshot(
        currentTab,
        selectedPosterId,
        selectedPricetagId,
        selectedVideoId,
        previewIndex,
        shareTitle,
        shareContent,
        sharePrice,
        posterLanguage,
        showPosterQr,
        posterQr,
        videoQr,
        showVideoQr,
        showVideoPrice,
        videoLanguage,
        videoTitle,
        videoTemplateId,
        posterItems,
        pricetagItems,
        videoItems,
        posterImageSelections,
        posterConfigSelections,
        videoImageSelections,
        videoSubtitles,
        audioUrl,
        audioPoints,
    )
    // The navigation flag is raised before the picker; a blank pick lowers it again without
    // navigating.
    loading.value = true
    Uni.chooseImage(1) { uris ->
        val raw = uris.firstOrNull()?.trim().orEmpty()
        if (raw.isBlank()) {
            loading.value = false
            return@chooseImage
        }
        // The cropper gets the picked path, the event name to answer on, and a 750 by 1500 crop
        // and output size.
        saveSnapshotAndNavigate(
            loading,
            onNavigate,
            currentTab,
            selectedPosterId,
            selectedPricetagId,
            selectedVideoId,
            previewIndex,
            shareTitle,
            shareContent,
            sharePrice,
            posterLanguage,
            showPosterQr,
            posterQr,
            videoQr,
            showVideoQr,
            showVideoPrice,
            videoLanguage,
            videoTitle,
            videoTemplateId,
            posterItems,
            pricetagItems,
            videoItems,
            posterImageSelections,
            posterConfigSelections,
            videoImageSelections,
            videoSubtitles,
            audioUrl,
            audioPoints,
            videoMuted,
            snapshotSaved,
            "pages/shop/share/modify/cropper/cropper",
            mapOf(
                "url" to raw,
                "event" to SHARE_VIDEO_CUSTOM_BG_CROP_EVENT,
                "width" to 750,
                "height" to 1500,
                "imgW" to 750,
                "imgH" to 1500,
            ),
        )
    }
}

/**
 * Opens the config editor for the selected pricetag, using its own choices or the defaults;
 * without a selected pricetag nothing happens.
 */
private fun openPricetagModifyConfig(
    item: ShareCarPricetagPreviewItem?,
    car: ShareCarSourceCar,
    defaultConfigSelections: List<ShareCarConfigSelection>,
    storage: StorageUtil,
    loading: MutableState<Boolean>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    currentTab: MutableIntState,
    selectedPosterId: MutableIntState,
    selectedPricetagId: MutableIntState,
    selectedVideoId: MutableIntState,
    previewIndex: MutableIntState,
    shareTitle: MutableState<String>,
    shareContent: MutableState<String>,
    sharePrice: MutableState<String>,
    posterLanguage: MutableState<ShareLayoutLanguageCode>,
    showPosterQr: MutableState<Boolean>,
    posterQr: MutableState<ShareCarSourceQr>,
    videoQr: MutableState<ShareCarSourceQr>,
    showVideoQr: MutableState<Boolean>,
    showVideoPrice: MutableState<Boolean>,
    videoLanguage: MutableState<ShareLayoutLanguageCode>,
    videoTitle: MutableState<String>,
    videoTemplateId: MutableIntState,
    posterItems: MutableState<List<ShareCarPosterPreviewItem>>,
    pricetagItems: MutableState<List<ShareCarPricetagPreviewItem>>,
    videoItems: MutableState<List<ShareCarVideoPreviewItem>>,
    posterImageSelections: MutableState<List<ShareCarImageSelection>>,
    posterConfigSelections: MutableState<List<ShareCarConfigSelection>>,
    videoImageSelections: MutableState<List<ShareCarImageSelection>>,
    videoSubtitles: MutableState<List<String>>,
    audioUrl: MutableState<String>,
    audioPoints: MutableState<List<Int>>,
    videoMuted: MutableState<Boolean>,
    snapshotSaved: MutableState<Boolean>,
) {
    if (item == null) return
    val sourceNames = car.configList
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()
    // Entries with toggle null count as selected, like the poster editor.
    val selectedNames = (item.configSelections ?: defaultConfigSelections)
        .filter { it.toggle != false && it.name.isNotBlank() }
        .map { it.name.trim() }
    // Every source config, with its 1-based position among the selected ones (0 when not selected).
    val configDataJson = JSONArray()
    // Order is the 1-based position among selected names, 0 when unselected.
    sourceNames.forEachIndexed { index, name ->
        val order = selectedNames.indexOf(name).let { if (it >= 0) it + 1 else 0 }
        configDataJson.put(
            JSONObject()
                .put("id", index)
                .put("name", name)
                .put("toggle", order > 0)
                .put("order", order),
        )
    }
    val configListJson = JSONArray()
    selectedNames.take(12).forEachIndexed { index, name ->
        configListJson.put(
            JSONObject()
                .put("id", sourceNames.indexOf(name).takeIf { it >= 0 } ?: index)
                .put("name", name)
                .put("toggle", true)
                .put("order", index + 1),
        )
    }
    val layerData = JSONObject()
    layerData.put("mode", "pricetag")
    layerData.put("maxCount", 12)
    layerData.put("configData", configDataJson)
    layerData.put("configList", configListJson)
    val payload = layerData.toString()
    if (!storage.put("shareModifyConfigPayload", payload) || !storage.put("shareModifyConfigResult", "")) {
        Uni.showFailToast("操作失败")
        return
    }
    saveSnapshotAndNavigate(
        loading,
        onNavigate,
        currentTab,
        selectedPosterId,
        selectedPricetagId,
        selectedVideoId,
        previewIndex,
        shareTitle,
        shareContent,
        sharePrice,
        posterLanguage,
        showPosterQr,
        posterQr,
        videoQr,
        showVideoQr,
        showVideoPrice,
        videoLanguage,
        videoTitle,
        videoTemplateId,
        posterItems,
        pricetagItems,
        videoItems,
        posterImageSelections,
        posterConfigSelections,
        videoImageSelections,
        videoSubtitles,
        audioUrl,
        audioPoints,
        videoMuted,
        snapshotSaved,
        "pages/shop/share/modify/config/config",
        emptyMap(),
    )
}

/**
 * Stores the base payload for batch downloads of posters and opens the batch download page.
 */
private fun openPosterBatchDownload(
    storage: StorageUtil,
    posterItems: MutableState<List<ShareCarPosterPreviewItem>>,
    selectedPosterId: MutableIntState,
    data: ShareCarPageData,
    posterImageSelections: MutableState<List<ShareCarImageSelection>>,
    posterConfigSelections: MutableState<List<ShareCarConfigSelection>>,
    loading: MutableState<Boolean>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    currentTab: MutableIntState,
    selectedPricetagId: MutableIntState,
    selectedVideoId: MutableIntState,
    previewIndex: MutableIntState,
    shareTitle: MutableState<String>,
    shareContent: MutableState<String>,
    sharePrice: MutableState<String>,
    posterLanguage: MutableState<ShareLayoutLanguageCode>,
    showPosterQr: MutableState<Boolean>,
    posterQr: MutableState<ShareCarSourceQr>,
    videoQr: MutableState<ShareCarSourceQr>,
    showVideoQr: MutableState<Boolean>,
    showVideoPrice: MutableState<Boolean>,
    videoLanguage: MutableState<ShareLayoutLanguageCode>,
    videoTitle: MutableState<String>,
    videoTemplateId: MutableIntState,
    pricetagItems: MutableState<List<ShareCarPricetagPreviewItem>>,
    videoItems: MutableState<List<ShareCarVideoPreviewItem>>,
    videoImageSelections: MutableState<List<ShareCarImageSelection>>,
    videoSubtitles: MutableState<List<String>>,
    audioUrl: MutableState<String>,
    audioPoints: MutableState<List<Int>>,
    videoMuted: MutableState<Boolean>,
    snapshotSaved: MutableState<Boolean>,
) {
    // Falls back to the first poster when the selected id is not in the list.
    val selectedIndex = posterItems.value.indexOfFirst { it.id == selectedPosterId.intValue }.coerceAtLeast(0)
    val selectedPoster = posterItems.value.getOrNull(selectedIndex)
    val layerData = JSONObject()
    layerData.put("mode", "poster")
    layerData.put("userId", userService.user.userId)
    // A store id of zero or below falls back to shopService.getStoreId().
    layerData.put("storeId", data.sourceShop.storeId.takeIf { it > 0L } ?: shopService.getStoreId())
    layerData.put("shareName", data.sourceShop.storeName)
    layerData.put("fuzzyPriceType", selectedPoster?.fuzzyIndex ?: 0)
    layerData.putRouteValue("posterTemplate", selectedPoster?.toPreviewJson() ?: JSONObject.NULL)
    layerData.putRouteValue("pricetagTemplate", JSONObject.NULL)
    layerData.putRouteValue("imageSelections", posterImageSelections.value.toImageSelectionJsonArray())
    layerData.putRouteValue("configSelections", posterConfigSelections.value.toConfigJsonArray())
    layerData.putRouteValue("shopData", data.sourceShop.toPreviewJson())
    val basePayload = layerData.toString()
    // A failed write stops here because the batch page reads its base payload from storage.
    if (!storage.put("shareBatchDownloadBasePayload", basePayload)) {
        Uni.showFailToast("分享信息获取失败")
        return
    }
    saveSnapshotAndNavigate(
        loading,
        onNavigate,
        currentTab,
        selectedPosterId,
        selectedPricetagId,
        selectedVideoId,
        previewIndex,
        shareTitle,
        shareContent,
        sharePrice,
        posterLanguage,
        showPosterQr,
        posterQr,
        videoQr,
        showVideoQr,
        showVideoPrice,
        videoLanguage,
        videoTitle,
        videoTemplateId,
        posterItems,
        pricetagItems,
        videoItems,
        posterImageSelections,
        posterConfigSelections,
        videoImageSelections,
        videoSubtitles,
        audioUrl,
        audioPoints,
        videoMuted,
        snapshotSaved,
        "pages/shop/share/preview/download/cars",
        emptyMap(),
    )
}

/**
 * Stores the base payload for batch downloads of pricetags, using the selected item's template,
 * images and configs, then opens the batch page.
 */
private fun openPricetagBatchDownload(
    item: ShareCarPricetagPreviewItem?,
    storage: StorageUtil,
    shareData: ShareCarPageData,
    configSelections: List<ShareCarConfigSelection>,
    loading: MutableState<Boolean>,
    navigate: (String, Map<String, Any?>) -> Unit,
    selectedTabIndex: MutableIntState,
    selectedPosterIndex: MutableIntState,
    selectedPricetagIndex: MutableIntState,
    selectedVideoIndex: MutableIntState,
    selectedImageIndex: MutableIntState,
    posterTemplateText: MutableState<String>,
    pricetagTemplateText: MutableState<String>,
    shareTitle: MutableState<String>,
    contentLanguage: MutableState<ShareLayoutLanguageCode>,
    showShareHeader: MutableState<Boolean>,
    sourceQrCodePosition: MutableState<ShareCarSourceQr>,
    previewQrCodePosition: MutableState<ShareCarSourceQr>,
    qrCodeVisible: MutableState<Boolean>,
    showVideoButton: MutableState<Boolean>,
    camouflageLanguage: MutableState<ShareLayoutLanguageCode>,
    requestedSellStatus: MutableState<String>,
    captureRequestId: MutableIntState,
    posterItems: MutableState<List<ShareCarPosterPreviewItem>>,
    pricetagItems: MutableState<List<ShareCarPricetagPreviewItem>>,
    videoItems: MutableState<List<ShareCarVideoPreviewItem>>,
    posterImageSelections: MutableState<List<ShareCarImageSelection>>,
    pricetagConfigSelections: MutableState<List<ShareCarConfigSelection>>,
    videoImageSelections: MutableState<List<ShareCarImageSelection>>,
    videoCustomBgUrls: MutableState<List<String>>,
    videoAudioUrl: MutableState<String>,
    videoAudioPoints: MutableState<List<Int>>,
    previewData: MutableState<Boolean>,
    previewRequested: MutableState<Boolean>
) {
    val payload = JSONObject().apply {
        put("mode", "pricetag")
        put("userId", userService.user.userId)
        put("storeId", shareData.sourceShop.storeId.takeIf { it > 0L } ?: shopService.getStoreId())
        put("shareName", shareData.sourceShop.storeName)
        put("fuzzyPriceType", item?.fuzzyIndex ?: 0)
        putRouteValue("posterTemplate", JSONObject.NULL)
        putRouteValue("pricetagTemplate", item?.toPreviewJson() ?: JSONObject.NULL)
        // Without item images all page images are sent as selected.
        putRouteValue("imageSelections", item?.imageSelections?.toImageSelectionJsonArray() ?: shareData.imageUrls.toShareCarImageSelections().toImageSelectionJsonArray())
        putRouteValue("configSelections", item?.configSelections?.toConfigJsonArray() ?: configSelections.toConfigJsonArray())
        putRouteValue("shopData", shareData.sourceShop.toPreviewJson())
    }
    if (!storage.put("shareBatchDownloadBasePayload", payload.toString())) {
        Uni.showFailToast("分享信息获取失败")
        return
    }
    saveSnapshotAndNavigate(
        loading,
        navigate,
        selectedTabIndex,
        selectedPosterIndex = selectedPosterIndex,
        selectedPricetagIndex = selectedPricetagIndex,
        selectedVideoIndex = selectedVideoIndex,
        selectedImageIndex,
        posterTemplateText,
        pricetagTemplateText,
        shareTitle,
        contentLanguage,
        showShareHeader,
        sourceQrCodePosition,
        previewQrCodePosition,
        qrCodeVisible,
        showVideoButton,
        camouflageLanguage,
        requestedSellStatus,
        captureRequestId,
        posterItems = posterItems,
        pricetagItems = pricetagItems,
        videoItems = videoItems,
        posterImageSelections = posterImageSelections,
        pricetagConfigSelections,
        videoImageSelections = videoImageSelections,
        videoCustomBgUrls = videoCustomBgUrls,
        videoAudioUrl = videoAudioUrl,
        videoAudioPoints = videoAudioPoints,
        previewData,
        previewRequested,
        route = "pages/shop/share/preview/download/cars",
        emptyMap()
    )
}

/**
 * Saves a cropped background for the user, then reloads the background list and selects the new
 * background's video item.
 */
private fun saveVideoCustomBg(
    scope: CoroutineScope,
    shareData: ShareCarPageData,
    selectedVideo: MutableIntState,
    videoItems: MutableState<List<ShareCarVideoPreviewItem>>,
    videoCustomBgUrls: MutableState<List<String>>,
    rawBgUrl: String
) {
    val bgUrl = rawBgUrl.trim()
    if (bgUrl.isBlank()) return
    scope.launch {
        try {
            Uni.showLoading("正在保存...")
            // The runtime user id is used when the profile has none.
            val userId = userService.user.userId.takeIf { it > 0L } ?: userService.runtimeUserId
            val response = withContext(Dispatchers.IO) {
                saveVideoCustomBgResponse(userId, shareData, bgUrl)
            }
            if (response.orEmpty().responseCode() == 200) {
                val previousIndex = selectedVideo.value
                // Custom backgrounds follow the built-in video items in the list.
                val baseCount = (videoItems.value.size - videoCustomBgUrls.value.size).coerceAtLeast(0)
                val refreshed = requestVideoCustomBgUrls(shareData.sourceCar.sbId)
                // An empty reload keeps the old list with the new URL appended, so the background
                // still shows at once.
                val nextUrls = if (refreshed.isEmpty()) {
                    (videoCustomBgUrls.value + bgUrl).distinct()
                } else {
                    refreshed.distinct()
                }
                val index = nextUrls.indexOf(bgUrl)
                videoCustomBgUrls.value = nextUrls
                // With 4 built-in items and the new URL at position 2, the video at position 6 is
                // selected; otherwise the old selection stays.
                selectedVideo.value = if (index >= 0) baseCount + index else previousIndex
            } else {
                Uni.showFailToast("分享信息获取失败")
            }
        } catch (e: Exception) {
            shareCarLogger.error("[ShareCar] save video custom bg failed", e.message.orEmpty())
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            Uni.hideLoading()
        }
    }
}

/**
 * Applies results left by child editors: image choices, audio, config choices and a cropped
 * background, each read from storage or the sticky event and cleared before use.
 */
private fun consumeModifyResults(
    storage: StorageUtil,
    posterImageSelections: MutableState<List<ShareCarImageSelection>>,
    pricetagItems: MutableState<List<ShareCarPricetagPreviewItem>>,
    selectedPricetagIndex: MutableIntState,
    videoImageSelections: MutableState<List<ShareCarImageSelection>>,
    videoAudioUrl: MutableState<String>,
    videoAudioPoints: MutableState<List<Int>>,
    pricetagConfigSelections: List<ShareCarConfigSelection>,
    posterConfigSelections: MutableState<List<ShareCarConfigSelection>>,
    shareData: ShareCarPageData,
    scope: CoroutineScope,
    selectedTabIndex: MutableIntState,
    pagerState: PagerState,
    selectedVideoIndex: MutableIntState,
    videoItems: MutableState<List<ShareCarVideoPreviewItem>>,
    videoCustomBgUrls: MutableState<List<String>>
) {
    val imageResult = storage.getSync("shareModifyImageResult", "").asString()
    if (imageResult.isNotBlank()) {
        // The key is emptied before parsing, so a result that fails to parse is not retried on
        // every resume.
        storage.put("shareModifyImageResult", "")
        runCatching { JSONObject(imageResult) }.getOrNull()?.let { payload ->
            val images = payload.opt("imgList").asShareCarImageSelections()
            // The mode chosen by the opening helper decides the target; empty image lists are
            // ignored in every mode.
            when (payload.optString("mode")) {
                "poster" -> if (images.isNotEmpty()) {
                    posterImageSelections.value = images
                }
                "pricetag" -> if (images.isNotEmpty()) {
                    // Only the selected pricetag gets the new images and its preview image.
                    updateSelectedPricetagItem(pricetagItems, selectedPricetagIndex) { item ->
                        modifyPricetagItem(images, item)
                    }
                }
                "video" -> if (images.isNotEmpty()) {
                    videoImageSelections.value = images
                }
            }
        }
    }
    val audioResult = storage.getSync("shareModifyAudioResult", "").asString()
    if (audioResult.isNotBlank()) {
        storage.put("shareModifyAudioResult", "")
        runCatching { JSONObject(audioResult) }.getOrNull()?.let { payload ->
            videoAudioUrl.value = payload.optString("audioUrl").ifBlank { "https://download.vendor.example/poster/video/mic/bgm-10.mp3" }
            // asVideoAudioPoints falls back to the default points when the result has no positive
            // values.
            videoAudioPoints.value = payload.opt("audioPoints").asVideoAudioPoints()
        }
    }
    val configResult = storage.getSync("shareModifyConfigResult", "").asString()
    if (configResult.isNotBlank()) {
        storage.put("shareModifyConfigResult", "")
        // Config results default to poster mode when the answer has no mode.
        runCatching { JSONObject(configResult) }.getOrNull()?.let { payload ->
            applyModifyConfigResult(
                pricetagConfigSelections,
                pricetagItems,
                posterConfigSelections,
                payload.optString("mode", "poster"),
                payload.opt("configList")
            )
        }
    }
    // A cropped custom background arrives as a sticky event: show the video tab and save it.
    EventUtil.consumeSticky("share-video-custom-bg-crop")?.asString()?.ifBlank { null }?.let { bgUrl ->
        val videoIndex = shareData.tabs.indexOfFirst { it.key == "video" }
        // The video tab is shown first, so the new background is visible where it is selected.
        if (videoIndex >= 0 && selectedTabIndex.value != videoIndex) {
            selectedTabIndex.value = videoIndex
            scope.launch { pagerState.scrollToPage(videoIndex) }
        }
        saveVideoCustomBg(
            scope = scope,
            shareData = shareData,
            selectedVideo = selectedVideoIndex,
            videoItems = videoItems,
            videoCustomBgUrls = videoCustomBgUrls,
            rawBgUrl = bgUrl
        )
    }
}

// Preview image: first selected non-blank image, else first non-blank image, else the item's own image.
fun modifyPricetagItem(list: List<ShareCarImageSelection>, item: ShareCarPricetagPreviewItem): ShareCarPricetagPreviewItem {
    // A null selected flag counts as selected.
    val selection = list.firstOrNull { it.selected != false && it.url.isNotBlank() }
    val previewImage = selection?.url ?: list.firstOrNull { it.url.isNotBlank() }?.url ?: item.imageUrl
    return item.copy(imageUrl = previewImage, imageSelections = list)
}


/**
 * Generates the selected video from a preview payload and saves it; ignored while another video is
 * generating, fails at once when there are no items.
 */
private fun downloadSelectedVideo(
    data: ShareCarMappedData,
    car0: ShareCarSourceCar,
    page: ShareCarPageData,
    scope: CoroutineScope,
    videoDownloading: MutableState<Boolean>,
    videoItems0: MutableState<List<ShareCarVideoPreviewItem>>,
    selectedVideoIndex0: MutableIntState,
    videoTitle0: MutableState<String>,
    selectedVideoIds0: MutableState<List<Int>>,
    appCtx: Context,
) {
    if (videoDownloading.value) return
    if (videoItems0.value.isEmpty()) {
        Uni.showFailToast("下载失败")
        return
    }
    // A stale selection is clamped to the list, so the last item is used rather than failing.
    val selectedIndex = selectedVideoIndex0.value.coerceInList(videoItems0.value)
    val previewPayload = buildVideoPreviewPayload(
        videoItems0.value,
        renderData = data,
        selectedIndex,
        car0,
        page.sourceShop,
        videoTitle0.value,
        selectedVideoIds0.value,
    )
    scope.launch {
        // The busy flag is raised inside the coroutine and always lowered in finally.
        videoDownloading.value = true
        Uni.showLoading("正在生成视频...")
        try {
            val ok = generateAndSaveSharePreviewVideo(
                context = appCtx.applicationContext,
                input = previewPayload,
            )
            if (ok) {
                Uni.showSuccessToast("视频已保存")
            } else {
                Uni.showFailToast("下载失败")
            }
        } catch (e: Exception) {
            shareCarLogger.error("[ShareCar] download video failed", e.message.orEmpty())
            Uni.showFailToast("下载失败")
        } finally {
            Uni.hideLoading()
            videoDownloading.value = false
        }
    }
}

/**
 * Exports a template as an image file on the IO dispatcher and saves it to the album; a blank path
 * counts as failure.
 */
private fun saveCurrentTemplateImage(
    scope: CoroutineScope,
    templateDownloading: MutableState<Boolean>,
    appCtx: Context,
    cssData: PosterCssData,
    filePrefix: String,
    successText: String,
) {
    // A tap during a running download, print or export is ignored.
    if (templateDownloading.value) return
    scope.launch {
        templateDownloading.value = true
        Uni.showLoading("正在下载...")
        try {
            val filePath = withContext(Dispatchers.IO) {
                exportCarTemplateFilePath(appCtx, cssData, filePrefix)
            }
            val saved = if (filePath.isNotBlank()) {
                saveShareCarImageToAlbumAwait(filePath)
            } else {
                false
            }
            if (saved) {
                Uni.showSuccessToast(successText)
            } else {
                Uni.showFailToast("下载失败")
            }
        } catch (e: Exception) {
            shareCarLogger.error("[ShareCar] download template image failed", e.message.orEmpty())
            Uni.showFailToast("下载失败")
        } finally {
            Uni.hideLoading()
            templateDownloading.value = false
        }
    }
}

/**
 * Downloads the selected poster with its own fuzzy price; a missing id falls back to the first
 * poster, and an empty list shows the template error.
 */
private fun downloadCurrentPoster(
    car0: ShareCarSourceCar,
    posterItems0: MutableState<List<ShareCarPosterPreviewItem>>,
    selectedPosterId0: MutableIntState,
    videoHighExample: String,
    videoHighExampleExt: String,
    imageSelections0: MutableState<List<ShareCarImageSelection>>,
    configSelections0: MutableState<List<ShareCarConfigSelection>>,
    configItems: List<ShareCarConfigSelection>,
    page: ShareCarPageData,
    previewSourceShop: ShareCarSourceShop,
    previewSourceQr: MutableState<ShareCarSourceQr>,
    shareCarSourceQr: MutableState<ShareCarSourceQr>,
    scope: CoroutineScope,
    templateDownloading: MutableState<Boolean>,
    appCtx: Context,
) {
    val chosen = posterItems0.value.indexOfFirst { it.id == selectedPosterId0.value }.coerceAtLeast(0)
    val selectedPoster = posterItems0.value.getOrNull(chosen)
    if (selectedPoster == null) {
        Uni.showFailToast("模板数据异常")
        return
    }
    val selectedPosterQr = asShareCarSourceQrFromJson(selectedPoster.fuzzyQr)
    // The poster's fuzzy QR is used only for a non-zero fuzzy type.
    val selectedPosterShop = if (selectedPoster.fuzzyIndex == 0) null else selectedPosterQr
    val ownRenderData = renderDataFor(
        configItems,
        data = page,
        previewSourceShop,
        previewSourceQr,
        shareCarSourceQr,
        car = posterRenderCar(
            videoHighExample,
            car0,
            videoHighExampleExt,
            selectedPoster.fuzzyIndex,
        ),
        false,
        imageSelections0.value,
        configSelections0.value,
        selectedPosterShop,
    )
    // Template size defaults follow poster mode.
    val cssData = selectedPoster.buildShareCarDownloadCssData(ownRenderData, "poster")
    saveCurrentTemplateImage(
        scope = scope,
        templateDownloading = templateDownloading,
        appCtx = appCtx,
        cssData = cssData,
        filePrefix = "share_car_poster_${car0.sbId}_${selectedPoster.id}",
        successText = "拼图已保存",
    )
}

/**
 * Downloads the selected pricetag with its own fuzzy price, images and configs; no selection shows
 * the template error.
 */
private fun downloadCurrentPricetag(
    selectedPricetag: ShareCarPricetagPreviewItem?,
    page: ShareCarPageData,
    configItems: List<ShareCarConfigSelection>,
    car0: ShareCarSourceCar,
    videoHighExample: String,
    videoHighExampleExt: String,
    previewSourceShop: ShareCarSourceShop,
    previewSourceQr: MutableState<ShareCarSourceQr>,
    shareCarSourceQr: MutableState<ShareCarSourceQr>,
    selectedPricetagId0: MutableIntState,
    scope: CoroutineScope,
    templateDownloading: MutableState<Boolean>,
    appCtx: Context,
) {
    val item = selectedPricetag ?: run {
        Uni.showFailToast("模板数据异常")
        return
    }
    val pricetagQr = asShareCarSourceQrFromJson(item.fuzzyQr)
    val pricetagShop = if (item.fuzzyIndex == 0) null else pricetagQr
    val ownRenderData = renderDataFor(
        configItems,
        data = page,
        previewSourceShop,
        previewSourceQr,
        shareCarSourceQr,
        car = pricetagRenderCar(
            videoHighExample,
            car0,
            videoHighExampleExt,
            item.fuzzyIndex,
        ),
        true,
        item.imageSelections ?: page.imageUrls.toShareCarImageSelections(),
        item.configSelections ?: configItems,
        pricetagShop,
    )
    val cssData = item.buildShareCarDownloadCssData(ownRenderData)
    saveCurrentTemplateImage(
        scope = scope,
        templateDownloading = templateDownloading,
        appCtx = appCtx,
        cssData = cssData,
        filePrefix = "share_car_pricetag_${car0.sbId}_${selectedPricetagId0.value}",
        successText = "价签已保存",
    )
}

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
    sourceHallQr: MutableState<ShareCarSourceQr>,
    sourceQr: MutableState<ShareCarSourceQr>,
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
    // Shares the busy flag with downloads, so printing is ignored while one runs.
    if (templateDownloading.value) return
    if (item == null) {
      Uni.showFailToast("\u6a21\u677f\u6570\u636e\u5f02\u5e38")
      return
    }
    // The runtime user id is used when the profile has none.
    val userId = userService.user.userId.takeIf { it > 0L } ?: userService.runtimeUserId
    val sbId = car.sbId
    // The shop's store id wins, otherwise the car's; any non-positive id stops before a request.
    val prodPriceId = pageData.sourceShop.storeId.takeIf { it > 0L } ?: car.storeId
    if (userId <= 0L || sbId <= 0L || prodPriceId <= 0L) {
      Uni.showFailToast("\u6570\u636e\u5f02\u5e38\uff0c\u8bf7\u8fd4\u56de\u91cd\u8bd5")
      return
    }
    // The fuzzy QR is used only for a non-zero fuzzy type.
    val fuzzyQr = asShareCarSourceQrFromJson(item.fuzzyQr).takeIf { item.fuzzyIndex != 0 }
    val renderCar = pricetagRenderCar(carTextValue, car, introduceTextValue, item.fuzzyIndex)
    val renderData = renderDataFor(
    defaultConfigSelections,
    pageData,
    sourceShop,
    sourceHallQr,
    sourceQr,
    renderCar,
    true,
    item.imageSelections ?: pageData.imageUrls.toShareCarImageSelections(),
    item.configSelections ?: defaultConfigSelections,
    fuzzyQr)
    // Rendering inputs are built before launch; the coroutine checks permission, uploads the
    // rendered image and sends it to the printer.
    scope.launch {
    templateDownloading.value = true
    Uni.showLoading("\u8bf7\u7a0d\u5019...")
    try {
    // A non-200 check hands over to handlePricetagCheckFailed, which shows the server's message.
    val checkResponse = httpManager.post<Map<String, Any?>>("pricetag/check", mapOf("userId" to userId,
    "sbId" to sbId,
    "shopId" to prodPriceId))
    val checkCode = checkResponse.responseCode()
    // The loading is hidden before the dialog so the dialog is not covered.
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
    // The rendered pricetag is exported and uploaded; a blank URL means export or upload failed.
    val templateId = resolvePricetagPrintUrl(context, car, selectedPricetagIndex, item, renderData)
    if (templateId.isBlank()) {
      Uni.hideLoading()
      Uni.showFailToast("\u5206\u4eab\u4fe1\u606f\u83b7\u53d6\u5931\u8d25")
      return@launch
    }
    // The print request carries the image URL and landscape when the design is wider than tall.
    val response = httpManager.post<Map<String, Any?>>("pricetag/print", mapOf(
      "userId" to userId,
      "sbId" to sbId,
      "shopId" to prodPriceId,
      "url" to templateId,
      "landscape" to isSelectedPricetagLandscape(item)
    ))
    Uni.hideLoading()
    val code = response.responseCode()
    if (code != 200) {
      Uni.showFailToast(response.responseMessage("\u5206\u4eab\u5931\u8d25"))
      return@launch
    }
    // After an accepted print the loading shows for 5 seconds before closing.
    Uni.showLoading("\u6b63\u5728\u6253\u5370\u4e2d...")
    delay(5000)
    Uni.hideLoading()
  } catch (ex: Exception) {
    shareCarLogger.error("[ShareCar] print pricetag failed", ex.message.orEmpty())
    Uni.showFailToast("\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5")
  } finally {
    // Hiding again is harmless and ensures the loading is gone on every path.
    Uni.hideLoading()
    templateDownloading.value = false
  }
  }
  }

// A pricetag check that did not pass: the server's message, and the VIP page on confirm.
private fun ShareCarPageData.handlePricetagCheckFailed(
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
    sourceHallQr: MutableState<ShareCarSourceQr>,
    sourceQr: MutableState<ShareCarSourceQr>,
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
    code: Int,
    message: String,
) {
    // Logs the code and car sbId before asking the user.
    shareCarLogger.info("[ShareCar] pricetag check failed", "$code ${sourceCar.sbId}")
    // Confirming opens the VIP page through saveSnapshotAndNavigate; cancelling does nothing.
    Uni.showModal(title = "提示", content = message, showCancel = true, confirmText = "去开通", cancelText = "取消") { result ->
        if (result.confirm) {
            saveSnapshotAndNavigate(
                navigatingToChild, onNavigate, currentTabIndex, selectedPosterIndex, selectedPricetagIndex,
                selectedVideoIndex, introduceIndex, carText, introduceText, customText, languageCode, showLang, sourceQr,
                sourceHallQr, carTextEdited, introduceTextEdited, lastAutoLanguageCode, carSystemEn, fuzzyPriceIndex,
                posterItems, pricetagItems, videoItems, posterImageSelections, posterConfigSelections,
                videoImageSelections, videoCustomBgUrls, videoAudioUrl, videoAudioPoints, pageReturnReady,
                pendingLeaveAfterRestore, VIP_ROUTE, emptyMap()
            )
        }
    }
}

// The print service takes the rendered pricetag as an uploaded image.
private suspend fun resolvePricetagPrintUrl(
    context: Context,
    car: ShareCarSourceCar,
    selectedPricetagIndex: MutableIntState,
    item: ShareCarPricetagPreviewItem,
    renderData: ShareCarMappedData,
): String {
    // Exported on the IO dispatcher with a name built from the car's sbId and the selected
    // position.
    val path = withContext(Dispatchers.IO) {
        exportCarTemplateFilePath(
            context, item.buildShareCarDownloadCssData(renderData), "share_car_pricetag_${car.sbId}_${selectedPricetagIndex.intValue}"
        )
    }
    // An empty path skips the upload and yields "", which the print flow treats as failure.
    return if (path.isBlank()) "" else ossService.uploadImage(path).url
}

/**
 * A square design counts as portrait.
 */
private fun isSelectedPricetagLandscape(item: ShareCarPricetagPreviewItem): Boolean = item.designWidth > item.designHeight

// Exports the selected poster or pricetag as it is rendered on the page, for sharing as an image.
private suspend fun exportCurrentTemplateShareImage(
    tab: ShareCarTab,
    context: Context,
    displaySourceCar: ShareCarSourceCar,
    selectedPricetagItem: ShareCarPricetagPreviewItem?,
    pageData: ShareCarPageData,
    defaultConfigSelections: List<ShareCarConfigSelection>,
    posterPreviewItems: MutableState<List<ShareCarPosterPreviewItem>>,
    selectedPosterIndex: MutableIntState,
    originalPrice: String,
    originalHallPrice: String,
    posterImageSelections: MutableState<List<ShareCarImageSelection>>,
    posterConfigSelections: MutableState<List<ShareCarConfigSelection>>,
    displaySourceShop: ShareCarSourceShop,
    sourceHallQr: MutableState<ShareCarSourceQr>,
    sourceQr: MutableState<ShareCarSourceQr>,
    selectedPricetagIndex: MutableIntState,
): String {
    // The pricetag tab renders the selected pricetag; any other tab renders a poster.
    val cssData = if (tab.key == "pricetag") {
        val item = selectedPricetagItem ?: return ""
        val renderData = renderDataFor(
            defaultConfigSelections, pageData, displaySourceShop, sourceHallQr, sourceQr,
            pricetagRenderCar(originalHallPrice, displaySourceCar, originalPrice, item.fuzzyIndex), true,
            item.imageSelections ?: pageData.imageUrls.toShareCarImageSelections(),
            item.configSelections ?: defaultConfigSelections,
            asShareCarSourceQrFromJson(item.fuzzyQr).takeIf { item.fuzzyIndex != 0 }
        )
        item.buildShareCarDownloadCssData(renderData)
    } else {
        // A poster id that no longer exists falls back to the first poster; an empty list yields
        // "".
        val poster = posterPreviewItems.value.firstOrNull { it.id == selectedPosterIndex.intValue }
            ?: posterPreviewItems.value.firstOrNull()
            ?: return ""
        val renderData = renderDataFor(
            defaultConfigSelections, pageData, displaySourceShop, sourceHallQr, sourceQr,
            posterRenderCar(originalPrice, displaySourceCar, originalHallPrice, poster.fuzzyIndex), false,
            posterImageSelections.value, posterConfigSelections.value,
            asShareCarSourceQrFromJson(poster.fuzzyQr).takeIf { poster.fuzzyIndex != 0 }
        )
        poster.buildShareCarDownloadCssData(renderData, "poster")
    }
    // The file name uses the pricetag position or the poster id.
    val index = if (tab.key == "pricetag") selectedPricetagIndex.intValue else selectedPosterIndex.intValue
    return withContext(Dispatchers.IO) {
        exportCarTemplateFilePath(context, cssData, "share_car_${tab.key}_${displaySourceCar.sbId}_$index")
    }
}

/**
 * Dispatches the download action by tab key: pricetag and poster templates as images, video as
 * generated video.
 */
private fun downloadCurrentTab(
    tab: ShareCarTab,
    car: ShareCarSourceCar,
    posterItems: MutableState<List<ShareCarPosterPreviewItem>>,
    selectedPosterId: MutableIntState,
    entranceTitle: String,
    entranceCopy: String,
    imageSelections: MutableState<List<ShareCarImageSelection>>,
    configSelections: MutableState<List<ShareCarConfigSelection>>,
    defaultConfigSelections: List<ShareCarConfigSelection>,
    pageData: ShareCarPageData,
    shop: ShareCarSourceShop,
    shareQrState: MutableState<ShareCarSourceQr>,
    qrState: MutableState<ShareCarSourceQr>,
    scope: CoroutineScope,
    downloadBusy: MutableState<Boolean>,
    context: Context,
    pricetagItem: ShareCarPricetagPreviewItem?,
    selectedPricetagId: MutableIntState,
    mappedData: ShareCarMappedData,
    videoBusy: MutableState<Boolean>,
    videoItems: MutableState<List<ShareCarVideoPreviewItem>>,
    selectedVideoIndex: MutableIntState,
    selectedVideoUrl: MutableState<String>,
    selectedVideoIds: MutableState<List<Int>>,
) {
    when (tab.key) {
        "pricetag" -> {
            // The two price texts are passed in swapped order relative to the poster call,
            // matching pricetagRenderCar's face-first parameters.
            downloadCurrentPricetag(
                pricetagItem,
                pageData,
                defaultConfigSelections,
                car,
                entranceCopy,
                entranceTitle,
                shop,
                shareQrState,
                qrState,
                selectedPricetagId,
                scope,
                downloadBusy,
                context,
            )
        }

        "poster" -> {
            downloadCurrentPoster(
                car,
                posterItems,
                selectedPosterId,
                entranceTitle,
                entranceCopy,
                imageSelections,
                configSelections,
                defaultConfigSelections,
                pageData,
                shop,
                shareQrState,
                qrState,
                scope,
                downloadBusy,
                context,
            )
        }

        "video" -> {
            downloadSelectedVideo(
                mappedData,
                car,
                pageData,
                scope,
                videoBusy,
                videoItems,
                selectedVideoIndex,
                selectedVideoUrl,
                selectedVideoIds,
                context,
            )
        }

        else -> {
            // Other tab keys get a not-yet-adapted toast with the generic download label.
            Uni.showToast("${tab.key.downloadActionText()}正在适配中")
        }
    }
}

// The poster tab uses the selected poster's fuzzy index; other tabs use the shared fuzzy price type.
private fun currentShareFuzzyPriceType(
    tab: ShareCarTab,
    posterItems: MutableState<List<ShareCarPosterPreviewItem>>,
    selectedPosterId: MutableIntState,
    fuzzyPriceType: MutableIntState,
): Int {
    // The poster falls back to the first item when the id is missing; an empty list yields 0.
    if (tab.key == "poster") {
        val selectedIndex = posterItems.value
            .indexOfFirst { it.id == selectedPosterId.intValue }
            .coerceAtLeast(0)
        return posterItems.value.getOrNull(selectedIndex)?.fuzzyIndex ?: 0
    }
    return fuzzyPriceType.intValue
}

/**
 * Share title: in English a custom title wins; otherwise the server title, falling back to the
 * custom text when it is blank.
 */
private fun preparedShareTitle(
    shareTitleInput: MutableState<String>,
    languageCode: MutableState<ShareLayoutLanguageCode>,
    resolvedShareData: MutableState<ShareCarResolvedShareData>,
): String {
    val customTitle = shareTitleInput.value.trim()
    // With English and "X5" typed, "X5" is used even when the server sent a Chinese title.
    val shouldForceCustomEnglish =
        languageCode.value == ShareLayoutLanguageCode.En &&
        customTitle.isNotBlank()
    return if (shouldForceCustomEnglish) {
        customTitle
    } else {
        resolvedShareData.value.title.trim().ifBlank { customTitle }
    }
}

/**
 * English shares send no summary.
 */
private fun preparedShareSummary(
    languageCode: MutableState<ShareLayoutLanguageCode>,
    resolvedShareData: MutableState<ShareCarResolvedShareData>,
): String {
    return if (languageCode.value == ShareLayoutLanguageCode.En) {
        ""
    } else {
        resolvedShareData.value.summary.trim()
    }
}

// Falls back to the first page image, then to the car's first image.
private fun shareThumbUrl(
    resolvedShareData: MutableState<ShareCarResolvedShareData>,
    pageData: ShareCarPageData,
    car: ShareCarSourceCar,
): String {
    // Blank server image URL falls back to the first page image, then to the car's first image.
    return resolvedShareData.value.imageUrl.trim().ifBlank {
        pageData.imageUrls.firstOrNull().orEmpty()
    }.ifBlank {
        car.carImg?.first.orEmpty()
    }
}

/**
 * Mini program thumbnail: the server's card image wins, then the normal thumbnail chain.
 */
private fun shareMiniProgramThumbUrl(
    resolvedShareData: MutableState<ShareCarResolvedShareData>,
    pageData: ShareCarPageData,
    car: ShareCarSourceCar,
): String {
    return resolvedShareData.value.mpImageUrl.trim().ifBlank {
        shareThumbUrl(
            resolvedShareData = resolvedShareData,
            pageData = pageData,
            car = car,
        )
    }
}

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
    // Fresh when the cached tab index, car text and language equal the current ones and the cache
    // holds a link or image.
    val upToDate =
        indexState.value == savedIndexState.value &&
            textState.value == savedText.value &&
            languageState.value == savedLanguage.value &&
            (resolvedState.value.href.isNotBlank() || resolvedState.value.imageUrl.isNotBlank())
    // force skips the cache; no caller here passes it.
    if (!force && upToDate) {
        return true
    }

    // The runtime user id is read with getRuntimeUserId when the profile has none.
    val userId = userService.user.userId.takeIf { it > 0L } ?: userService.getRuntimeUserId()
    // Car store id, then shop store id, then the service's store id, each only when positive.
    val storeId = data.sourceCar.storeId.takeIf { it > 0L }
        ?: data.sourceShop.storeId.takeIf { it > 0L }
        ?: shopService.getStoreId()

    // Toasts are shown only when showProgress is true; the result is false either way.
    if (userId <= 0L || element.sbId <= 0L || storeId <= 0L) {
        if (showProgress) {
            Uni.showFailToast("数据异常，请返回重试")
        }
        return false
    }

    // The language at call time; compared again after the request to drop outdated answers.
    val code = savedLanguage.value
    if (showProgress) {
        Uni.showLoading("请稍候...")
    }
    return try {
        val resolved = when (tab.key) {
            "pdf" -> {
                var pdfElement = element
                // The PDF needs the bill details once to fill the raw payload and the detailed car.
                if (rawPayloadState.value.isEmpty()) {
                    requestShareCarBillDetails(data.sourceCar, data.sourceShop)?.let { detail ->
                        rawPayloadState.value = detail.rawPayload
                        val detailedCar = data.sourceCar.copy().mergeShareCarIntroduceDetail(detail.sourceCar)
                        shareCarService.initCarExtraPriceData(detailedCar)
                        carState.value = detailedCar
                        pdfElement = detailedCar.withLanguageCarSystem(code, systemState.value)
                    }
                }
                // PDF data uses the detail map merged with route values, the share name and the
                // current car text as title.
                requestShareCarPdfData(pdfElement, data.sourceShop, mergePdfRawCarPayload(rawPayloadState.value, data.rawCarPayload), data.shareName, code, savedText.value)
            }
            "link" -> requestShareCarTokenData(element, data.sourceShop, data.isStock, code, savedText.value, "链接", currentShareFuzzyPriceType(tab, posterItemsState, priceState, priceOffsetState))
            "video" -> requestShareCarTokenData(element, data.sourceShop, data.isStock, code, savedText.value, "视频", currentShareFuzzyPriceType(tab, posterItemsState, priceState, priceOffsetState))
            else -> requestShareCarTokenData(element, data.sourceShop, data.isStock, code, savedText.value, "海报", currentShareFuzzyPriceType(tab, posterItemsState, priceState, priceOffsetState))
        }
        // Hidden before checking the answer so later toasts are not covered.
        if (showProgress) {
            Uni.hideLoading()
        }
        // The language was switched while the request was running; this result is outdated.
        if (savedLanguage.value != code) {
            return false
        }
        // Only a link or image counts as usable; the cache keys are written along with the data so
        // later calls can reuse it.
        if (resolved != null && (resolved.href.isNotBlank() || resolved.imageUrl.isNotBlank())) {
            resolvedState.value = resolved
            indexState.value = savedIndexState.value
            textState.value = savedText.value
            languageState.value = code
            true
        } else {
            if (showProgress) {
                Uni.showFailToast("分享信息获取失败")
            }
            false
        }
    } catch (e: Exception) {
        // Exceptions end in false, logged, with a toast only in progress mode.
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
    enrichedSourceCar: MutableState<ShareCarSourceCar>,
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
    shop: ShareCarSourceShop,
    sourceHallQr: MutableState<ShareCarSourceQr>,
    sourceQr: MutableState<ShareCarSourceQr>,
    selectedPricetagIndex: MutableIntState,
    shareToTimeLine: Boolean,
) {
    // Runs the whole WeChat share in one coroutine so input flushing, data fetching and sharing
    // happen in order.
    scope.launch {
        try {
            // Flushes text input first so the car text compared below is the latest one.
            flushInputBeforeShare(
                manager,
                controller,
                activity = activity,
                requester,
            )
            // Stops here when share data cannot be fetched; that call already showed its own
            // toast.
            val ready = shopShareCarPageEnsureShareData(
                data = data,
                car,
                tab = tab,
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
            if (!ready) {
                return@launch
            }
            // The introduce text is copied silently, so it can be pasted alongside the share.
            copyIntro(introduceText, false)
            // 1 = 朋友圈，0 = 会话
            val shareScene = if (shareToTimeLine) 1 else 0
            // Title, summary and thumbnail come from the cached share data; shareType 1 is
            // moments, 0 is session.
            val messageConfig = MessageConfig(
                title = preparedShareTitle(carText, languageCode, resolvedShareData),
                description = preparedShareSummary(languageCode = languageCode, resolvedShareData = resolvedShareData),
                thumb = shareThumbUrl(
                    resolvedShareData = resolvedShareData,
                    data,
                    car = car,
                ),
                shareType = shareScene,
            )

            when (tab.key) {
                "poster", "pricetag" -> {
                    // 海报 / 价签分享前需要先导出当前模板图片。
                    Uni.showLoading("请稍候...")
                    // Poster and pricetag tabs share the rendered template image, not the cached
                    // image.
                    val shareImageUrl = exportCurrentTemplateShareImage(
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
                    // Hidden before the blank check so the fail toast is visible.
                    Uni.hideLoading()

                    if (shareImageUrl.isBlank()) {
                        Uni.showFailToast("分享失败")
                        return@launch
                    }

                    // 会话 / 朋友圈复用同一图片分享入口，只靠 scene 区分。
                    val shareResult = weChatService.shareImage(
                        imageUrl = shareImageUrl,
                        config = messageConfig,
                    )

                    if (!shareResult) {
                        Uni.showFailToast("分享失败")
                    }
                }

                "video" -> {
                    // The video tab shares a web URL: media URL first, then the link.
                    val resolvedShareMap = resolvedShareData.value
                    val shareWebUrl = resolvedShareMap.mediaUrl.ifBlank { resolvedShareMap.href }
                    if (shareWebUrl.isBlank()) {
                        Uni.showFailToast("分享信息获取失败")
                        return@launch
                    }

                    // 视频页优先分享视频地址，缺失时回退到 href。
                    val shareResult = weChatService.shareWeb(
                        url = shareWebUrl,
                        config = messageConfig,
                    )

                    if (!shareResult) {
                        Uni.showFailToast("分享失败")
                    }
                }

                else -> {
                    // Other tabs prefer the link, then the image, and fail when neither exists.
                    val shareResult = when {
                        resolvedShareData.value.href.isNotBlank() -> {
                            // 链接分享优先走 webpage，其次分享图片。
                            weChatService.shareWeb(
                                url = resolvedShareData.value.href,
                                config = messageConfig,
                            )
                        }

                        resolvedShareData.value.imageUrl.isNotBlank() -> {
                            weChatService.shareImage(
                                imageUrl = resolvedShareData.value.imageUrl,
                                config = messageConfig,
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
            shareCarLogger.error("[ShareCar] wechat share failed", error.message.orEmpty())
            Uni.showFailToast("分享失败")
        }
    }
}

// Prepares the share data, sends the mini-program card through WeChat,
// and falls back to the web share or a failure toast when that fails.
private fun shareMiniProgram(
    scope: CoroutineScope,
    manager: FocusManager,
    controller: SoftwareKeyboardController?,
    activity: Activity?,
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
    enrichedSourceCar: MutableState<ShareCarSourceCar>,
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
    sourceHallQr: MutableState<ShareCarSourceQr>,
    sourceQr: MutableState<ShareCarSourceQr>,
    selectedPricetagIndex: MutableIntState,
) {
    // Fetches share data first; without it nothing is shared.
    scope.launch {
        flushInputBeforeShare(manager, controller, activity, activityFocusRequester)
        if (!shopShareCarPageEnsureShareData(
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
            return@launch
        }
        val miniProgram = resolvedShareData.value.miniProgram
        // Without a card user name the WeChat session share is used instead.
        if (miniProgram.userName.isBlank()) {
            shopShareCarPageShareWechat(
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
            return@launch
        }
        // The introduce text is copied silently before the card opens.
        copyIntro(introduceText, false)
        val thumb = shareMiniProgramThumbUrl(resolvedShareData, data, car)
        // The card uses the server's webpage URL or the link, and scene 0 (session).
        val shared = weChatService.shareMiniProgram(
            MiniProgramConfig(
                webpageUrl = miniProgram.webpageUrl.ifBlank { resolvedShareData.value.href },
                userName = miniProgram.userName,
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
        // A failed card falls back to the session share when a link exists, otherwise shows the
        // fail toast.
        if (!shared) {
            if (resolvedShareData.value.href.isNotBlank()) {
                shopShareCarPageShareWechat(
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
    enrichedSourceCar: MutableState<ShareCarSourceCar>,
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
    sourceHallQr: MutableState<ShareCarSourceQr>,
    sourceQr: MutableState<ShareCarSourceQr>,
    selectedPricetagIndex: MutableIntState
) {
    // Flushes input and fetches share data before any share; a failed fetch stops silently.
    scope.launch {
        flushInputBeforeShare(focusManager, softwareKeyboardController, hostActivity, pageFocusRequester)
        val ok = shopShareCarPageEnsureShareData(
            pageData,
            displaySourceCar,
            currentTab,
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
            fuzzyPriceIndex
        )
        if (!ok) {
            return@launch
        }
        // The introduce text is copied before the share sheet opens.
        copyIntro(introduceText, false)
        try {
            // Poster and pricetag tabs export the rendered template and share the local file path
            // as an image.
            if (
                currentTab.key == "poster" ||
                currentTab.key == "pricetag"
            ) {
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
                // A blank path means export failed, shown as a fail toast.
                if (path.isBlank()) {
                    Uni.showFailToast("分享失败")
                    return@launch
                }
                shareService.startSystemShare(
                    ShareContent(
                        type = ShareType.IMAGE,
                        title = preparedShareTitle(carText, languageCode, resolvedShareData),
                        summary = preparedShareSummary(languageCode, resolvedShareData),
                        imageUrl = path
                    )
                )
                return@launch
            }
            // The video tab shares its media with a thumbnail only when a media URL exists;
            // otherwise it falls through to the link share.
            if (
                currentTab.key == "video" &&
                resolvedShareData.value.mediaUrl.isNotBlank()
            ) {
                shareService.startSystemShare(
                    ShareContent(
                        type = ShareType.VIDEO,
                        title = preparedShareTitle(carText, languageCode, resolvedShareData),
                        summary = preparedShareSummary(languageCode, resolvedShareData),
                        mediaUrl = resolvedShareData.value.mediaUrl,
                        imageUrl = shareThumbUrl(resolvedShareData, pageData, displaySourceCar)
                    )
                )
                Uni.showToast("请在系统分享面板选择企业微信")
                return@launch
            }
            // Without a link the user is told there is nothing to share.
            if (resolvedShareData.value.href.isBlank()) {
                Uni.showToast("暂无可复制链接")
                return@launch
            }
            shareService.startSystemShare(
                ShareContent(
                    type = ShareType.LINK,
                    title = preparedShareTitle(carText, languageCode, resolvedShareData),
                    summary = preparedShareSummary(languageCode, resolvedShareData),
                    href = resolvedShareData.value.href,
                    imageUrl = resolvedShareData.value.imageUrl
                )
            )
            // The system share sheet is used, so the user has to pick WeCom there.
            Uni.showToast("请在系统分享面板选择企业微信")
        } catch (error: Exception) {
            Uni.hideLoading()
            shareCarLogger.error("[ShareCar] wxwork share failed", error.message.orEmpty())
            Uni.showFailToast("分享失败")
        }
    }
}

// Shares the prepared car content to Douyin or Kuaishou. If the shop has not enabled live
// streaming for the chosen app, a dialog offers to open the live-streaming setup page instead.
private fun shopShareCarPageShareTargetApp(
  shop: ShareCarSourceShop,
  scope: CoroutineScope,
  liveAlertShown: MutableState<Boolean>,
  trackEvent: (String, Map<String, Any?>) -> Unit,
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
  detailRawCarPayload: MutableState<Map<String, Any?>>,
  enrichedSourceCar: MutableState<ShareCarSourceCar>,
  isDouyin: Boolean,
) {
  // Each app has its own live flag on the shop; without it the user is offered the live-streaming
  // page.
  val enabled = if (isDouyin) shop.dyLive else shop.ksLive
  if (!enabled) {
    val platformName = if (isDouyin) "抖音" else "快手"
    // The live-streaming page gets index 0 for Douyin and 1 for Kuaishou.
    val sourceIndex = if (isDouyin) 0 else 1
    Uni.showModal(
      title = "提示",
      content = "您暂未开通${platformName}直播功能",
      showCancel = true,
      confirmText = "去开通",
      cancelText = "取消",
    ) { result ->
      if (result.confirm) {
        // Navigation goes through saveSnapshotAndNavigate so the page is restored on return.
        saveSnapshotAndNavigate(
          liveAlertShown,
          trackEvent,
          currentTabIndex = currentTabIndex,
          selectedPosterIndex = selectedPosterIndex,
          pageIndex,
          selectedImageIndex,
          selectedCarIndex,
          carText = carText,
          introduceText = introduceText,
          shareTitle,
          languageCode = languageCode,
          isAutoShare,
          qrSource,
          qrSourceResolved,
          isLoading,
          isSharing,
          shareLanguageCode,
          carSystemEn = carSystemEn,
          fuzzyPriceIndex = fuzzyPriceIndex,
          posterItems = posterItems,
          pricetagItems = pricetagItems,
          videoItems = videoItems,
          imageSelections,
          configSelections,
          extraImageSelections,
          tagList,
          selectedTag,
          selectedIndices,
          isPriceVisible,
          isFocused,
          "pages/payment/live-streaming/liveStreaming",
          mapOf("index" to sourceIndex),
        )
      }
    }
    return
  }

  // The share runs only when live streaming is enabled.
  scope.launch {
    flushInputBeforeShare(
      focusManager = focusManager,
      softwareKeyboardController = softwareKeyboardController,
      hostActivity,
      pageFocusRequester,
    )
    val prepared = shopShareCarPageEnsureShareData(
      pageData,
      displaySourceCar,
      currentTab,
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
    if (!prepared) {
      return@launch
    }
    copyIntro(
      introduceText,
      false,
    )
    // A link share wins and carries the mini program card; otherwise an image share; with neither
    // the share fails.
    val hasLink = resolvedShareData.value.href.isNotBlank()
    val hasImage = resolvedShareData.value.imageUrl.isNotBlank()
    if (!hasLink && !hasImage) {
      Uni.showFailToast("分享信息获取失败")
      return@launch
    }
    val content = if (hasLink) {
      ShareContent(
        type = ShareType.LINK,
        title = preparedShareTitle(carText, languageCode, resolvedShareData),
        summary = preparedShareSummary(languageCode, resolvedShareData),
        href = resolvedShareData.value.href,
        imageUrl = resolvedShareData.value.imageUrl,
        miniProgram = resolvedShareData.value.miniProgram.toShareMiniProgramConfig(),
      )
    } else {
      ShareContent(
        type = ShareType.IMAGE,
        title = preparedShareTitle(carText, languageCode, resolvedShareData),
        summary = preparedShareSummary(languageCode, resolvedShareData),
        imageUrl = resolvedShareData.value.imageUrl,
      )
    }
    // Only the share call is guarded; earlier steps report their own failures.
    try {
      if (isDouyin) {
        shareService.startDouyinShare(content)
      } else {
        shareService.startKuaishouShare(content)
      }
    } catch (error: Exception) {
      shareCarLogger.error("[ShareCar] target app share failed", error.message ?: "")
      Uni.showFailToast("分享失败")
    }
  }
}

private fun ShopShareCarPage_copyShareLink(
    scope: CoroutineScope,
    focusManager: FocusManager,
    softwareKeyboardController: SoftwareKeyboardController?,
    hostActivity: Activity?,
    pageFocusRequester: FocusRequester,
    pageData: ShareCarPageData,
    displaySourceCar: ShareCarSourceCar,
    currentTab: ShareCarTab,
    resolvedShareTabIndex: MutableIntState,
    currentTabIndex: MutableIntState,
    resolvedShareCarText: MutableState<String>,
    carText: MutableState<String>,
    resolvedShareLanguageCode: MutableState<ShareLayoutLanguageCode>,
    languageCode: MutableState<ShareLayoutLanguageCode>,
    resolvedShareData: MutableState<ShareCarResolvedShareData>,
    detailRawCarPayload: MutableState<Map<String, Any?>>,
    enrichedSourceCar: MutableState<ShareCarSourceCar>,
    carSystemEn: MutableState<String>,
    posterItems: MutableState<List<ShareCarPosterPreviewItem>>,
    selectedPosterIndex: MutableIntState,
    fuzzyPriceIndex: MutableIntState
) {
    // Copies the current share link; flushing input first makes the cache check see the latest car
    // text.
    scope.launch {
        // 复制前先收起输入 保证输入内容已写入状态
        flushInputBeforeShare(
            focusManager,
            softwareKeyboardController,
            hostActivity,
            pageFocusRequester
        )
        val ready = shopShareCarPageEnsureShareData(
            pageData,
            displaySourceCar,
            currentTab,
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
            fuzzyPriceIndex
        )
        // Stops quietly when data could not be fetched; the fetch already showed a toast.
        if (!ready) return@launch
        // A PDF or image share may have no link, so a hint is shown instead of copying.
        if (resolvedShareData.value.href.isBlank()) {
            Uni.showToast("\u6682\u65e0\u53ef\u590d\u5236\u94fe\u63a5")
            return@launch
        }
        Uni.setClipboardData(resolvedShareData.value.href)
        Uni.showSuccessToast("\u94fe\u63a5\u5df2\u590d\u5236")
    }
}

/**
 * Back on this page from a child page (the observer sees ON_RESUME while navigatingToChild is set):
 * the child's results are applied, the shop is reloaded and the return is finished.
 */
private fun observeShareCarPageLifecycle(
    lifecycleOwner: LifecycleOwner,
    navigatingToChild: MutableState<Boolean>,
    scope: CoroutineScope,
    storage: StorageUtil,
    posterImageSelections: MutableState<List<ShareCarImageSelection>>,
    pricetagItems: MutableState<List<ShareCarPricetagPreviewItem>>,
    selectedPricetagIndex: MutableIntState,
    videoImageSelections: MutableState<List<ShareCarImageSelection>>,
    videoAudioUrl: MutableState<String>,
    videoAudioPoints: MutableState<List<Int>>,
    defaultConfigSelections: List<ShareCarConfigSelection>,
    posterConfigSelections: MutableState<List<ShareCarConfigSelection>>,
    pageData: ShareCarPageData,
    currentTabIndex: MutableIntState,
    pagerState: PagerState,
    selectedVideoIndex: MutableIntState,
    videoItems: MutableState<List<ShareCarVideoPreviewItem>>,
    videoCustomBgUrls: MutableState<List<String>>,
    pageReturnReady: MutableState<Boolean>,
    currentShop: MutableState<Shop?>,
    onBack: () -> Unit,
    pendingLeaveAfterRestore: MutableState<Boolean>,
): DisposableEffectResult {
    // Ignores every event except ON_RESUME after a child navigation, so ordinary resumes leave
    // state alone.
    val observer = LifecycleEventObserver { _, event ->
        if (event != Lifecycle.Event.ON_RESUME || !navigatingToChild.value) return@LifecycleEventObserver
        consumeModifyResults(
            storage, posterImageSelections, pricetagItems, selectedPricetagIndex, videoImageSelections,
            videoAudioUrl, videoAudioPoints, defaultConfigSelections, posterConfigSelections, pageData, scope,
            currentTabIndex, pagerState, selectedVideoIndex, videoItems, videoCustomBgUrls
        )
        // Lowered before finishing, so a second resume does not consume results again.
        navigatingToChild.value = false
        // The shop is reloaded because a child page such as the VIP or manager page may have
        // changed it.
        scope.launch { loadCurrentShopIntoState(pageData, currentShop) }
        finishChildReturn(scope, pageReturnReady, navigatingToChild, onBack, pendingLeaveAfterRestore)
    }
    // The observer is registered immediately; removal is left to the returned dispose result.
    lifecycleOwner.lifecycle.addObserver(observer)
    // The dispose result removes the observer from this lifecycle owner.
    return ShopShareCarPageDisposeEffect(lifecycleOwner, observer, navigatingToChild)
}

/**
 * One pager page: picks the tab component by key and wires its callbacks to the top-level helpers
 * with the page's shared state.
 */
@Composable
private fun PagerScope.ShopShareCarPage_pagerPage(
    pageData: ShareCarPageData,
    carTextEdited: MutableState<Boolean>,
    carText: MutableState<String>,
    introduceTextEdited: MutableState<Boolean>,
    introduceText: MutableState<String>,
    retailPriceText: String,
    fuzzyPriceIndex: MutableIntState,
    resolvedShareTabIndex: MutableIntState,
    resolvedShareCarText: MutableState<String>,
    scope: CoroutineScope,
    currentTabIndex: MutableIntState,
    selectedPosterIndex: MutableIntState,
    selectedPricetagIndex: MutableIntState,
    selectedVideoIndex: MutableIntState,
    introduceIndex: MutableIntState,
    showLang: MutableState<Boolean>,
    sourceQr: MutableState<ShareCarSourceQr>,
    sourceHallQr: MutableState<ShareCarSourceQr>,
    lastAutoLanguageCode: MutableState<ShareLayoutLanguageCode>,
    carSystemEn: MutableState<String>,
    posterItems: MutableState<List<ShareCarPosterPreviewItem>>,
    pricetagItems: MutableState<List<ShareCarPricetagPreviewItem>>,
    videoItems: MutableState<List<ShareCarVideoPreviewItem>>,
    posterImageSelections: MutableState<List<ShareCarImageSelection>>,
    posterConfigSelections: MutableState<List<ShareCarConfigSelection>>,
    videoImageSelections: MutableState<List<ShareCarImageSelection>>,
    videoCustomBgUrls: MutableState<List<String>>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    displaySourceCar: ShareCarSourceCar,
    introduceRemarks: MutableState<String>,
    selectedPosterItem: ShareCarPosterPreviewItem?,
    posterRenderData: ShareCarMappedData,
    defaultConfigSelections: List<ShareCarConfigSelection>,
    displaySourceShop: ShareCarSourceShop,
    hallPriceText: String,
    previewPageData: ShareCarPageData,
    canSwitchLanguage: Boolean,
    storage: StorageUtil,
    pricetagRenderData: ShareCarMappedData,
    pricetagRenderDataList: List<ShareCarMappedData>,
    selectedPricetagItem: ShareCarPricetagPreviewItem?,
    videoRenderData: ShareCarMappedData,
    videoFuzzyQr: MutableState<ShareCarSourceQr?>,
    navigatingToChild: MutableState<Boolean>,
    customText: MutableState<String>,
    languageCode: MutableState<ShareLayoutLanguageCode>,
    videoAudioUrl: MutableState<String>,
    videoAudioPoints: MutableState<List<Int>>,
    pageReturnReady: MutableState<Boolean>,
    pendingLeaveAfterRestore: MutableState<Boolean>,
    customTextEditing: MutableState<Boolean>,
    page: Int
) {
    // 页码超出 tab 范围时不渲染
    val tab = pageData.tabs.getOrNull(page) ?: return
    // Every child route from a component goes through saveSnapshotAndNavigate, so the page
    // restores on return.
    val navigateToChild: (String, Map<String, Any?>) -> Unit = { route, args ->
        saveSnapshotAndNavigate(
            navigatingToChild, onNavigate, currentTabIndex, selectedPosterIndex, selectedPricetagIndex,
            selectedVideoIndex, introduceIndex, carText, introduceText, customText, languageCode, showLang, sourceQr,
            sourceHallQr, carTextEdited, introduceTextEdited, lastAutoLanguageCode, carSystemEn, fuzzyPriceIndex,
            posterItems, pricetagItems, videoItems, posterImageSelections, posterConfigSelections,
            videoImageSelections, videoCustomBgUrls, videoAudioUrl, videoAudioPoints, pageReturnReady,
            pendingLeaveAfterRestore, route, args
        )
    }
    // Typing marks the text as edited, so the automatic rebuild keeps it.
    val onIntroduceTextChange: (String) -> Unit = {
        introduceTextEdited.value = true
        introduceText.value = it
    }
    // Same rule for the car text.
    val onCarTextChange: (String) -> Unit = {
        carTextEdited.value = true
        carText.value = it
    }
    // Taps toggle the store's front (4) or tail (5) text; long presses open the editor for the
    // same index.
    val onCustomFrontClick = { customIntroduce(scope, pageData, introduceText, introduceTextEdited, 4) }
    val onCustomTailClick = { customIntroduce(scope, pageData, introduceText, introduceTextEdited, 5) }
    val onCustomFrontLongPress = { modifyIntroduce(pageData, navigateToChild, 4) }
    val onCustomTailLongPress = { modifyIntroduce(pageData, navigateToChild, 5) }
    // Switching mode rebuilds the text with the normal QR and the remarks.
    val onSwitchIntroduceClick = {
        switchIntroduceText(
            displaySourceCar, pageData, introduceIndex, introduceTextEdited, sourceQr, introduceRemarks, introduceText
        )
    }
    // Copy with toasts, unlike the silent copy in share flows.
    val onCopyIntroduceClick: () -> Unit = { copyIntro(introduceText) }
    // Wraps the tab content in a vertical scroll with trailing space.
    ShareCarScrollableContent {
        // Tab keys other than these five render nothing.
        when (tab.key) {
            "poster" -> ShareCarPosterComponent(
                items = posterItems.value,
                selectedIndex = selectedPosterIndex.intValue,
                renderData = posterRenderData,
                exportNodeId = "share_car_poster_snapshot_node",
                showShoufuButton = selectedPosterItem?.showShoufu == true,
                showConfigButton = selectedPosterItem?.showConfig == true,
                carType = displaySourceCar.carType.ifBlank { "私家车" },
                introduceText = introduceText.value,
                isSold = !pageData.isStock,
                onItemClick = {
                    openPosterPreview(previewPageData, displaySourceCar, pageData, canSwitchLanguage, storage, posterItems,
                        selectedPosterIndex, retailPriceText, hallPriceText, posterImageSelections, posterConfigSelections,
                        defaultConfigSelections, displaySourceShop, sourceHallQr, sourceQr, selectedPricetagIndex, languageCode,
                        navigatingToChild, onNavigate, currentTabIndex, selectedVideoIndex, introduceIndex, carText, introduceText,
                        customText, showLang, carTextEdited, introduceTextEdited, lastAutoLanguageCode, carSystemEn, fuzzyPriceIndex,
                        pricetagItems, videoItems, videoImageSelections, videoCustomBgUrls, videoAudioUrl, videoAudioPoints,
                        pageReturnReady, pendingLeaveAfterRestore, it)
                },
                onItemSelect = { selectedPosterIndex.intValue = it },
                onFuzzyPriceClick = {
                    updatePosterFuzzyPrice(retailPriceText, scope, posterItems, selectedPosterIndex, displaySourceCar, pageData, languageCode, false)
                },
                onShowDownPaymentClick = {
                    updatePosterFuzzyPrice(retailPriceText, scope, posterItems, selectedPosterIndex, displaySourceCar, pageData, languageCode, true)
                },
                onReplaceImageClick = {
                    openPosterModifyImage(storage, posterImageSelections, navigatingToChild, onNavigate, currentTabIndex,
                        selectedPosterIndex, selectedPricetagIndex, selectedVideoIndex, introduceIndex, carText, introduceText,
                        customText, languageCode, showLang, sourceQr, sourceHallQr, carTextEdited, introduceTextEdited,
                        lastAutoLanguageCode, carSystemEn, fuzzyPriceIndex, posterItems, pricetagItems, videoItems,
                        posterConfigSelections, videoImageSelections, videoCustomBgUrls, videoAudioUrl, videoAudioPoints,
                        pageReturnReady, pendingLeaveAfterRestore)
                },
                onReplaceConfigClick = {
                    openPosterModifyConfig(displaySourceCar, storage, posterConfigSelections, navigatingToChild, onNavigate,
                        currentTabIndex, selectedPosterIndex, selectedPricetagIndex, selectedVideoIndex, introduceIndex, carText,
                        introduceText, customText, languageCode, showLang, sourceQr, sourceHallQr, carTextEdited, introduceTextEdited,
                        lastAutoLanguageCode, carSystemEn, fuzzyPriceIndex, posterItems, pricetagItems, videoItems,
                        posterImageSelections, videoImageSelections, videoCustomBgUrls, videoAudioUrl, videoAudioPoints,
                        pageReturnReady, pendingLeaveAfterRestore)
                },
                onBatchDownloadClick = {
                    openPosterBatchDownload(storage, posterItems, selectedPosterIndex, pageData, posterImageSelections,
                        posterConfigSelections, navigatingToChild, onNavigate, currentTabIndex, selectedPricetagIndex,
                        selectedVideoIndex, introduceIndex, carText, introduceText, customText, languageCode, showLang, sourceQr,
                        sourceHallQr, carTextEdited, introduceTextEdited, lastAutoLanguageCode, carSystemEn, fuzzyPriceIndex,
                        pricetagItems, videoItems, videoImageSelections, videoCustomBgUrls, videoAudioUrl, videoAudioPoints,
                        pageReturnReady, pendingLeaveAfterRestore)
                },
                onIntroduceTextChange = onIntroduceTextChange,
                onCustomFrontClick = onCustomFrontClick,
                onCustomTailClick = onCustomTailClick,
                onCustomFrontLongPress = onCustomFrontLongPress,
                onCustomTailLongPress = onCustomTailLongPress,
                onSwitchIntroduceClick = onSwitchIntroduceClick,
                onCopyIntroduceClick = onCopyIntroduceClick
            )

            "pricetag" -> ShareCarPricetagComponent(
                items = pricetagItems.value,
                renderData = pricetagRenderData,
                perItemRenderDataList = pricetagRenderDataList,
                selectedIndex = selectedPricetagIndex.intValue,
                exportNodeId = "share_car_pricetag_snapshot_node",
                showShoufuButton = selectedPricetagItem?.showShoufu == true,
                showImageButton = selectedPricetagItem?.showImg == true,
                showConfigButton = selectedPricetagItem?.showConfig == true,
                showCustomTextButton = selectedPricetagItem?.showCustomText == true,
                showCustomInput = customTextEditing.value,
                customText = selectedPricetagItem?.customText.orEmpty(),
                introduceText = introduceText.value,
                onItemClick = {
                    openPricetagPreview(previewPageData, pricetagRenderDataList, pricetagRenderData, displaySourceCar, pageData,
                        canSwitchLanguage, defaultConfigSelections, storage, pricetagItems, selectedPricetagIndex, customTextEditing,
                        selectedPosterIndex, languageCode, navigatingToChild, onNavigate, currentTabIndex, selectedVideoIndex,
                        introduceIndex, carText, introduceText, customText, showLang, sourceQr, sourceHallQr, carTextEdited,
                        introduceTextEdited, lastAutoLanguageCode, carSystemEn, fuzzyPriceIndex, posterItems, videoItems,
                        posterImageSelections, posterConfigSelections, videoImageSelections, videoCustomBgUrls, videoAudioUrl,
                        videoAudioPoints, pageReturnReady, pendingLeaveAfterRestore, it)
                },
                onFuzzyPriceClick = {
                    updatePricetagFuzzyPrice(hallPriceText, scope, pricetagItems, selectedPricetagIndex, displaySourceCar, pageData, languageCode, fuzzyPriceIndex)
                },
                onShowDownPaymentClick = {
                    updatePricetagFuzzyPrice(hallPriceText, scope, pricetagItems, selectedPricetagIndex, displaySourceCar, pageData, languageCode, fuzzyPriceIndex, true)
                },
                onReplaceImageClick = {
                    openPricetagModifyImage(selectedPricetagItem, pageData, storage, navigatingToChild, onNavigate, currentTabIndex,
                        selectedPosterIndex, selectedPricetagIndex, selectedVideoIndex, introduceIndex, carText, introduceText,
                        customText, languageCode, showLang, sourceQr, sourceHallQr, carTextEdited, introduceTextEdited,
                        lastAutoLanguageCode, carSystemEn, fuzzyPriceIndex, posterItems, pricetagItems, videoItems,
                        posterImageSelections, posterConfigSelections, videoImageSelections, videoCustomBgUrls, videoAudioUrl,
                        videoAudioPoints, pageReturnReady, pendingLeaveAfterRestore)
                },
                onReplaceConfigClick = {
                    openPricetagModifyConfig(selectedPricetagItem, displaySourceCar, defaultConfigSelections, storage,
                        navigatingToChild, onNavigate, currentTabIndex, selectedPosterIndex, selectedPricetagIndex, selectedVideoIndex,
                        introduceIndex, carText, introduceText, customText, languageCode, showLang, sourceQr, sourceHallQr,
                        carTextEdited, introduceTextEdited, lastAutoLanguageCode, carSystemEn, fuzzyPriceIndex, posterItems,
                        pricetagItems, videoItems, posterImageSelections, posterConfigSelections, videoImageSelections,
                        videoCustomBgUrls, videoAudioUrl, videoAudioPoints, pageReturnReady, pendingLeaveAfterRestore)
                },
                onCustomTextClick = { customTextEditing.value = !customTextEditing.value },
                onCustomTextChange = { text ->
                    updateSelectedPricetagItem(pricetagItems, selectedPricetagIndex) { it.copy(customText = text) }
                },
                onBatchDownloadClick = {
                    openPricetagBatchDownload(selectedPricetagItem, storage, pageData, defaultConfigSelections, navigatingToChild,
                        onNavigate, currentTabIndex, selectedPosterIndex, selectedPricetagIndex, selectedVideoIndex, introduceIndex,
                        carText, introduceText, customText, languageCode, showLang, sourceQr, sourceHallQr, carTextEdited,
                        introduceTextEdited, lastAutoLanguageCode, carSystemEn, fuzzyPriceIndex, posterItems, pricetagItems, videoItems,
                        posterImageSelections, posterConfigSelections, videoImageSelections, videoCustomBgUrls, videoAudioUrl,
                        videoAudioPoints, pageReturnReady, pendingLeaveAfterRestore)
                },
                onDesignClick = { showCustomPricetagDesignModal() },
                onIntroduceTextChange = onIntroduceTextChange,
                onCustomFrontClick = onCustomFrontClick,
                onCustomTailClick = onCustomTailClick,
                onCustomFrontLongPress = onCustomFrontLongPress,
                onCustomTailLongPress = onCustomTailLongPress,
                onSwitchIntroduceClick = onSwitchIntroduceClick,
                onCopyIntroduceClick = onCopyIntroduceClick
            )

            "video" -> ShareCarVideoComponent(
                items = videoItems.value,
                renderData = videoRenderData,
                selectedIndex = selectedVideoIndex.intValue,
                introduceText = introduceText.value,
                onItemClick = {
                    openVideoPreview(videoRenderData, displaySourceCar, pageData, storage, videoItems, selectedVideoIndex,
                        videoAudioUrl, videoAudioPoints, navigatingToChild, onNavigate, currentTabIndex, selectedPosterIndex,
                        selectedPricetagIndex, introduceIndex, carText, introduceText, customText, languageCode, showLang, sourceQr,
                        sourceHallQr, carTextEdited, introduceTextEdited, lastAutoLanguageCode, carSystemEn, fuzzyPriceIndex,
                        posterItems, pricetagItems, posterImageSelections, posterConfigSelections, videoImageSelections,
                        videoCustomBgUrls, pageReturnReady, pendingLeaveAfterRestore, it)
                },
                onFuzzyPriceClick = {
                    updateVideoFuzzyPrice(retailPriceText, scope, fuzzyPriceIndex, displaySourceCar, pageData, languageCode, videoFuzzyQr)
                },
                onReplaceAudioClick = {
                    openVideoModifyAudio(storage, videoAudioUrl, videoAudioPoints, navigatingToChild, onNavigate, currentTabIndex,
                        selectedPosterIndex, selectedPricetagIndex, selectedVideoIndex, introduceIndex, carText, introduceText,
                        customText, languageCode, showLang, sourceQr, sourceHallQr, carTextEdited, introduceTextEdited,
                        lastAutoLanguageCode, carSystemEn, fuzzyPriceIndex, posterItems, pricetagItems, videoItems,
                        posterImageSelections, posterConfigSelections, videoImageSelections, videoCustomBgUrls, pageReturnReady,
                        pendingLeaveAfterRestore)
                },
                onReplaceImageClick = {
                    openVideoModifyImage(storage, videoImageSelections, navigatingToChild, onNavigate, currentTabIndex,
                        selectedPosterIndex, selectedPricetagIndex, selectedVideoIndex, introduceIndex, carText, introduceText,
                        customText, languageCode, showLang, sourceQr, sourceHallQr, carTextEdited, introduceTextEdited,
                        lastAutoLanguageCode, carSystemEn, fuzzyPriceIndex, posterItems, pricetagItems, videoItems,
                        posterImageSelections, posterConfigSelections, videoCustomBgUrls, videoAudioUrl, videoAudioPoints,
                        pageReturnReady, pendingLeaveAfterRestore)
                },
                onCustomBgClick = {
                    openVideoCustomBgCropper(navigatingToChild, currentTabIndex, selectedPosterIndex, selectedPricetagIndex,
                        selectedVideoIndex, introduceIndex, carText, introduceText, customText, languageCode, showLang, sourceQr,
                        sourceHallQr, carTextEdited, introduceTextEdited, lastAutoLanguageCode, carSystemEn, fuzzyPriceIndex,
                        posterItems, pricetagItems, videoItems, posterImageSelections, posterConfigSelections, videoImageSelections,
                        videoCustomBgUrls, videoAudioUrl, videoAudioPoints, onNavigate, pageReturnReady, pendingLeaveAfterRestore)
                },
                onIntroduceTextChange = onIntroduceTextChange,
                onCustomFrontClick = onCustomFrontClick,
                onCustomTailClick = onCustomTailClick,
                onCustomFrontLongPress = onCustomFrontLongPress,
                onCustomTailLongPress = onCustomTailLongPress,
                onSwitchIntroduceClick = onSwitchIntroduceClick,
                onCopyIntroduceClick = onCopyIntroduceClick
            )

            "link" -> ShareCarLinkComponent(
                carImage = pageData.carImage,
                carText = carText.value,
                introduceText = introduceText.value,
                onCarTextChange = onCarTextChange,
                onIntroduceTextChange = onIntroduceTextChange,
                onFuzzyPriceClick = { updateLinkFuzzyPrice(retailPriceText, fuzzyPriceIndex, resolvedShareTabIndex, resolvedShareCarText) },
                onSwitchCarTextClick = { onCarTextChange(carText.value.switchCarPrefix()) },
                onCustomFrontClick = onCustomFrontClick,
                onCustomTailClick = onCustomTailClick,
                onCustomFrontLongPress = onCustomFrontLongPress,
                onCustomTailLongPress = onCustomTailLongPress,
                onSwitchIntroduceClick = onSwitchIntroduceClick,
                onCopyIntroduceClick = onCopyIntroduceClick
            )

            "pdf" -> ShareCarPdfComponent(
                carImage = pageData.carImage,
                carText = carText.value,
                introduceText = introduceText.value,
                onCarTextChange = onCarTextChange,
                onIntroduceTextChange = onIntroduceTextChange,
                onSwitchCarTextClick = { onCarTextChange(carText.value.switchPdfPrefix()) },
                onCustomFrontClick = onCustomFrontClick,
                onCustomTailClick = onCustomTailClick,
                onCustomFrontLongPress = onCustomFrontLongPress,
                onCustomTailLongPress = onCustomTailLongPress,
                onSwitchIntroduceClick = onSwitchIntroduceClick,
                onCopyIntroduceClick = onCopyIntroduceClick
            )
        }
    }
}


/**
 * Horizontally scrolling tab row: each tab has a title and an underline shown only when selected.
 */
@Composable
private fun ShareCarTabBar(
    tabs: List<ShareCarTab>,
    selectedIndex: Int,
    activeColor: Color,
    inactiveColor: Color,
    onTabClick: (Int) -> Unit,
) {
    // Fixed height of 44 dp; the row scrolls when titles are wider than the screen.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .horizontalScroll(rememberScrollState())
            .background(colorResource(id = R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        tabs.forEachIndexed { index, tab ->
            val isFirst = index == 0
            // The first tab gets a left press position with 15 dp; others press tight on both
            // sides.
            Column(
                modifier = Modifier
                    .height(44.dp)
                    .pressEffectClickable(
                        position = if (isFirst) PressPosition.Left else PressPosition.Normal,
                        tightSides = if (isFirst) setOf(PressSide.Right) else setOf(PressSide.Left, PressSide.Right),
                        if (isFirst) 15.dp else 0.dp,
                    ) {
                        onTabClick(index)
                    },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(modifier = Modifier.height(9.dp))
                // Bold title and a coloured underline mark the selected tab.
                val isSelected = index == selectedIndex
                Text(
                    text = tab.title,
                    color = if (isSelected) activeColor else inactiveColor,
                    fontSize = displayService.getFontSize(15f).sp,
                    fontWeight = if (isSelected) androidx.compose.ui.text.font.FontWeight.Bold else androidx.compose.ui.text.font.FontWeight.Normal,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1
                )
            // The unselected underline is transparent, so tabs keep the same height.
            Box(
                modifier = Modifier
                    .padding(top = 3.dp)
                    .width(48.dp)
                    .height(3.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(
                        if (isSelected) colorResource(id = R.color.color_C40000) else Color.Transparent
                    )
            )
            }
        }
    }
}

/**
 * Column that scrolls vertically and ends with 20 dp of space below the content.
 */
@Composable
private fun ShareCarScrollableContent(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.Start
    ) {
        content()
        Spacer(modifier = Modifier.height(20.dp))
    }
}

/**
 * Builds the bottom action list for a tab: WeChat, moments and WeCom always, mini program, Douyin
 * and Kuaishou on the link tab, print and design on the pricetag tab.
 */
private fun shareCarActionItems(
    tabKey: String,
    languageCode: ShareLayoutLanguageCode,
    sourceShop: ShareCarSourceShop,
    onWechatClick: () -> Unit = {},
    onMiniProgramClick: () -> Unit = {},
    onMomentsClick: () -> Unit = {},
    onWxWorkClick: () -> Unit = {},
    onCopyLinkClick: () -> Unit = {},
    onDownloadClick: () -> Unit = {},
    onPrintPricetagClick: () -> Unit = {},
    onDouyinClick: () -> Unit = {},
    onKuaishouClick: () -> Unit = {},
    onDesignClick: () -> Unit = {}
): List<ShareLayoutActionItem> {
    val isLink = tabKey == "link"
    val isPricetag = tabKey == "pricetag"
    // Link and PDF tabs copy a link; other tabs download.
    val isCopy = isLink || tabKey == "pdf"
    val languageName = if (languageCode == ShareLayoutLanguageCode.Zh) "\u4e2d\u6587" else "\u82f1\u6587"

    return buildList {
        add(
            ShareLayoutActionItem(
                key = "wechat",
                iconRes = R.drawable.share_wx,
                text = if (isLink) "\u5fae\u4fe1\u94fe\u63a5" else "\u5fae\u4fe1\u597d\u53cb",
                onClick = onWechatClick,
                showBadge = true
            )
        )

        // The mini program item is wider and shows a badge.
        if (isLink) {
            add(
                ShareLayoutActionItem(
                    key = "mini_program",
                    iconRes = R.drawable.share_wx,
                    text = "\u5fae\u4fe1\u5c0f\u7a0b\u5e8f",
                    onClick = onMiniProgramClick,
                    widthDp = 84f,
                    showBadge = true,
                    iconPaddingHorizontal = 2f,
                    iconPaddingVertical = 2f
                )
            )
        }

        add(
            ShareLayoutActionItem(
                key = "moments",
                iconRes = R.drawable.pyq,
                text = "\u670b\u53cb\u5708",
                onClick = onMomentsClick
            )
        )

        add(
            ShareLayoutActionItem(
                key = "wxwork",
                iconRes = R.drawable.wxwork,
                text = "\u4f01\u4e1a\u5fae\u4fe1",
                onClick = onWxWorkClick
            )
        )

        if (isPricetag) {
            add(
                ShareLayoutActionItem(
                    key = "print",
                    iconRes = R.drawable.print,
                    text = "\u6253\u5370\u4ef7\u7b7e",
                    onClick = onPrintPricetagClick
                )
            )
        }

        // One item switches between copy and download by tab.
        add(
            ShareLayoutActionItem(
                key = "copy_or_download",
                iconRes = if (isCopy) R.drawable.copy else R.drawable.download_btn,
                text = if (isCopy) "\u590d\u5236\u94fe\u63a5" else tabKey.downloadActionText(),
                onClick = { if (isCopy) onCopyLinkClick() else onDownloadClick() }
            )
        )

        // Each app's icon shows whether the shop has its live streaming enabled.
        if (isLink) {
            add(
                ShareLayoutActionItem(
                    key = "douyin",
                    iconRes = if (sourceShop.dyLive) R.drawable.douyin1 else R.drawable.douyin2,
                    text = "\u6296\u97f3",
                    onClick = onDouyinClick
                )
            )
            add(
                ShareLayoutActionItem(
                    key = "kuaishou",
                    iconRes = if (sourceShop.ksLive) R.drawable.kuaishou1 else R.drawable.kuaishou2,
                    text = "\u5feb\u624b",
                    onClick = onKuaishouClick
                )
            )
        }

        if (isPricetag) {
            add(
                ShareLayoutActionItem(
                    key = "design",
                    iconRes = R.drawable.design,
                    text = "\u81ea\u5b9a\u4e49\u4ef7\u7b7e",
                    onClick = onDesignClick,
                    widthDp = 72f,
                    iconPaddingHorizontal = 4f,
                    iconPaddingVertical = 4f,
                    maxLines = 1
                )
            )
        }
    }.mapIndexed { index, item ->
        // The first action's key carries the share language.
        if (index == 0 && languageName.isNotBlank()) {
            // Only the first item's key changes, so it is rebuilt when the language changes.
            item.copy(key = "${item.key}_$languageName")
        } else {
            item
        }
    }
}

/**
 * Builds render data for a car; any exception yields createDefaultShareCarMappedData instead, so
 * the page always has render data.
 */
internal fun buildShareCarRenderData(
    sourceCar: ShareCarSourceCar,
    imageUrls: List<String>,
    sourceShop: ShareCarSourceShop,
    sourceQr: ShareCarSourceQr,
    hall: Boolean = false,
    imageSelections: List<ShareCarImageSelection>? = null,
    configSelections: List<ShareCarConfigSelection>? = null
): ShareCarMappedData {
    return runCatching {
        // Without explicit choices every image is used, selected, in order.
        val selections = imageSelections ?: imageUrls.toShareCarImageSelections()
        val configs = configSelections ?: emptyList()
        shareCarService.get(
            ShareCarGetParams(
                car = sourceCar,
                imgList = selections,
                configList = configs,
                shop = sourceShop,
                qrcode = sourceQr,
                hall = hall
            )
        )
    }.getOrElse {
        createDefaultShareCarMappedData()
    }
}

/**
 * Marks every URL selected, with index and sort index equal to its position.
 */
private fun List<String>.toShareCarImageSelections(): List<ShareCarImageSelection> {
    return mapIndexed { index, url ->
        ShareCarImageSelection(
            url = url,
            selected = true,
            index = index,
            sortIndex = index
        )
    }
}

/**
 * Payload for the poster preview page: live item lists, selections, render data, car, shop,
 * language and user, written as JSON into storage.
 */
private fun buildPosterPreviewPayload(
    mode: String = "poster",
    pageData: ShareCarPageData,
    renderData: ShareCarMappedData,
    selectedPosterIndex: Int,
    selectedPricetagIndex: Int,
    sourceCar: ShareCarSourceCar,
    sourceShop: ShareCarSourceShop,
    languageCode: ShareLayoutLanguageCode,
    showLang: Boolean,
    imageSelections: List<ShareCarImageSelection>,
    configSelections: List<ShareCarConfigSelection>
): JSONObject {
    return JSONObject().apply {
        put("mode", mode)
        put("posterItems", pageData.posterItems.toPosterPreviewJsonArray())
        put("pricetagItems", pageData.pricetagItems.toPricetagPreviewJsonArray())
        put("selectedPosterIndex", selectedPosterIndex)
        put("selectedPricetagIndex", selectedPricetagIndex)
        put("renderData", renderData.toPreviewJson())
        put("sourceCar", sourceCar.toPreviewJson())
        put("originalPrice", sourceCar.oldPrice)
        put("originalHallPrice", sourceCar.oldHallPrice)
        // The language is sent as "en" or "zh".
        put("shareLanguageCode", if (languageCode == ShareLayoutLanguageCode.En) "en" else "zh")
        put("userId", userService.getUser().userId)
        put("storeId", sourceShop.storeId)
        put("carSbId", sourceCar.sbId)
        put("shareName", sourceShop.storeName)
        put("imageSelections", imageSelections.toImageSelectionJsonArray())
        put("configSelections", configSelections.toConfigJsonArray())
        put("shopData", sourceShop.toPreviewJson())
        put("showLang", showLang)
        put("carType", sourceCar.carType.ifBlank { "\u79c1\u5bb6\u8f66" })
    }
}

/**
 * Payload for the video preview page and the video download; empty audio falls back to a default
 * URL and the default points.
 */
private fun buildVideoPreviewPayload(
    videoItems: List<ShareCarVideoPreviewItem>,
    renderData: ShareCarMappedData,
    selectedVideoIndex: Int,
    sourceCar: ShareCarSourceCar,
    sourceShop: ShareCarSourceShop,
    audioUrl: String,
    audioPoints: List<Int>
): JSONObject {
    return JSONObject().apply {
        put("videoItems", videoItems.toVideoPreviewJsonArray())
        put("selectedVideoIndex", selectedVideoIndex)
        put("renderData", renderData.toPreviewJson())
        put("audioUrl", audioUrl.ifBlank { "https://media.example/poster/video/mic/bgm-10.mp3" })
        put("audioPoints", JSONArray(audioPoints.ifEmpty { DEFAULT_VIDEO_AUDIO_POINTS }))
        put("userId", userService.getUser().userId)
        put("storeId", sourceShop.storeId)
        put("carSbId", sourceCar.sbId)
    }
}

private fun List<ShareCarPosterPreviewItem>.toPosterPreviewJsonArray(): JSONArray {
    return JSONArray().apply {
        forEach { put(it.toPreviewJson()) }
    }
}

private fun List<ShareCarPricetagPreviewItem>.toPricetagPreviewJsonArray(): JSONArray {
    return JSONArray().apply {
        forEach { put(it.toPreviewJson()) }
    }
}

private fun List<ShareCarVideoPreviewItem>.toVideoPreviewJsonArray(): JSONArray {
    return JSONArray().apply {
        forEach { put(it.toPreviewJson()) }
    }
}

/**
 * Clamps an index to a list: 5 with three items gives 2, -1 gives 0, and an empty list gives 0.
 */
private fun Int.coerceInList(values: List<*>): Int {
    return if (values.isEmpty()) 0 else coerceIn(0, values.lastIndex)
}

/**
 * JSON form of a poster item for preview payloads, including its fuzzy type and stored fuzzy QR.
 */
private fun ShareCarPosterPreviewItem.toPreviewJson(): JSONObject {
    return JSONObject().apply {
        put("id", id)
        put("templateType", templateType)
        put("templateIndex", templateIndex)
        put("designWidth", designWidth)
        put("designHeight", designHeight)
        put("templateData", templateData.toPreviewJsonValue())
        put("imageUrl", imageUrl)
        put("width", width)
        put("height", height)
        put("showShoufu", showShoufu)
        put("showConfig", showConfig)
        put("fuzzyIndex", fuzzyIndex)
        put("fuzzyQr", fuzzyQr)
    }
}

/**
 * Pricetag form; image and config choices are written only when the item has its own.
 */
private fun ShareCarPricetagPreviewItem.toPreviewJson(): JSONObject {
    return JSONObject().apply {
        put("id", id)
        put("templateType", templateType)
        put("templateIndex", templateIndex)
        put("designWidth", designWidth)
        put("designHeight", designHeight)
        put("templateData", templateData.toPreviewJsonValue())
        put("imageUrl", imageUrl)
        put("width", width)
        put("height", height)
        put("fuzzyIndex", fuzzyIndex)
        put("fuzzyQr", fuzzyQr)
        put("showShoufu", showShoufu)
        put("showImg", showImg)
        put("showConfig", showConfig)
        put("showCustomText", showCustomText)
        put("customText", customText)
        imageSelections?.let { put("imageSelections", it.toImageSelectionJsonArray()) }
        configSelections?.let { put("configSelections", it.toConfigJsonArray()) }
    }
}

/**
 * Video form of an item without fuzzy fields.
 */
private fun ShareCarVideoPreviewItem.toPreviewJson(): JSONObject {
    return JSONObject().apply {
        put("id", id)
        put("templateIndex", templateIndex)
        put("designWidth", designWidth)
        put("designHeight", designHeight)
        put("templateData", templateData.toPreviewJsonValue())
        put("imageUrl", imageUrl)
        put("width", width)
        put("height", height)
    }
}

/**
 * Flattens render data to JSON for preview pages; carSystem joins the non-blank pinpai and chexing
 * with a space.
 */
private fun ShareCarMappedData.toPreviewJson(): JSONObject {
    return JSONObject().apply {
        put("car", JSONObject().apply {
            put("vin", car.vin)
            put("vin2", car.vin2)
            put("vinText", car.vinText)
            put("pinpai", car.pinpai)
            put("chexing", car.chexing)
            put("niankuan", car.niankuan)
            put("carSystem", listOf(car.pinpai, car.chexing).filter { it.isNotBlank() }.joinToString(" "))
            put("oldPrice", car.oldPrice)
            put("oldHallPrice", car.oldHallPrice)
            put("newPrice", car.newPrice)
            put("zhidaojiaPrice", car.zhidaojiaPrice)
            put("newPriceForTag", car.newPriceForTag)
            put("freePrice", car.freePrice)
            put("freePriceSlash", car.freePriceSlash)
            put("firstPay", car.firstPay)
            put("firstPayVal", car.firstPayVal)
            put("monthPay", car.monthPay)
            put("monthPayVal", car.monthPayVal)
            put("shoufu", car.shoufu)
            put("showNewprice", car.showNewprice)
            put("licenceDate", car.licenceDate)
            put("mileage", car.mileage)
            put("gearbox", car.gearbox)
            put("fadongji", car.fadongji)
            put("biansuxiang", car.biansuxiang)
            put("huanbaobiaozhun", car.huanbaobiaozhun)
            put("batteryLife", car.batteryLife)
            put("changkuangao", car.changkuangao)
            put("zuoweishu", car.zuoweishu)
            put("carNum", car.carNum)
            put("introduce", car.introduce)
            put("location", car.location)
            put("compulsoryInsurance", car.compulsoryInsurance)
            put("annualInspection", car.annualInspection)
            put("licenceDateNoSuffix", car.licenceDateNoSuffix)
            put("posterPriceShort", car.posterPriceShort)
            put("posterPriceValue", car.posterPriceValue)
            put("posterPriceLabel", car.posterPriceLabel)
            put("posterPricePlain", car.posterPricePlain)
            put("posterPriceNoDownPayment", car.posterPriceNoDownPayment)
            put("posterPriceBlank", car.posterPriceBlank)
            put("posterPriceUnit", car.posterPriceUnit)
            put("posterPriceWanOrBlank", car.posterPriceWanOrBlank)
            put("posterPriceTagText", car.posterPriceTagText)
            put("posterPriceWanYuanOrBlank", car.posterPriceWanYuanOrBlank)
            put("posterPriceWanYuanDotOrBlank", car.posterPriceWanYuanDotOrBlank)
            put("posterPriceShoufuValue", car.posterPriceShoufuValue)
            put("posterPriceShoufuUnit", car.posterPriceShoufuUnit)
            put("posterPriceShoufuDisplay", car.posterPriceShoufuDisplay)
            put("posterPriceWanDisplay", car.posterPriceWanDisplay)
            put("posterPriceYuanDisplay", car.posterPriceYuanDisplay)
            put("price", car.price)
            put("priceLabel", car.priceLabel)
            // stages repeats firstPay, matching the template value map.
            put("stages", car.firstPay)
        })
        put("imgList", imgList.toStringJsonArray())
        put("qr", JSONObject().apply {
            put("url", qr.url)
            put("size", qr.size)
        })
        put("configs", JSONArray().apply {
            configs.forEach { item ->
                put(JSONObject().apply {
                    put("id", item.id)
                    put("name", item.name)
                })
            }
        })
        put("shop", JSONObject().apply {
            put("storeId", shop.storeId)
            put("storeName", shop.storeName)
            put("storePortrait", shop.storePortrait)
            put("storeBg", shop.storeBg)
            put("storeNumber", shop.storeNumber)
            put("uinfo", JSONObject().apply {
                put("phone", shop.uinfo.phone)
                put("portraitUrl", shop.uinfo.portraitUrl)
                put("nickname", shop.uinfo.nickname)
            })
        })
    }
}

/**
 * Car fields needed by preview pages, with configList as a string array.
 */
private fun ShareCarSourceCar.toPreviewJson(): JSONObject {
    return JSONObject().apply {
        put("sbId", sbId)
        put("storeId", storeId)
        put("carId", carId)
        put("carType", carType)
        put("saleStatus", saleStatus)
        put("carSystem", carSystem)
        put("carSystemEn", carSystemEn)
        put("shopPrice", shopPrice)
        put("externalBiddingPrice", externalBiddingPrice)
        put("hallShopPrice", hallShopPrice)
        put("hallPrice", hallPrice)
        put("oldPrice", oldPrice)
        put("oldHallPrice", oldHallPrice)
        put("configList", configList.toStringJsonArray())
    }
}

/**
 * Starts from the detail map and lets route values override it only when they hold content;
 * {"a":"1"} with route {"a":"","b":"2"} becomes {"a":"1","b":"2"}.
 */
private fun mergePdfRawCarPayload(
    detailPayload: Map<String, Any?>,
    routePayload: Map<String, Any?>
): Map<String, Any?> {
    return detailPayload.toMutableMap().apply {
        routePayload.forEach { (key, value) ->
            if (hasPdfPayloadValue(value)) {
                this[key] = value
            }
        }
    }
}

// Starts from the fallback payload, lets non-empty raw values override it,
// then fills dates, ids, locations, images and the car title.
private fun ShareCarSourceCar.toPdfSharePayload(
    rawCarPayload: Map<String, Any?>,
    resolvedStoreId: Long,
    languageCode: ShareLayoutLanguageCode
): Map<String, Any?> {
    // The fallback payload from this car starts the map; raw values with content override it.
    val basePayload = toPdfFallbackPayload(resolvedStoreId).toMutableMap()
    rawCarPayload.forEach { (key, value) ->
        if (hasPdfPayloadValue(value)) {
            basePayload[key] = value
        }
    }
    // Both spellings of the licence date are filled with the first non-blank one of them, then the
    // car's own date.
    val firstLicenceDate = asString(basePayload["firstLicenceDate"]).trim().ifBlank {
        asString(basePayload["firstLicenseDate"]).trim()
    }.ifBlank {
        this.firstLicenceDate.trim()
    }
    basePayload["firstLicenceDate"] = firstLicenceDate
    basePayload["firstLicenseDate"] = firstLicenceDate
    // Positive ids from this car fill non-positive ids in the map.
    if (asLong(basePayload["sbId"]) <= 0L && sbId > 0L) {
        basePayload["sbId"] = sbId
    }
    if (asLong(basePayload["storeId"]) <= 0L && resolvedStoreId > 0L) {
        basePayload["storeId"] = resolvedStoreId
    }
    // The sales and registration city fall back to the car's location; provinces stay as found.
    val salesProvince = asString(basePayload["province"]).trim()
    val salesCity = asString(basePayload["location"]).trim().ifBlank {
        location.trim()
    }
    val registeredProvince = asString(basePayload["carProvince"]).trim()
    val registeredCity = asString(basePayload["carLocation"]).trim().ifBlank {
        location.trim()
    }
    basePayload["province"] = salesProvince
    basePayload["carProvince"] = registeredProvince
    // The cover image falls back to the car's cover, then to its first listed image.
    val fallbackImageFirst = asString(basePayload["carImg"].asMap()["first"]).trim().ifBlank {
        carImg?.first?.trim().orEmpty()
    }.ifBlank {
        carImg?.list?.firstOrNull()?.url.orEmpty()
    }
    // An empty image list falls back to the car's images as maps.
    val fallbackImageList = basePayload["carImg"].asMap()["list"].asList().ifEmpty {
        (carImg?.list ?: emptyList<ImageItem>()).map { item ->
            mapOf(
                "sortIndex" to item.sortIndex,
                "type" to item.type,
                "url" to item.url,
                "remarks" to item.remarks
            )
        }
    }
    basePayload["carImg"] = mapOf(
        "first" to fallbackImageFirst,
        "list" to fallbackImageList
    )
    // In English the English name is used when present.
    val carTitle = if (languageCode == ShareLayoutLanguageCode.En) {
        carSystemEn.trim().ifBlank {
            carSystem.trim()
        }
    } else {
        carSystem.trim()
    }
    if (carTitle.isNotBlank()) {
        basePayload["carSystem"] = carTitle
    }
    // The title is split into brand and model around the first token with the year marker.
    val (brand, model) = splitPdfCarSystemText(carTitle)
    basePayload["pinpai"] = brand
    basePayload["chexing"] = model
    // Both locations are formatted after the title fields.
    basePayload["location"] = formatPdfLocation(
        province = salesProvince,
        city = salesCity,
    )
    basePayload["carLocation"] = formatPdfLocation(
        province = registeredProvince,
        city = registeredCity,
    )
    return basePayload
}

/**
 * Null, JSON null, blank strings and empty maps, lists or arrays count as empty; any other value,
 * including 0 and false, counts as content.
 */
private fun hasPdfPayloadValue(value: Any?): Boolean {
    return when (value) {
        null, JSONObject.NULL -> false
        is String -> value.isNotBlank()
        is JSONObject -> value.length() > 0
        is JSONArray -> value.length() > 0
        is Map<*, *> -> value.isNotEmpty()
        is Collection<*> -> value.isNotEmpty()
        else -> true
    }
}

/**
 * Payload built from this car's fields; the store id falls back to resolvedStoreId and paired
 * fields fall back to each other.
 */
private fun ShareCarSourceCar.toPdfFallbackPayload(resolvedStoreId: Long): Map<String, Any?> {
    val imageListModel = carImg
    val imageItems = imageListModel?.list ?: emptyList<ImageItem>()
    // The cover falls back to the first listed image URL.
    val first = carImg?.first?.trim().orEmpty().ifBlank { imageItems.firstOrNull()?.url.orEmpty() }

    return JSONObject().apply {
        put("sbId", sbId)
        put("storeId", storeId.takeIf { it > 0L } ?: resolvedStoreId)
        put("carId", carId)
        put("carType", carType)
        put("truckType", truckType)
        put("billType", billType)
        put("saleStatus", saleStatus)
        put("carSystem", carSystem)
        put("carSystemEn", carSystemEn)
        put("shopPrice", shopPrice)
        put("externalBiddingPrice", externalBiddingPrice)
        put("hallShopPrice", hallShopPrice)
        put("hallPrice", hallPrice)
        put("oldPrice", oldPrice)
        put("oldHallPrice", oldHallPrice)
        put("newCarPrice", newCarPrice)
        put("carTax", carTax)
        put("zhidaojia", zhidaojia)
        put("showNewprice", showNewprice)
        put("showZdj", showZdj)
        put("showDownPayment", showDownPayment)
        put("firstPay", firstPay)
        put("showMonthlyInstallment", showMonthlyInstallment)
        put("monthMoney", monthMoney)
        put("firstLicenceDate", firstLicenceDate)
        put("firstLicenseDate", firstLicenceDate)
        put("vehicleMileage", vehicleMileage)
        put("mileage", mileage.ifBlank { vehicleMileage })
        put("carMotor", carMotor)
        put("fadongji", fadongji.ifBlank { carMotor })
        put("carGearbox", carGearbox)
        put("biansuxiang", biansuxiang.ifBlank { carGearbox })
        put("motorGearbox", motorGearbox)
        put("carColor", carColor)
        put("energyType", energyType)
        put("driveMode", driveMode)
        put("environmentalStandard", environmentalStandard)
        put("huanbaobiaozhun", huanbaobiaozhun)
        put("batteryLife", batteryLife)
        put("compulsoryInsurance", compulsoryInsurance)
        put("annualInspection", annualInspection)
        put("carVIN", carVIN)
        put("zuowei", zuowei)
        put("carNum", carNum)
        put("carInfoType", carInfoType)
        put("shoufu", shoufu)
        put("introduce", introduce)
        put("location", location)
        put("carLocation", location)
        put("changkuangao", changkuangao)
        put("configList", configList.toStringJsonArray())
        put("config", JSONObject().apply {
            // Config data falls back to the car's own fields when its config has none.
            put("changkuangao", config?.changkuangao?.ifBlank { changkuangao } ?: changkuangao)
            put("list", (config?.list ?: emptyList()).ifEmpty { configList }.toStringJsonArray())
        })
        put("carImg", JSONObject().apply {
            put("first", first)
            put("list", JSONArray().apply {
                imageItems.forEach { item ->
                    put(JSONObject().apply {
                        put("sortIndex", item.sortIndex)
                        put("type", item.type)
                        put("url", item.url)
                        put("remarks", item.remarks)
                    })
                }
            })
        })
    }.asMap()
}

// Splits the text before the first token containing "款" from the rest.
private fun splitPdfCarSystemText(sourceText: String): Pair<String, String> {
    // "A B 2020款 C" gives ("A B", "2020款 C"), and "2020款 C" gives ("", the whole text).
    val clean = sourceText.trim()
    if (clean.isBlank()) return "" to ""
    val tokens = clean.split(Regex("\\s+")).filter { it.isNotBlank() }
    if (tokens.isEmpty()) return "" to ""
    val firstPayIndex = tokens.indexOfFirst { it.contains("款") }
    // A first token holding the marker, or none at all, returns the whole text as the model with
    // no brand.
    if (firstPayIndex <= 0) return "" to clean
    return tokens.take(firstPayIndex).joinToString(" ").trim() to
        tokens.drop(firstPayIndex).joinToString(" ").trim()
}

/**
 * Formats province and city for the PDF: blank city gives "", listed cities stand alone, and long
 * pairs shorten the city to three characters plus "...".
 */
private fun formatPdfLocation(province: String, city: String): String {
    val cleanCity = city.trim()
    val cleanProvince = province.trim()
    if (cleanCity.isBlank()) return ""
    // These cities are shown without a province prefix.
    val directCities = setOf("北京", "重庆", "天津", "上海", "香港", "澳门", "台湾")
    if (cleanCity in directCities) return cleanCity
    // Lengths are summed: "黑龙江省" and "齐齐哈尔市" total 9 over 7, giving "黑龙江省 齐齐哈..."; "广东" and "深圳市"
    // stay whole.
    return if (cleanProvince.length + cleanCity.length > 7) {
        val shortCity = if (cleanCity.length > 3) "${cleanCity.take(3)}..." else cleanCity
        if (cleanProvince.isBlank()) shortCity else "$cleanProvince $shortCity"
    } else {
        if (cleanProvince.isBlank()) cleanCity else "$cleanProvince $cleanCity"
    }
}

/**
 * Shop JSON for preview and batch payloads.
 */
private fun ShareCarSourceShop.toPreviewJson(): JSONObject {
    return JSONObject().apply {
        put("storeId", storeId)
        put("storeName", storeName)
        put("storePortrait", storePortrait)
        put("storeBg", storeBg)
        put("storeNumber", storeNumber)
        put("uinfo", JSONObject().apply {
            put("phone", uinfo.phone)
            put("portraitUrl", uinfo.portraitUrl)
            put("nickname", uinfo.nickname)
        })
    }
}

/**
 * Strings as a JSON array, in order.
 */
private fun List<String>.toStringJsonArray(): JSONArray {
    return JSONArray().also { array ->
        forEach { array.put(it) }
    }
}

/**
 * Image choices as JSON, written in the shape the readers below expect.
 */
private fun List<ShareCarImageSelection>.toImageSelectionJsonArray(): JSONArray {
    return JSONArray().also { array ->
        forEach { item ->
            array.put(JSONObject().apply {
                put("url", item.url)
                put("selected", item.selected)
                put("index", item.index)
                put("sortIndex", item.sortIndex)
            })
        }
    }
}

// Readers of the lists that the modify pages send back in the shapes written below.
private fun Any?.asShareCarImageSelections(): List<ShareCarImageSelection> = asList().map { item ->
    val row = item.asMap()
    // A missing or non-boolean selected value stays null; rows without a URL are dropped.
    ShareCarImageSelection(row["url"].asString(), row["selected"] as? Boolean, row["index"].asInt(), row["sortIndex"].asInt())
}.filter { it.url.isNotBlank() }

private fun Any?.asShareCarConfigSelections(): List<ShareCarConfigSelection> = asList().map { item ->
    val row = item.asMap()
    // Rows without a name are dropped.
    ShareCarConfigSelection(row["name"].asString(), row["toggle"] as? Boolean)
}.filter { it.name.isNotBlank() }

/**
 * Config choices as JSON; a null toggle is written as JSON null.
 */
private fun List<ShareCarConfigSelection>.toConfigJsonArray(): JSONArray {
    return JSONArray().also { array ->
        forEach { item ->
            array.put(JSONObject().apply {
                put("name", item.name)
                put("toggle", item.toggle)
            })
        }
    }
}

/**
 * Template data as JSON: a null template gives JSON null, and the size is written only when
 * present.
 */
private fun PosterPresetTemplateData?.toPreviewJsonValue(): Any {
    if (this == null) return JSONObject.NULL
    return JSONObject().apply {
        size?.let { posterSize ->
            put("size", JSONObject().apply {
                put("width", posterSize.width)
                put("height", posterSize.height)
            })
        }
        values.forEach { (key, value) ->
            put(key, value.toJsonValue())
        }
    }
}

/**
 * Converts nested maps and lists recursively; unknown objects become their string form.
 */
private fun Any?.toJsonValue(): Any {
    return when (this) {
        null -> JSONObject.NULL
        JSONObject.NULL -> JSONObject.NULL
        is JSONObject, is JSONArray, is String, is Number, is Boolean -> this
        is Map<*, *> -> JSONObject().apply {
            forEach { (key, mapValue) ->
                key?.let { put(it.toString(), mapValue.toJsonValue()) }
            }
        }
        is List<*> -> JSONArray().also { array ->
            forEach { array.put(it.toJsonValue()) }
        }
        else -> toString()
    }
}

/**
 * Wraps the album save callbacks in a deferred so the caller can await a boolean.
 */
private suspend fun saveShareCarImageToAlbumAwait(path: String): Boolean {
    val completion = CompletableDeferred<Boolean>()
    Uni.saveImageToPhotosAlbum(
        path,
        { completion.complete(true) },
        { completion.complete(false) }
    )
    return completion.await()
}

/**
 * Template CSS for downloading a poster: template JSON from the "poster" entry, design size
 * defaulting to 750 by 1334 (1060 in pricetag mode), and the item image or first render image as
 * preview.
 */
internal fun ShareCarPosterPreviewItem.buildShareCarDownloadCssData(
    renderData: ShareCarMappedData,
    mode: String = "poster"
): PosterCssData {
    val elementJson = (templateData?.values?.get("poster")).asShareCarTemplateJson()
    val designWidth = designWidth.takeIf { it > 0 } ?: 750
    val designHeight = designHeight.takeIf { it > 0 } ?: if (mode == "pricetag") 1060 else 1334
    val previewImage = imageUrl.takeIf { it.isNotBlank() } ?: renderData.imgList.firstOrNull().orEmpty()
    return buildTemplateCssData(
        BuildTemplateCssPayload(
            elementJson,
            designWidth = designWidth,
            designHeight = designHeight,
            previewImage,
            renderData.buildShareCarTemplateValueMap(""),
            false,
            mode == "poster",
            mode == "poster"
        )
    )
}

/**
 * Pricetag version: defaults 750 by 1060, includes the item's custom text, and the last flag is
 * true when any config name is blank.
 */
internal fun ShareCarPricetagPreviewItem.buildShareCarDownloadCssData(
    renderData: ShareCarMappedData
): PosterCssData {
    val elementJson = (templateData?.values?.get("poster")).asShareCarTemplateJson()
    val designWidth = designWidth.takeIf { it > 0 } ?: 750
    val designHeight = designHeight.takeIf { it > 0 } ?: 1060
    val previewImage = imageUrl.takeIf { it.isNotBlank() } ?: renderData.imgList.firstOrNull().orEmpty()
    return buildTemplateCssData(
        BuildTemplateCssPayload(
            elementJson,
            designWidth = designWidth,
            designHeight = designHeight,
            previewImage,
            renderData.buildShareCarTemplateValueMap(customText = customText),
            renderData.configs.any { it.name.isBlank() }
        )
    )
}

/**
 * Flat key to text map the templates read; image slots, configs, QR, custom text, shop and car
 * fields.
 */
private fun ShareCarMappedData.buildShareCarTemplateValueMap(customText: String): Map<String, String> {
    val map = linkedMapOf<String, String>()
    val firstImage = imgList.firstOrNull().orEmpty()
    // Templates always get at least 20 image slots, even when fewer images exist.
    for (index in 0 until maxOf(20, imgList.size)) {
        map.putValue("imgList[$index]", imgList.getOrNull(index).orEmpty().ifBlank { if (index == 0) firstImage else "" })
    }
    // At most 12 configs; the count key tells the template how many follow.
    val configCount = minOf(configs.size, 12)
    map.putValue("__configs_count__", configCount.toString())
    repeat(configCount) { index ->
        val config = configs[index]
        map.putValue("configs[$index].name", config.name)
        // Blank names hide their icon.
        map.putValue("configs[$index].iconDisplay", if (config.name.isBlank()) "none" else "inline-block")
    }
    map.putValue("qr.url", qr.url)
    map.putValue("customText", customText)
    map.putValue("shop.storeName", shop.storeName)
    map.putValue("shop.storePortrait", shop.storePortrait)
    map.putValue("shop.uinfo.nickname", shop.uinfo.nickname)
    map.putValue("shop.uinfo.phone", shop.uinfo.phone)
    map.putValue("shop.uinfo.portraitUrl", shop.uinfo.portraitUrl)
    map.putValue("car.price", car.price)
    map.putValue("car.priceLabel", car.priceLabel)
    map.putValue("car.pinpai", car.pinpai)
    map.putValue("car.chexing", car.chexing)
    map.putValue("car.niankuan", car.niankuan)
    map.putValue("car.vin", car.vin)
    map.putValue("car.vin2", car.vin2)
    map.putValue("car.carNum", car.carNum)
    map.putValue("car.newPrice", car.newPrice)
    map.putValue("car.freePrice", car.freePrice)
    map.putValue("car.freePriceSlash", car.freePriceSlash)
    map.putValue("car.zhidaojiaPrice", car.zhidaojiaPrice)
    map.putValue("car.newPriceForTag", car.newPriceForTag)
    map.putValue("car.firstPay", car.firstPay)
    map.putValue("car.firstPayVal", car.firstPayVal)
    map.putValue("car.monthPay", car.monthPay)
    map.putValue("car.monthPayVal", car.monthPayVal)
    map.putValue("car.licenceDate", car.licenceDate)
    map.putValue("car.licenceDateNoSuffix", car.licenceDateNoSuffix)
    map.putValue("car.mileage", car.mileage)
    map.putValue("car.gearbox", car.gearbox)
    map.putValue("car.fadongji", car.fadongji)
    map.putValue("car.biansuxiang", car.biansuxiang)
    map.putValue("car.huanbaobiaozhun", car.huanbaobiaozhun)
    map.putValue("car.batteryLife", car.batteryLife)
    map.putValue("car.changkuangao", car.changkuangao)
    map.putValue("car.location", car.location)
    map.putValue("car.compulsoryInsurance", car.compulsoryInsurance)
    map.putValue("car.annualInspection", car.annualInspection)
    map.putValue("car.zuoweishu", car.zuoweishu)
    map.putValue("car.introduce", car.introduce)
    map.putValue("car.stages", car.firstPay)
    map.putValue("car.posterPriceShort", car.posterPriceShort)
    map.putValue("car.posterPriceValue", car.posterPriceValue)
    map.putValue("car.posterPriceLabel", car.posterPriceLabel)
    map.putValue("car.posterPricePlain", car.posterPricePlain)
    map.putValue("car.posterPriceNoDownPayment", car.posterPriceNoDownPayment)
    map.putValue("car.posterPriceBlank", car.posterPriceBlank)
    map.putValue("car.posterPriceUnit", car.posterPriceUnit)
    map.putValue("car.posterPriceWanOrBlank", car.posterPriceWanOrBlank)
    map.putValue("car.posterPriceWanYuanOrBlank", car.posterPriceWanYuanOrBlank)
    map.putValue("car.posterPriceWanYuanDotOrBlank", car.posterPriceWanYuanDotOrBlank)
    map.putValue("car.posterPriceShoufuValue", car.posterPriceShoufuValue)
    map.putValue("car.posterPriceShoufuUnit", car.posterPriceShoufuUnit)
    map.putValue("car.posterPriceShoufuDisplay", car.posterPriceShoufuDisplay)
    map.putValue("car.posterPriceWanDisplay", car.posterPriceWanDisplay)
    map.putValue("car.posterPriceYuanDisplay", car.posterPriceYuanDisplay)
    map.putValue("car.posterPriceTagText", car.posterPriceTagText)
    return map
}

/**
 * Plain put; kept as a named helper for the value map.
 */
private fun LinkedHashMap<String, String>.putValue(key: String, value: String) {
    put(key, value)
}

/**
 * Template JSON as text; a map is encoded, a string trimmed, anything else gives "".
 */
private fun Any?.asShareCarTemplateJson(): String = when (this) {
    null -> ""
    JSONObject.NULL -> ""
    is JSONObject -> toString()
    is Map<*, *> -> JSONObject(this).toString()
    is String -> trim()
    else -> ""
}

/**
 * Converts route parameters into page data: payload car, images, shop, QR codes, three render
 * datas, item lists, tabs and texts.
 */
private fun Map<String, Any?>.toShareCarPageData(): ShareCarPageData {
    val payload = resolveShareCarPayload()
    val payloadMap = payload.asMap()
    val car = asShareCarSourceCar(payload)
    shareCarService.initPriceData(car)
    // Car images come first, then route images, with duplicates and placeholders removed.
    val imageUrls = mergeImageUrls(car.extractImageUrls(), extractRouteImageUrls(this))
    val withImg = imageUrls.firstOrNull().orEmpty()
    val shop = asShareCarSourceShop(this)
    val shopQr = asShareCarSourceQr(this["qrcode"])
    // A hall QR is read only when the route has that key; otherwise the normal QR is used for
    // both.
    val hallQr = if (containsKey("qrcodeHall")) asShareCarSourceQr(this["qrcodeHall"]) else shopQr
    // The payload's sale status decides the tab order and texts.
    val laji = car.saleStatus.trim() == "库存"
    val baseRender = buildShareCarRenderData(car, imageUrls, shop, shopQr, false)
    val pricetagRender = buildShareCarRenderData(car, imageUrls, shop, hallQr, true)
    val pdfRender = buildShareCarRenderData(car, imageUrls, shop, shopQr, false)
    val languageKeysPresent = containsKey("shouLang") || containsKey("showLang")
    // Route templates are used directly; with none, the page loads them later.
    val templates = this["templates"].asPricetagCustomTemplates()
    // All item lists share the first image as fallback and a preview height of 212.
    val posters = shareCarService.buildPosterItems(
        BuildPosterItemsParams(
            sourceImageUrls = baseRender.imgList,
            fallbackUrl = withImg,
            previewHeight = 212
        )
    )
    val pricetags = shareCarService.buildPricetagItems(
        BuildPricetagItemsParams(
            sourceImageUrls = pricetagRender.imgList,
            fallbackUrl = withImg,
            previewHeight = 212,
            customTemplates = templates
        )
    )
    val videos = shareCarService.buildVideoItems(
        BuildVideoItemsParams(
            sourceImageUrls = pdfRender.imgList,
            fallbackUrl = withImg,
            previewHeight = 212
        )
    )

    return ShareCarPageData(
        laji,
        if (laji) {
            listOf(
                ShareCarTab("link", "车辆链接"),
                ShareCarTab("poster", "车辆拼图"),
                ShareCarTab("pricetag", "价签展牌"),
                ShareCarTab("pdf", "车辆PDF"),
                ShareCarTab("video", "车辆视频")
            )
        } else {
            listOf(
                ShareCarTab("poster", "车辆拼图"),
                ShareCarTab("link", "车辆链接"),
                ShareCarTab("pricetag", "价签展牌"),
                ShareCarTab("pdf", "车辆PDF"),
                ShareCarTab("video", "车辆视频")
            )
        },
        payloadMap,
        this["name"].asString().trim().ifBlank {
            if (this["shop"].asMap()["market"].asBoolean(minishopSharedState.shop?.market == true)) "市场" else "微店"
        },
        car,
        shop,
        shopQr,
        hallQr,
        imageUrls,
        baseRender,
        pricetagRender,
        pdfRender,
        if (withImg.isBlank()) R.drawable.empty else withImg,
        buildCarText(car),
        buildIntroduceText(car, 0, shop, shopQr, laji, ""),
        posters,
        pricetags,
        videos,
        templates,
        shareCarService.resolvePosterSelectedIndex(posters, 0, laji, false),
        this["shouLang"].asBoolean(this["showLang"].asBoolean()),
        languageKeysPresent
    )
}

// Returns the first nested entry that looks like a car, or the map itself when none does.
private fun Map<String, Any?>.resolveShareCarPayload(): Any? {
    // Nested keys are tried in this order; the map itself is returned when none holds a car.
    listOf("car", "bill", "sourceCar", "detail", "row", "item", "vehicle", "carInfo", "data").firstNotNullOfOrNull { key ->
        this[key].takeIf { it.hasShareCarPayload() }
    }?.let { return it }
    return this
}

/**
 * A value counts as a car when it is a car model or has a car system, car id, or positive sbId or
 * billId.
 */
private fun Any?.hasShareCarPayload(): Boolean {
    if (this is ShareCarSourceCar) return true
    val map = asMap()
    return map["carSystem"].asString().isNotBlank() ||
        map["carId"].asString().isNotBlank() ||
        map["sbId"].asLong() > 0L ||
        map["billId"].asLong() > 0L
}

/**
 * Reads a car from a model or loose map, trying known alternative keys for each field.
 */
private fun asShareCarSourceCar(value: Any?): ShareCarSourceCar {
    if (value is ShareCarSourceCar) {
        return value
    }

    val source = asMap(value)
    var configList = emptyList<String>()
    // A config map gives the list and size text; a plain list or string gives only the list;
    // otherwise null.
    val resolvedConfig: ShareCarSourceCarConfig? = run {
        val configValue = source["config"]
        val raw = asMap(configValue)
        if (raw.isNotEmpty()) {
            configList = raw.extractConfigNameList()
            return@run ShareCarSourceCarConfig(
                list = configList,
                changkuangao = asString(raw["changkuangao"])
            )
        }
        configList = asStringList(configValue)
        if (configList.isNotEmpty()) {
            return@run ShareCarSourceCarConfig(list = configList)
        }
        null
    }

    // A missing car type and sale status take the private car and in-stock defaults.
    return ShareCarSourceCar(
        carImg = resolveCarImageList(source),
        sbId = asLong(source["sbId"], 0L),
        storeId = asLong(source["storeId"], 0L),
        carId = asString(source["carId"]),
        carType = asString(source["carType"], "私家车"),
        truckType = asString(source["truckType"]),
        billType = asString(source["billType"]),
        saleStatus = asString(source["saleStatus"], "库存"),
        carSystem = asString(source["carSystem"]),
        carSystemEn = pickFirstMeaningfulText(
            source,
            "carSystemEn",
            "carSystemEN",
            "carSystem_en",
            "carSystemEnglish",
            "englishCarSystem",
            "enCarSystem"
        ),
        shopPrice = asString(source["shopPrice"]),
        externalBiddingPrice = pickFirstMeaningfulText(
            source,
            "externalBiddingPrice",
            "externalPrice",
            "biddingPrice",
            "shopPrice",
            "hallPrice",
            "price"
        ),
        hallShopPrice = asString(source["hallShopPrice"]),
        hallPrice = asString(source["hallPrice"]),
        oldPrice = asString(source["oldPrice"]),
        oldHallPrice = asString(source["oldHallPrice"]),
        newCarPrice = pickFirstMeaningfulPriceText(
            source,
            "newCarPrice",
            "zhidaojia",
            "guidePrice",
            "zdj",
            "carTax",
            "oldPrice",
            "taxPrice",
            "newPrice"
        ),
        carTax = asString(source["carTax"]),
        zhidaojia = asString(source["zhidaojia"]),
        showNewprice = asBoolean(source["showNewprice"], false),
        showZdj = asBoolean(source["showZdj"], false),
        showDownPayment = asBoolean(source["showDownPayment"], false),
        firstPay = asString(source["firstPay"]),
        showMonthlyInstallment = asBoolean(source["showMonthlyInstallment"], false),
        monthMoney = asString(source["monthMoney"]),
        firstLicenceDate = pickFirstMeaningfulText(
            source,
            "firstLicenceDate",
            "firstLicenseDate",
            "licenceDate",
            "licenseDate",
            "shangpaiDate",
            "registrationDate"
        ),
        vehicleMileage = pickFirstMeaningfulText(
            source,
            "vehicleMileage",
            "mileage",
            "miles",
            "licheng",
            "vehicleMiles"
        ),
        mileage = asString(source["mileage"], pickFirstMeaningfulText(source, "vehicleMileage", "mileage", "miles", "licheng", "vehicleMiles")),
        carMotor = pickFirstMeaningfulText(source, "carMotor", "fadongji", "engine", "motor", "power"),
        fadongji = asString(source["fadongji"], pickFirstMeaningfulText(source, "carMotor", "fadongji", "engine", "motor", "power")),
        carGearbox = pickFirstMeaningfulText(source, "carGearbox", "biansuxiang", "gearbox", "transmission"),
        biansuxiang = asString(source["biansuxiang"], pickFirstMeaningfulText(source, "carGearbox", "biansuxiang", "gearbox", "transmission")),
        motorGearbox = pickFirstMeaningfulText(source, "motorGearbox", "motor_gearbox", "powerConfig", "powerConfiguration").ifBlank {
            // Without a direct value, engine and gearbox are joined: "1.5T" and "CVT" give
            // "1.5T/CVT".
            listOf(
                pickFirstMeaningfulText(source, "carMotor", "fadongji", "engine", "motor", "power"),
                pickFirstMeaningfulText(source, "carGearbox", "biansuxiang", "gearbox", "transmission")
            ).filter { it.isNotBlank() }.joinToString("/")
        },
        carColor = pickFirstMeaningfulText(source, "carColor", "color", "colorName", "outInColor", "waiguanneishi"),
        energyType = pickFirstMeaningfulText(source, "energyType", "nengyuanleixing", "fuel", "fuelType"),
        driveMode = pickFirstMeaningfulText(source, "driveMode", "qudongfangshi", "drivemode"),
        environmentalStandard = asString(source["environmentalStandard"]),
        huanbaobiaozhun = asString(source["huanbaobiaozhun"]),
        batteryLife = asString(source["batteryLife"]),
        compulsoryInsurance = asString(source["compulsoryInsurance"]),
        annualInspection = asString(source["annualInspection"]),
        carVIN = asString(source["carVIN"]),
        zuowei = asString(source["zuowei"]),
        carNum = asString(source["carNum"]),
        carInfoType = asString(source["carInfoType"]),
        shoufu = asBoolean(source["shoufu"], false),
        introduce = asString(source["introduce"]),
        location = asString(source["carLocation"], asString(source["location"])),
        changkuangao = asString(source["changkuangao"]),
        config = resolvedConfig,
        configList = configList.takeIf { it.isNotEmpty() } ?: source.extractConfigNameList()
    )
}

// The first key that yields an image list wins.
private fun resolveCarImageList(source: Map<String, Any?>): ImageList? {
    // Keys are tried in this order; a value that is not an image list is skipped.
    return listOf(
        source["carImg"],
        source["carImgList"],
        source["imgList"],
        source["imageList"],
        source["imageUrls"],
        source["images"],
        source["carImages"],
        source["carImage"],
        source["imageUrl"],
        source["cover"],
        source["coverUrl"],
        source["mpImageUrl"]
    ).firstNotNullOfOrNull { asImageList(it) }
}

/**
 * The cover first, then listed URLs, filtered by filterUsableImageUrls.
 */
private fun ShareCarSourceCar.extractImageUrls(): List<String> =
    filterUsableImageUrls(listOf(carImg?.first.orEmpty()) + carImg?.list.orEmpty().map { it.url })

/**
 * Collects image URLs from the route's top-level keys and from nested car and bill maps, in that
 * order.
 */
private fun extractRouteImageUrls(source: Map<String, Any?>): List<String> {
    val urls = mutableListOf<String>()
    listOf(
        "imgList",
        "imageUrls",
        "imageList",
        "carImgList",
        "images",
        "carImages",
        "carImage",
        "imageUrl",
        "cover",
        "coverUrl",
        "mpImageUrl"
    ).forEach { key ->
        addRouteImageUrls(urls, source[key])
    }
    // The nested car and bill maps are checked for images as well.
    listOf("car", "bill").forEach { key ->
        val nested = asMap(source[key])
        addRouteImageUrls(urls, nested["carImg"])
        addRouteImageUrls(urls, resolveCarImageList(nested))
    }
    return filterUsableImageUrls(urls)
}

// An image list value: the ImageList itself, or a map with a "list" of images (maps with "url" or
// plain URLs) and a "first" cover. Anything else gives null.
private fun asImageList(value: Any?): ImageList? {
    if (value is ImageList) return value
    val map = asMap(value)
    // Only maps with "list" or "first" count as image lists.
    if (!map.containsKey("list") && !map.containsKey("first")) return null
    // Items may be maps with a URL or plain strings; the sort index is the position.
    val items = map["list"].asList().mapIndexed { index, item ->
        val row = asMap(item)
        ImageItem(sortIndex = index, url = if (row.isEmpty()) asString(item) else asString(row["url"]))
    }
    return ImageList(items, asString(map["first"]))
}

/**
 * Adds an image list's cover and URLs; otherwise the value is read with asStringList.
 */
private fun addRouteImageUrls(target: MutableList<String>, value: Any?) {
    val imageList = asImageList(value)
    if (imageList != null) {
        imageList.first.trim().takeIf { it.isNotBlank() }?.let { target.add(it) }
        imageList.list
            .map { it.url.trim() }
            .filter { it.isNotBlank() }
            .forEach { target.add(it) }
        return
    }
    asStringList(value).forEach { target.add(it) }
}

/**
 * Duplicates across both lists are removed, keeping the first occurrence.
 */
private fun mergeImageUrls(left: List<String>, right: List<String>): List<String> {
    return filterUsableImageUrls(left + right)
}

/**
 * Trims, drops blanks and placeholder images, and keeps order while removing duplicates.
 */
private fun filterUsableImageUrls(urls: List<String>): List<String> {
    return urls.asSequence()
        .map { it.trim() }
        .filter { it.isNotBlank() && !isAlphaPlaceholder(it) }
        .distinct()
        .toList()
}

/**
 * Images ending in alpha.png count as placeholders.
 */
private fun isAlphaPlaceholder(value: String): Boolean {
    return value.contains("/static/icon/alpha.png") || value.endsWith("alpha.png")
}

/**
 * Returns the first key with meaningful text, trimmed, or "".
 */
private fun pickFirstMeaningfulText(source: Map<String, Any?>, vararg keys: String): String {
    for (key in keys) {
        val value = asString(source[key]).trim()
        if (isMeaningfulRouteText(value)) {
            return value
        }
    }
    return ""
}

/**
 * As above, but also skips "0", "0.0" and "0.00".
 */
private fun pickFirstMeaningfulPriceText(source: Map<String, Any?>, vararg keys: String): String {
    for (key in keys) {
        val value = asString(source[key]).trim()
        if (isMeaningfulRouteText(value) && value != "0" && value != "0.0" && value != "0.00") {
            return value
        }
    }
    return ""
}

// Rejects blank text and common "no value" placeholders.
private fun isMeaningfulRouteText(value: String): Boolean {
    val text = value.trim()
    if (text.isBlank()) {
        return false
    }

    // Case is ignored for the English placeholders.
    val lower = text.lowercase()
    return text != "-" &&
        text != "--" &&
        text != "暂无" &&
        text != "无" &&
        lower != "null" &&
        lower != "undefined" &&
        lower != "none" &&
        lower != "n/a"
}

/**
 * Route shop fields win; missing or blank ones fall back to the shared current shop, then to empty
 * values.
 */
private fun asShareCarSourceShop(source: Map<String, Any?>): ShareCarSourceShop {
    val shopSource = asMap(source["shop"])
    val currentShop = minishopSharedState.shop
    val currentUinfo = asMap(shopSource["uinfo"])
    return ShareCarSourceShop(
        storeId = asLong(shopSource["storeId"], currentShop?.storeId?.toLong() ?: 0L),
        storeName = asString(shopSource["storeName"], currentShop?.storeName ?: ""),
        storePortrait = asString(shopSource["storePortrait"], currentShop?.storePortrait ?: ""),
        storeBg = asString(shopSource["storeBg"], currentShop?.storeBg ?: ""),
        storeNumber = asString(shopSource["storeNumber"], currentShop?.storeNumber ?: ""),
        dyLive = asBoolean(shopSource["dyLive"], currentShop?.dyLive ?: false),
        ksLive = asBoolean(shopSource["ksLive"], currentShop?.ksLive ?: false),
        uinfo = ShareCarSourceShopUinfo(
            portraitUrl = asString(currentUinfo["portraitUrl"], currentShop?.uinfo?.portraitUrl ?: ""),
            nickname = asString(currentUinfo["nickname"], currentShop?.uinfo?.nickname ?: ""),
            phone = asString(currentUinfo["phone"], currentShop?.uinfo?.phone ?: "")
        )
    )
}

/**
 * Live shop values win when non-blank; its live flags always win.
 */
private fun ShareCarSourceShop.withCurrentShop(shop: Shop?): ShareCarSourceShop {
    if (shop == null) {
        return this
    }

    return ShareCarSourceShop(
        storeId = shop.storeId.toLong().takeIf { it > 0L } ?: storeId,
        storeName = shop.storeName.trim().ifBlank { storeName },
        storePortrait = shop.storePortrait.trim().ifBlank { storePortrait },
        storeBg = shop.storeBg.trim().ifBlank { storeBg },
        storeNumber = shop.storeNumber.trim().ifBlank { storeNumber },
        dyLive = shop.dyLive,
        ksLive = shop.ksLive,
        uinfo = ShareCarSourceShopUinfo(
            portraitUrl = shop.uinfo.portraitUrl.trim().ifBlank { uinfo.portraitUrl },
            nickname = shop.uinfo.nickname.trim().ifBlank { uinfo.nickname },
            phone = shop.uinfo.phone.trim().ifBlank { uinfo.phone }
        )
    )
}

/**
 * A string counts as a QR image only when it mentions qrcode or ends with a known image extension;
 * other strings give an empty QR.
 */
private fun asShareCarSourceQr(value: Any?): ShareCarSourceQr {
    if (value is String) {
        val route = value.trim()
        if (route.isBlank()) {
            return ShareCarSourceQr()
        }
        val lowerRoute = route.lowercase()
        val looksLikeImage = lowerRoute.contains("qrcode") ||
            lowerRoute.endsWith(".png") ||
            lowerRoute.endsWith(".jpg") ||
            lowerRoute.endsWith(".jpeg") ||
            lowerRoute.endsWith(".webp") ||
            lowerRoute.endsWith(".gif")
        return if (looksLikeImage) {
            ShareCarSourceQr(qrcode1 = route, qrcode2 = route)
        } else {
            ShareCarSourceQr()
        }
    }

    val source = asMap(value)
    // A single "qrcode" fills whichever of the two codes is blank.
    val qrcode = asString(source["qrcode"]).trim()
    val qrcode1 = asString(source["qrcode1"]).ifBlank { qrcode }
    return ShareCarSourceQr(
        qrcode1 = qrcode1,
        qrcode2 = asString(source["qrcode2"]).ifBlank { qrcode },
        href = asString(source["href"]),
        href2 = asString(source["href2"])
    )
}

/**
 * A code or a link counts as valid.
 */
private fun ShareCarSourceQr?.hasValidQrData(): Boolean =
    this != null && (qrcode1.isNotBlank() || href.isNotBlank())

// The reverse of asShareCarSourceQrFromJson: the fuzzy-price QR is stored on its item as JSON.
private fun ShareCarSourceQr.toFuzzyQrJson(): String = JSONObject(
    mapOf("qrcode1" to qrcode1, "qrcode2" to qrcode2, "href" to href, "href2" to href2)
).toString()

/**
 * Blank or unparsable JSON gives null, so callers fall back to the normal QR.
 */
private fun asShareCarSourceQrFromJson(json: String): ShareCarSourceQr? {
    val text = json.trim()
    if (text.isBlank()) {
        return null
    }

    return runCatching {
        asShareCarSourceQr(JSONObject(text))
    }.getOrNull()
}

/**
 * Introduce text: mode 4 is empty, mode 3 uses short labels, others use long labels, and only mode
 * 0 adds the store line.
 */
private fun buildIntroduceText(
    car: ShareCarSourceCar,
    introduceIndex: Int,
    shopInfo: ShareCarSourceShop,
    qrInfo: ShareCarSourceQr,
    isStock: Boolean,
    selectedRemarks: String
): String {
    if (introduceIndex == 4) return ""
    val modelText = buildIntroduceModelText(car, introduceIndex, selectedRemarks)
    val linkText = introduceLink(qrInfo, isStock)
    val phoneText = shopInfo.uinfo.phone.trim()
    val storeText = shopInfo.storeName.trim()
    return if (introduceIndex == 3) {
        "$modelText\n【详情】$linkText\n【电话】$phoneText"
    } else {
        "$modelText\n【车辆详情】$linkText\n【联系方式】$phoneText${if (introduceIndex == 0) "\n【诚信经营】$storeText" else ""}"
    }
}

/**
 * English uses the English name, falling back to the Chinese one.
 */
private fun buildCarText(car: ShareCarSourceCar, languageCode: ShareLayoutLanguageCode = ShareLayoutLanguageCode.Zh): String =
    if (languageCode == ShareLayoutLanguageCode.En) car.carSystemEn.trim().ifBlank { car.carSystem.trim() } else car.carSystem.trim()

/**
 * Model part of the introduce text; which lines appear depends on the mode, whether the car is
 * new, and whether it is an energy car.
 */
private fun buildIntroduceModelText(car: ShareCarSourceCar, introduceIndex: Int, selectedRemarks: String = ""): String {
    val modelName = buildIntroduceCarSystem(car)
    // New cars omit the licence date and mileage lines.
    val isNewCar = car.billType.trim() == "新车"
    val firstLicenceDate = formatIntroduceDate(car.firstLicenceDate)
    val mileage = buildIntroduceMileage(car)
    val energyCar = isEnergyCar(car)
    val driveMode = buildIntroduceMotorText(car)
    // Energy cars show the drive mode, falling back to the engine text.
    val driveLabel = if (energyCar) "驱动方式" else "发变配置"
    val driveText = if (energyCar) car.driveMode.trim().ifBlank { driveMode } else driveMode
    val facade = car.carColor.trim()
    val config = buildIntroduceRemarks(car, selectedRemarks)
    val msrp = asPriceWanText(car.newCarPrice)
    val nowPrice = asNowPriceText(car.externalBiddingPrice, msrp)
    val guideMsrp = asPriceWanText(car.zhidaojia)
    val showMsrp = asBoolean(car.showZdj)
    val showPrice = asBoolean(car.showNewprice)
    // Mode 1 omits the price lines; mode 3 is a short summary; other modes use the car's own
    // introduce text.
    return when (introduceIndex) {
        0 -> buildString {
            append("【品牌车型】$modelName")
            append(
                when {
                    showMsrp -> "\n【新车指导价】$guideMsrp"
                    showPrice -> "\n【新车含税】$msrp"
                    else -> ""
                }
            )
            append(if (isNewCar) "\n【我们仅售】" else "\n【现在仅售】")
            append(nowPrice)
            if (!isNewCar) {
                append("\n【上牌日期】$firstLicenceDate")
                append("\n【表显里程】$mileage")
            }
            append("\n【$driveLabel】$driveText")
            append("\n【外观内饰】$facade")
            append("\n【配置简介】$config")
        }
        1 -> buildString {
            append("【品牌车型】$modelName")
            if (!isNewCar) {
                append("\n【上牌日期】$firstLicenceDate")
                append("\n【表显里程】$mileage")
            }
            append("\n【$driveLabel】$driveText")
            append("\n【外观内饰】$facade")
            append("\n【配置简介】$config")
        }
        3 -> buildString {
            append("【新到】$firstLicenceDate $modelName")
            append("\n【特价】$nowPrice")
            append("\n【里程】$mileage")
            append("\n【动力】$driveMode")
            append("\n【配置】$config")
        }
        else -> car.introduce.trim()
    }
}

private fun isMissingDefaultIntroduceFields(
    introduceText: String,
    introduceIndex: Int,
    car: ShareCarSourceCar
): Boolean {
    // Only mode 0 requires labels; other modes never count as missing.
    if (introduceIndex != 0) return false
    val text = introduceText.trim()
    // Empty text counts as missing.
    if (text.isBlank()) return true
    val isNewCar = car.billType.trim() == "新车"
    // The price label follows the same flags as the generator; with neither flag no label is
    // expected.
    val priceLabel = when {
        asBoolean(car.showZdj) -> "【新车指导价】"
        asBoolean(car.showNewprice) -> "【新车含税】"
        else -> ""
    }
    val hasPriceLabel = priceLabel.isEmpty() || text.contains(priceLabel)
    return if (isNewCar) {
        // A new car needs its price label and the sale label; a used car needs the used-car labels
        // below.
        !(hasPriceLabel && text.contains("【我们仅售】"))
    } else {
        !(
            hasPriceLabel &&
                text.contains("【现在仅售】") &&
                text.contains("【上牌日期】") &&
                text.contains("【表显里程】")
            )
    }
}

// Drops blank parts and a trailing model-year part (containing "款") from the car system name.
private fun buildIntroduceCarSystem(car: ShareCarSourceCar): String {
    // "A B 2021款" becomes "A B"; a blank result falls back to the trimmed name.
    return car.carSystem.split(" ")
        .mapIndexedNotNull { index, item ->
            item.trim().takeIf { it.isNotBlank() && !(index == car.carSystem.split(" ").lastIndex && it.contains("款")) }
        }
        .joinToString(" ")
        .ifBlank { car.carSystem.trim() }
}

/**
 * Adds the unit when missing: "3.5" becomes "3.5万公里", a motorbike "1200" becomes "1200公里".
 */
private fun buildIntroduceMileage(car: ShareCarSourceCar): String {
    val text = car.vehicleMileage.trim()
    if (text.isBlank()) return ""
    return if (car.carType == "摩托车") {
        if (text.contains("公里")) text else "${text}公里"
    } else if (text.contains("万公里")) {
        text
    } else {
        "${text}万公里"
    }
}

/**
 * Engine text keeps its first token and the gearbox becomes manual or automatic; a blank engine
 * gives "".
 */
private fun buildIntroduceMotorText(car: ShareCarSourceCar): String {
    val motorText = car.carMotor.trim()
    val gearboxText = car.carGearbox.trim()
    if (motorText.isBlank()) return ""
    val normalizedMotor = if (car.carType == "摩托车") {
        motorText
    } else {
        motorText.split(" ").firstOrNull()?.trim().orEmpty().ifBlank { motorText }
    }
    val normalizedGearbox = if (car.carType == "摩托车") {
        gearboxText
    } else if (gearboxText.contains("手动")) {
        "手动挡"
    } else {
        "自动挡"
    }
    return listOf(normalizedMotor, normalizedGearbox).filter { it.isNotBlank() }.joinToString(" ")
}

/**
 * A car counts as energy when engine or energy type holds a listed type or mentions hybrid or
 * electric.
 */
private fun isEnergyCar(car: ShareCarSourceCar): Boolean {
    fun isEnergyText(text: String): Boolean {
        val value = text.trim()
        return value == "纯电动" || value == "增程式" || value == "氢燃料" || value.contains("混") || value.contains("电")
    }
    return isEnergyText(car.carMotor) || isEnergyText(car.energyType)
}

/**
 * Precise remarks win; otherwise up to 24 configs with a suffix, or the introduce text.
 */
private fun buildIntroduceRemarks(car: ShareCarSourceCar, selectedRemarks: String = ""): String {
    val ordered = selectedRemarks.trim()
    if (ordered.isNotBlank()) return ordered
    val configText = car.configList
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .take(24)
        .joinToString(" ")
    return configText.takeIf { it.isNotBlank() }?.let { "${it}等等配置" } ?: car.introduce.trim()
}

/**
 * Stock cars use the normal link; others prefer the second link.
 */
private fun introduceLink(qrInfo: ShareCarSourceQr, isStock: Boolean): String {
    val normalLink = qrInfo.href.trim()
    val stockLink = qrInfo.href2.trim()
    return if (isStock) normalLink else stockLink.ifBlank { normalLink }
}

/**
 * "2019-06-01" becomes "2019年06月"; text already containing 年 is kept.
 */
private fun formatIntroduceDate(date: String): String {
    val text = date.trim()
    if (text.isBlank() || text == "新车未上牌" || text.contains("年")) return text
    val parts = text.split("-")
    return if (parts.size >= 2 && parts[0].isNotBlank() && parts[1].isNotBlank()) "${parts[0]}年${parts[1]}月" else text
}

/**
 * "12.5" becomes "12.50万元"; unparsable text is returned as given, zero gives "".
 */
private fun asPriceWanText(value: Any?): String {
    val text = asString(value).trim()
    if (text.isBlank() || text == "0") return ""
    val number = text.toWanNumber() ?: return text
    return if (number == 0.0) "" else String.format("%.2f万元", number)
}

/**
 * Adds the saving when the guide price is known: "9.8" with "12.50万元" gives "9.8万元 省2.70万元".
 */
private fun asNowPriceText(value: Any?, msrpText: String): String {
    val text = asString(value).trim()
    if (text.isBlank() || text == "0") return ""
    val nowNumber = text.toWanNumber() ?: return text
    val msrpNumber = msrpText.toWanNumber()
    return text.asWanDisplayText() + if (msrpNumber == null) "" else {
        val saveNumber = msrpNumber - nowNumber
        if (saveNumber >= 0) " 省${String.format("%.2f", saveNumber)}万元" else ""
    }
}

/**
 * Strips unit suffixes: "12万元" gives 12.0.
 */
private fun String.toWanNumber(): Double? {
    var value = trim()
    value = value.removeSuffix("万元").removeSuffix("万").removeSuffix("元")
    return value.toDoubleOrNull()
}

/**
 * Adds the unit only when none is present.
 */
private fun String.asWanDisplayText(): String {
    val text = trim()
    return if (text.contains("万") || text.contains("元")) text else "${text}万元"
}

/**
 * A fetched English name wins over the stored one.
 */
private fun ShareCarSourceCar.withLanguageCarSystem(languageCode: ShareLayoutLanguageCode, fetchedCarSystemEn: String): ShareCarSourceCar {
    val carSystemEn = fetchedCarSystemEn.trim().ifBlank { this.carSystemEn.trim() }
    return copy(
        carSystem = if (languageCode == ShareLayoutLanguageCode.En && carSystemEn.isNotBlank()) carSystemEn else carSystem,
        carSystemEn = carSystemEn,
    )
}

/**
 * A blank id, non-200 answer or exception gives "" with no retry.
 */
private suspend fun requestEnglishCarSystem(carId: String): String {
    val sbId = carId.trim()
    if (sbId.isEmpty()) return ""
    return try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "car/get/carSystem/en",
                mapOf("carId" to sbId)
            )
        }
        if (response.responseCode() != 200) return ""
        response["data"].asString().trim()
    } catch (e: Exception) {
        shareCarLogger.error("[ShareCar] request english car system failed", e.message)
        ""
    }
}

/**
 * Requests QR data for a fuzzy type and language; missing ids or a failure give an empty QR.
 */
private suspend fun requestShareCarQrData(
    car: ShareCarSourceCar,
    shop: ShareCarSourceShop,
    languageCode: ShareLayoutLanguageCode,
    fuzzyPriceType: Int = 0
): ShareCarSourceQr {
    val userId = userService.user.userId.takeIf { it > 0L } ?: userService.runtimeUserId
    val storeId = car.storeId.takeIf { it > 0L } ?: shop.storeId.takeIf { it > 0L } ?: shopService.getStoreId()
    if (userId <= 0L || car.sbId <= 0L || storeId <= 0L) return ShareCarSourceQr()

    return try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "other/get/shareCode",
                mapOf(
                    "userId" to userId,
                    "name" to "微店",
                    "type" to "车源",
                    "typeId" to car.sbId,
                    "shareType" to "海报",
                    "storeId" to storeId,
                    "shareData" to storeId,
                    "fuzzyPriceType" to fuzzyPriceType,
                    "lang" to if (languageCode == ShareLayoutLanguageCode.Zh) "zh" else "en"
                )
            )
        }
        if (response.responseCode() != 200) return ShareCarSourceQr()
        asShareCarSourceQr(response["data"])
    } catch (e: Exception) {
        shareCarLogger.error("[ShareCar] request qr data error", e.message)
        ShareCarSourceQr()
    }
}

/**
 * Requests a share token for a tab; missing ids, non-200 answers or failures give null.
 */
private suspend fun requestShareCarTokenData(
    car: ShareCarSourceCar,
    shop: ShareCarSourceShop,
    isStock: Boolean,
    languageCode: ShareLayoutLanguageCode,
    title: String,
    shareType: String,
    fuzzyPriceType: Int
): ShareCarResolvedShareData? {
    val userId = userService.user.userId.takeIf { it > 0L } ?: userService.runtimeUserId
    val storeId = car.storeId.takeIf { it > 0L } ?: shop.storeId.takeIf { it > 0L } ?: shopService.getStoreId()
    if (userId <= 0L || car.sbId <= 0L || storeId <= 0L) return null

    return try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "other/get/share/token",
                mapOf(
                    "userId" to userId,
                    "name" to "微店",
                    "type" to "车源",
                    "typeId" to car.sbId,
                    "shareType" to shareType,
                    "shareData" to storeId,
                    "fuzzyPriceType" to fuzzyPriceType,
                    "title" to title,
                    "lang" to languageCode.toShareCarLangCode(),
                    "addCoin" to false
                )
            )
        }
        if (response.responseCode() != 200) return null
        response["data"].asShareCarResolvedTokenData(titleFallback = title)
    } catch (e: Exception) {
        shareCarLogger.error("[ShareCar] request token share data failed", e.message)
        null
    }
}

/**
 * Requests PDF share data; the share name defaults to the shop label, and request and response are
 * logged.
 */
private suspend fun requestShareCarPdfData(
    car: ShareCarSourceCar,
    shop: ShareCarSourceShop,
    rawCarPayload: Map<String, Any?>,
    shareName: String,
    languageCode: ShareLayoutLanguageCode,
    title: String,
): ShareCarResolvedShareData? {
    val userId = userService.user.userId.takeIf { it > 0L } ?: userService.runtimeUserId
    val storeId = car.storeId.takeIf { it > 0L }
        ?: shop.storeId.takeIf { it > 0L }
        ?: shopService.getStoreId()
    return try {
        val normalizedShareName = shareName.trim().ifBlank { "微店" }

        val requestPayload = mapOf<String, Any?>(
            "userId" to userId,
            "storeId" to storeId,
            "name" to normalizedShareName,
            "car" to car.toPdfSharePayload(rawCarPayload, storeId, languageCode),
            "lang" to languageCode.toShareCarLangCode(),
        )
        logShareCarPdfPayload("request", requestPayload)

        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>("other/get/share/pdf", requestPayload)
        }
        logShareCarPdfPayload("response", response)
        if (response.responseCode() != 200) {
            return null
        }
        response["data"].asShareCarResolvedPdfData(title)
    } catch (error: Exception) {
        shareCarLogger.error("[ShareCar] request pdf share data failed", error.message)
        null
    }
}

/**
 * Share language code sent to the server.
 */
private fun ShareLayoutLanguageCode.toShareCarLangCode(): String = if (this == ShareLayoutLanguageCode.En) "en" else "zh"

/**
 * Mini program data with alternative keys: userName or id, webpageUrl or webUrl, miniprogramType
 * or type.
 */
private fun Any?.asShareCarMiniProgramData(): ShareCarMiniProgramData {
    val data = asMap()
    return ShareCarMiniProgramData(
        userName = data["userName"].asString(data["id"].asString()),
        path = data["path"].asString(),
        webpageUrl = data["webpageUrl"].asString(data["webUrl"].asString()),
        miniprogramType = data["miniprogramType"].asInt(data["type"].asInt()),
        withShareTicket = data["withShareTicket"].asBoolean(),
        dyid = data["dyid"].asString(),
        ksid = data["ksid"].asString(),
        imageId = data["imageId"].asString(),
    )
}

/**
 * Converts to the share service's mini program config.
 */
private fun ShareCarMiniProgramData.toShareMiniProgramConfig(): ShareMiniProgramConfig =
    ShareMiniProgramConfig(userName, path, webpageUrl, miniprogramType, withShareTicket, dyid, ksid, imageId)

// The token answer: link, title, summary, images and the mini program card. The request title
// stands in when the server sends none.
private fun Any?.asShareCarResolvedTokenData(titleFallback: String): ShareCarResolvedShareData {
    val data = asMap()
    return ShareCarResolvedShareData(
        href = data["href"].asString(),
        title = data["title"].asString(titleFallback),
        summary = data["summary"].asString(),
        imageUrl = data["imageUrl"].asString(),
        mpImageUrl = data["mpImageUrl"].asString(),
        mediaUrl = data["mediaUrl"].asString(data["videoUrl"].asString()),
        miniProgram = data["miniProgram"].asShareCarMiniProgramData(),
    )
}

// The PDF answer carries the file link as href (or url) and its cover.
private fun Any?.asShareCarResolvedPdfData(titleFallback: String): ShareCarResolvedShareData {
    val data = asMap()
    // The link falls back to url, then to the data itself when it is a bare string.
    val href = data["href"].asString(data["url"].asString(this as? String ?: ""))
    return ShareCarResolvedShareData(
        href = href,
        title = data["title"].asString(titleFallback),
        summary = data["summary"].asString(),
        imageUrl = data["imageUrl"].asString(),
    )
}

/**
 * Custom introduce data; missing fields become "".
 */
private fun Any?.asShareCarCustomIntroduceData(): ShareCarCustomIntroduceData {
    val data = asMap()
    return ShareCarCustomIntroduceData(
        title1 = data["title1"].asString(),
        title2 = data["title2"].asString(),
        text1 = data["text1"].asString(),
        text2 = data["text2"].asString(),
        frontText = data["frontText"].asString(),
        endText = data["endText"].asString(),
    )
}

/**
 * Loads the store's custom introduce texts; missing ids or a failure give null.
 */
private suspend fun requestCarCustomIntroduce(
    sourceStoreId: Long,
): ShareCarCustomIntroduceData? {
    val userId = userService.user.userId.takeIf { it > 0L } ?: userService.runtimeUserId
    val storeId = sourceStoreId.takeIf { it > 0L } ?: shopService.getStoreId()
    if (userId <= 0L || storeId <= 0L) {
        return null
    }
    return try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "stores/get/customIntroduce",
                mapOf("userId" to userId, "storeId" to storeId),
            )
        }
        if (response.responseCode() != 200) {
            return null
        }
        response["data"].asShareCarCustomIntroduceData()
    } catch (error: Exception) {
        shareCarLogger.error("[ShareCar] request custom introduce failed", error.message)
        null
    }
}

/**
 * Loads bill details only when the car lacks introduce fields; missing ids or a failure give null.
 */
private suspend fun requestShareCarBillDetails(
    car: ShareCarSourceCar,
    shop: ShareCarSourceShop,
): ShareCarBillDetailResult? {
    if (!car.needsIntroduceDetail()) {
        return null
    }
    val userId = userService.user.userId.takeIf { it > 0L } ?: userService.runtimeUserId
    val storeId = car.storeId.takeIf { it > 0L }
        ?: shop.storeId.takeIf { it > 0L }
        ?: shopService.getStoreId()
    if (userId <= 0L || car.sbId <= 0L || storeId <= 0L) {
        return null
    }
    return try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "stores/get/bill/details",
                mapOf(
                    "userId" to userId,
                    "storeId" to storeId,
                    "sbId" to car.sbId,
                    "saleStatus" to car.saleStatus.trim().ifBlank { "库存" },
                ),
            )
        }
        if (response.responseCode() != 200) {
            return null
        }

        // The car may be nested under known keys in the response.
        val payload = response["data"].resolveShareCarPayloadValue().asMap()
        if (payload.isEmpty()) {
            null
        } else {
            ShareCarBillDetailResult(
                asShareCarSourceCar(payload),
                payload,
            )
        }
    } catch (error: Exception) {
        shareCarLogger.error("[ShareCar] request bill details failed", error.message)
        null
    }
}

/**
 * Logs the payload in chunks of 3000 characters, so a 7000-character payload gives parts 1 to 3.
 */
private fun logShareCarPdfPayload(stage: String, value: Any?) {
    val encoded = runCatching {
        value.toJsonValue().toString()
    }.getOrElse {
        value.toString()
    }
    val chunkSize = 3000
    encoded.chunked(chunkSize).forEachIndexed { index, chunk ->
        shareCarLogger.info("[ShareCar][PDF][$stage][${index + 1}] $chunk")
    }
}

/**
 * Only precise-type cars with an id request remarks.
 */
private suspend fun requestIntroducePreciseRemarks(car: ShareCarSourceCar): String {
  if (car.carInfoType.trim() != "精准" || car.carId.trim().isEmpty()) return ""
  return try {
    val response = withContext(Dispatchers.IO) {
      httpManager.post<Map<String, Any?>>(
        "car/search/",
        mapOf("cheXingId" to car.carId.trim())
      )
    }
    if (response.responseCode() != 200) {
      ""
    } else {
      response["data"].parseIntroducePreciseRemarks()
    }
  } catch (error: Exception) {
    shareCarLogger.error("[ShareCar] request precise remarks failed", error.message)
    ""
  }
}

/**
 * Any missing field means the detail request is needed.
 */
private fun ShareCarSourceCar.needsIntroduceDetail(): Boolean =
  carMotor.isBlank() ||
    energyType.isBlank() ||
    driveMode.isBlank() ||
    billType.isBlank() ||
    firstLicenceDate.isBlank() ||
    vehicleMileage.isBlank() ||
    asString(externalBiddingPrice).isBlank() ||
    asString(newCarPrice).isBlank() ||
    carColor.isBlank() ||
    carInfoType.isBlank() ||
    configList.isEmpty()

/**
 * The value wins unless blank, then the trimmed fallback.
 */
private fun pick(value: String, fallback: String): String {
  val text = value.trim()
  return text.ifBlank { fallback.trim() }
}

// Takes the fallback whenever it holds a non-blank, non-zero value.
private fun <T> pickAny(value: T, fallback: T): T {
  val text = asString(fallback).trim()
  return if (text.isBlank() || text == "0") value else fallback
}

/**
 * Merges the bill detail into this car: most text fields keep this car's value, prices take the
 * detail's non-zero value, and flags take the detail's non-null value.
 */
private fun ShareCarSourceCar.mergeShareCarIntroduceDetail(detail: ShareCarSourceCar): ShareCarSourceCar {
  val currentImg = carImg?.takeIf {
    it.first.trim().isNotEmpty() || it.list.any { item -> item.url.trim().isNotEmpty() }
  }
  val result = copy(
    carImg = currentImg ?: detail.carImg,
    sbId = if (sbId > 0L) sbId else detail.sbId,
    storeId = if (storeId > 0L) storeId else detail.storeId,
    carId = pick(carId, detail.carId),
    carType = pick(carType, detail.carType).ifBlank { "私家车" },
    truckType = pick(truckType, detail.truckType),
    billType = pick(billType, detail.billType),
    saleStatus = pick(saleStatus, detail.saleStatus).ifBlank { "库存" },
    carSystem = pick(carSystem, detail.carSystem),
    carSystemEn = pick(carSystemEn, detail.carSystemEn),
    shopPrice = pickAny(shopPrice, detail.shopPrice),
    externalBiddingPrice = pickAny(externalBiddingPrice, detail.externalBiddingPrice),
    hallShopPrice = pickAny(hallShopPrice, detail.hallShopPrice),
    hallPrice = pickAny(hallPrice, detail.hallPrice),
    oldPrice = pick(oldPrice, detail.oldPrice),
    oldHallPrice = pick(oldHallPrice, detail.oldHallPrice),
    newCarPrice = pickAny(newCarPrice, detail.newCarPrice),
    carTax = pickAny(carTax, detail.carTax),
    zhidaojia = pickAny(zhidaojia, detail.zhidaojia),
    showNewprice = pickFlag(showNewprice, detail.showNewprice),
    showZdj = pickFlag(showZdj, detail.showZdj),
    showDownPayment = pickFlag(showDownPayment, detail.showDownPayment),
    firstPay = pickAny(firstPay, detail.firstPay),
    showMonthlyInstallment = pickFlag(showMonthlyInstallment, detail.showMonthlyInstallment),
    monthMoney = pickAny(monthMoney, detail.monthMoney),
    firstLicenceDate = pick(firstLicenceDate, detail.firstLicenceDate),
    vehicleMileage = pick(vehicleMileage, detail.vehicleMileage),
    mileage = pick(mileage, detail.mileage),
    carMotor = pick(carMotor, detail.carMotor),
    fadongji = pick(fadongji, detail.fadongji),
    carGearbox = pick(carGearbox, detail.carGearbox),
    biansuxiang = pick(biansuxiang, detail.biansuxiang),
    motorGearbox = pick(motorGearbox, detail.motorGearbox),
    carColor = pick(carColor, detail.carColor),
    energyType = pick(energyType, detail.energyType),
    driveMode = pick(driveMode, detail.driveMode),
    environmentalStandard = pick(environmentalStandard, detail.environmentalStandard),
    huanbaobiaozhun = pick(huanbaobiaozhun, detail.huanbaobiaozhun),
    batteryLife = pick(batteryLife, detail.batteryLife),
    compulsoryInsurance = pick(compulsoryInsurance, detail.compulsoryInsurance),
    annualInspection = pick(annualInspection, detail.annualInspection),
    carVIN = pick(carVIN, detail.carVIN),
    zuowei = pickAny(zuowei, detail.zuowei),
    carNum = pick(carNum, detail.carNum),
    carInfoType = pick(carInfoType, detail.carInfoType),
    shoufu = shoufu ?: detail.shoufu,
    introduce = pick(introduce, detail.introduce),
    location = pick(location, detail.location),
    changkuangao = pick(changkuangao, detail.changkuangao),
    config = config ?: detail.config,
    configList = configList.ifEmpty { detail.configList }
  )
  // An empty combined engine and gearbox text is rebuilt from the merged fields.
  if (result.motorGearbox.isBlank()) {
    result.motorGearbox = listOf(result.carMotor, result.carGearbox)
      .map { it.trim() }
      .filter { it.isNotBlank() }
      .joinToString("/")
  }
  return result
}

/**
 * The first nested value holding a car, or the value itself.
 */
private fun Any?.resolveShareCarPayloadValue(): Any? {
  val map = asMap()
  return listOf("car", "bill", "sourceCar", "detail", "row", "item", "vehicle", "carInfo", "data")
    .map { key -> map[key] }
    .firstOrNull { value -> value.hasShareCarPayload() }
    ?: this
}

/**
 * Fills 24 fixed remark slots from search params and joins the filled ones with a suffix.
 */
private fun Any?.parseIntroducePreciseRemarks(): String {
  val params = asMap()["params"].asList()
  if (params.isEmpty()) return ""
  val slots = MutableList(24) { "" }
  params.forEach { item ->
    item.asMap()["contents"].asList().forEach { contentValue ->
      val content = contentValue.asMap()
      setIntroduceRemarkSlot(
        slots,
        asString(content["name"]),
        asString(content["value"])
      )
    }
  }
  val text = slots.filter { it.isNotBlank() }.joinToString(" ")
  return if (text.isBlank()) "" else "${text}等等配置"
}

/**
 * 根据配置项名称和取值（含“●”表示具备）填充对应的推销备注槽位。
 */
private fun setIntroduceRemarkSlot(
    remarkSlots: MutableList<String>,
    slotKey: String,
    label: String
) {
    // A value containing ● means the feature is present.
    val hasValue = label.contains("●")
    // The first matching name decides the slot; a later item with the same name overwrites it.
    when {
        slotKey.contains("多功能方向盘") -> {
            remarkSlots[0] = if (hasValue) "多功能方向盘" else ""
        }

        slotKey.contains("方向盘换挡") -> {
            remarkSlots[1] = if (hasValue) "换挡拨片" else ""
        }

        slotKey.contains("方向盘加热") -> {
            remarkSlots[2] = if (hasValue) "方向盘加热" else ""
        }

        slotKey.contains("主/副驾驶座电动调节") -> {
            remarkSlots[3] = if (hasValue) "电动调节座椅" else ""
        }

        slotKey.contains("前排座椅功能") -> {
            remarkSlots[4] = if (hasValue) "电加热座椅" else ""
        }

        slotKey.contains("GPS导航系统") -> {
            remarkSlots[5] = if (hasValue) "导航" else ""
        }

        slotKey.contains("巡航系统") -> {
            remarkSlots[6] = if (hasValue) "定速巡航" else ""
        }

        slotKey.contains("驾驶辅助影像") -> {
            remarkSlots[7] = if (hasValue) "倒车影像" else ""
        }

        // Sunroofs distinguish panoramic from other types.
        slotKey.contains("天窗类型") -> {
            remarkSlots[8] = when {
                !hasValue -> ""
                label.contains("全景天窗") -> "全景天窗"
                else -> "电动天窗"
            }
        }

        slotKey.contains("车窗一键升降功能") -> {
            remarkSlots[9] = if (hasValue) "车窗一键升降" else ""
        }

        slotKey.contains("车窗防夹手功能") -> {
            remarkSlots[10] = if (hasValue) "车窗防夹手" else ""
        }

        slotKey.contains("感应雨刷功能") -> {
            remarkSlots[11] = if (hasValue) "自动感应雨刷" else ""
        }

        slotKey.contains("无钥匙进入功能") -> {
            remarkSlots[12] = if (hasValue) "无钥匙进入" else ""
        }

        slotKey.contains("无钥匙启动系统") -> {
            remarkSlots[13] = if (hasValue) "无钥匙启动" else ""
        }

        slotKey.contains("发动机启停技术") -> {
            remarkSlots[14] = if (hasValue) "发动机启停" else ""
        }

        slotKey.contains("自动泊车入位") -> {
            remarkSlots[15] = if (hasValue) "自动停车入位功能" else ""
        }

        slotKey.contains("温度分区控制") -> {
            remarkSlots[16] = if (hasValue) "空调温度分区控制" else ""
        }

        slotKey.contains("ISOFIX儿童座椅接口") -> {
            remarkSlots[17] = if (hasValue) "有儿童座椅接口" else ""
        }

        slotKey.contains("胎压监测功能") -> {
            remarkSlots[18] = if (hasValue) "胎压监测功能" else ""
        }

        slotKey.contains("车身稳定控制") -> {
            remarkSlots[19] = if (hasValue) "车身稳定控制系统" else ""
        }

        slotKey.contains("并线辅助") -> {
            remarkSlots[20] = if (hasValue) "并线辅助系统" else ""
        }

        slotKey.contains("车道偏离预警系统") -> {
            remarkSlots[21] = if (hasValue) "车道偏离预警系统" else ""
        }

        slotKey.contains("可变悬架功能") -> {
            remarkSlots[22] = if (hasValue) "可变悬架功能" else ""
        }

        slotKey.contains("中央差速器锁止功能") -> {
            remarkSlots[23] = if (hasValue) "中央差速器锁止功能" else ""
        }
    }
}

/**
 * Asks whether the store shows the language option; missing ids or failures give false.
 */
private suspend fun requestShowLangWhenMissing(storeId: Long): Boolean {
    val userId = userService.user.userId.takeIf { it > 0L } ?: userService.runtimeUserId
    val shopId = storeId.takeIf { it > 0L } ?: shopService.getStoreId()
    if (userId <= 0L || shopId <= 0L) return false
    return try {
        val response: Map<String, Any?> = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "stores/ifShowLang",
                mapOf("userId" to userId, "storeId" to shopId)
            )
        }
        if (response.responseCode() != 200) return false
        response["data"].asShowLangBoolean()
    } catch (e: Exception) {
        shareCarLogger.error("[ShareCar] request show lang error", e.message)
        false
    }
}

/**
 * Loads custom pricetag templates; network and parse failures are logged separately and give an
 * empty list.
 */
private suspend fun requestPricetagCustomTemplates(storeId: Long): List<PosterPresetTemplate> {
    val userId = userService.user.userId.takeIf { it > 0L } ?: userService.runtimeUserId
    val shopId = storeId.takeIf { it > 0L } ?: shopService.getStoreId()
    if (userId <= 0L || shopId <= 0L) return emptyList()

    val response: Map<String, Any?> = try {
        withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "v2/shop/poster/design/list",
                mapOf(
                    "userId" to userId,
                    "shopId" to shopId
                )
            )
        }
    } catch (error: Exception) {
        shareCarLogger.error("[ShareCar] load custom pricetag templates failed", error.message)
        return emptyList()
    }

    return try {
        if (response.responseCode() != 200) return emptyList()
        val data = response["data"].asMap()
        val list = data["list"].asList()
            .asPricetagCustomTemplates()
        shareCarLogger.info("[ShareCar] loaded custom pricetag templates: ${list.size}")
        list
    } catch (error: Exception) {
        shareCarLogger.error("[ShareCar] load custom pricetag templates failed", error.message)
        emptyList()
    }
}

// This part of the file holds the car share helpers: loading custom background URLs,
// normalising loose response values into maps, lists and prices, and formatting
// poster and download labels. It uses these members declared in other parts
// (asInt, asLong and asBoolean give defaultValue a default):
// val DEFAULT_VIDEO_AUDIO_POINTS: List<Int>
// private val shareCarLogger: Logger
// private fun Any?.asInt(defaultValue: Int): Int
// private fun Any?.asLong(defaultValue: Long): Long
// private fun Any?.asBoolean(defaultValue: Boolean): Boolean
// private fun Map<String, Any?>.responseCode(): Int

private fun Any?.extractVideoCustomBgUrls(carSbId: Long): List<String> {
    // The list may come directly or under "list".
    val bgList = when (this) {
        is List<*> -> this
        is JSONArray -> asList()
        else -> {
            val obj = asMap()["list"]
            when (obj) {
                is List<*> -> obj
                is JSONArray -> obj.asList()
                else -> emptyList<Any>()
            }
        }
    }
    if (bgList.isEmpty()) return emptyList()

    val urls = mutableListOf<String>()
    bgList.forEach { item ->
        val map = item.asMap()
        // bgUrl wins, then bg; items without a URL are skipped.
        val url = map["bgUrl"].asString().trim().ifBlank { map["bg"].asString().trim() }
        if (url.isBlank()) return@forEach
        val type = map["type"].asInt()
        val sbId = map["sbId"].asLong()
        // Shared backgrounds (type 0) apply to every car; others only to the matching car.
        if (type == 0 || (type != 0 && sbId == carSbId)) {
            // Duplicate URLs keep their first position.
            if (url !in urls) urls.add(url)
        }
    }
    return urls
}

/**
 * Loads the user's custom backgrounds; failures give an empty list.
 */
private suspend fun requestVideoCustomBgUrls(carSbId: Long): List<String> {
    val userId = userService.user.userId.takeIf { it > 0L } ?: userService.runtimeUserId
    if (userId <= 0L) return emptyList()
    return try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>("stores/get/customBg", mapOf("userId" to userId))
        }
        if (response.responseCode() != 200) emptyList() else response["data"].extractVideoCustomBgUrls(carSbId)
    } catch (e: Exception) {
        shareCarLogger.error("[ShareCar] load video custom bg failed", e.message)
        emptyList()
    }
}

/**
 * A map answer checks showLang, then langConditionShow, then ifShowLang.
 */
private fun Any?.asShowLangBoolean(): Boolean {
    val map = asMap()
    return if (map.isNotEmpty()) {
        map["showLang"].asBoolean(map["langConditionShow"].asBoolean(map["ifShowLang"].asBoolean()))
    } else {
        asBoolean()
    }
}

/**
 * Cycles no prefix, the first prefix, the second prefix, then no prefix again.
 */
private fun String.switchCarPrefix(): String {
    val prefixes = listOf("【新到精品车】", "【优选好车】")
    val core = prefixes.fold(this) { acc, prefix -> acc.removePrefix(prefix) }
    return when {
        startsWith(prefixes[0]) -> prefixes[1] + core
        startsWith(prefixes[1]) -> core
        else -> prefixes[0] + core
    }
}

/**
 * Fuzzes a price: type 1 "12.58" gives "12.xx", type 2 gives "1x.58", types 0 and 4 keep it,
 * others give "-1".
 */
private fun String.fuzzyShareCarPrice(fuzzy: Int): String {
    val raw = trim()
    if (raw.isBlank() || raw == "0") return raw
    return when (fuzzy) {
        0, 4 -> raw
        1 -> if (!raw.contains(".")) raw + ".x" else {
            val parts = raw.split(".")
            parts.firstOrNull().orEmpty() + "." + parts.getOrElse(1) { "" }.map { "x" }.joinToString("")
        }
        2 -> if (!raw.contains(".")) raw.dropLast(1) + "x" else {
            val parts = raw.split(".")
            parts.firstOrNull().orEmpty().dropLast(1) + "x." + parts.getOrElse(1) { "" }
        }
        else -> "-1"
    }
}

/**
 * Toggles the prefix on and off.
 */
private fun String.switchPdfPrefix(): String =
    if (startsWith("【新到】")) removePrefix("【新到】") else "【新到】$this"

/**
 * Download label per tab key.
 */
private fun String.downloadActionText(): String = when (this) {
    "pricetag" -> "下载价签"
    "poster" -> "下载拼图"
    "video" -> "下载视频"
    else -> "下载"
}

/**
 * Null becomes JSON null, because JSONObject.put with a null value removes the key.
 */
private fun JSONObject.putRouteValue(key: String, value: Any?) {
    put(key, value ?: JSONObject.NULL)
}

// Call forms of the readers below for callers that pass the value as an argument.
@JvmName("asMapOf")
private fun asMap(value: Any?): Map<String, Any?> = value.asMap()

/**
 * The JvmName avoids a JVM signature clash with the extension asString, which compiles to the same
 * static signature.
 */
@JvmName("asStringOf")
private fun asString(value: Any?, default: String = ""): String = value.asString(default)

@JvmName("asLongOf")
private fun asLong(value: Any?, defaultValue: Long = 0L): Long = value.asLong(defaultValue)

@JvmName("asBooleanOf")
private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean = value.asBoolean(defaultValue)

@JvmName("asStringListOf")
private fun asStringList(value: Any?): List<String> = value.asStringList()

/**
 * Map keys are stringified; strings are parsed as JSON objects; other values give an empty map.
 */
private fun Any?.asMap(): Map<String, Any?> = when (this) {
    is Map<*, *> -> entries.associate { it.key.toString() to it.value }
    is JSONObject -> keys().asSequence().associateWith { key -> opt(key) }
    is String -> runCatching { JSONObject(this).asMap() }.getOrDefault(emptyMap())
    else -> emptyMap()
}

/**
 * JSON arrays are read by index; strings starting with "[" are parsed; others give an empty list.
 */
private fun Any?.asList(): List<Any?> = when (this) {
    is List<*> -> this
    is JSONArray -> (0 until length()).mapTo(mutableListOf()) { index -> opt(index) }
    is String -> {
        val text = trim()
        if (text.startsWith("[")) runCatching { JSONArray(text).asList() }.getOrDefault(emptyList()) else emptyList()
    }
    else -> emptyList()
}

/**
 * Items that are templates stay; others are parsed, skipping invalid ones.
 */
private fun Any?.asPricetagCustomTemplates(): List<PosterPresetTemplate> =
    asList().mapIndexedNotNull { index, item ->
        if (item is PosterPresetTemplate) item else item.asPricetagCustomTemplate(index)
    }

/**
 * Parses one custom template: needs an app map with views, directly or under its poster entry.
 */
private fun Any?.asPricetagCustomTemplate(index: Int): PosterPresetTemplate? {
    val raw = asMap()
    if (raw.isEmpty()) return null
    val app = raw["app"].asMap()
    if (app.isEmpty()) return null
    val appPoster = app["poster"].asMap()
    val poster = when {
        appPoster["views"].asList().isNotEmpty() -> appPoster
        app["views"].asList().isNotEmpty() -> app
        else -> return null
    }
    val appSize = app["size"].asMap()
    val posterCss = poster["css"].asMap()
    // Width and height fall back from app size to poster CSS to 220 by 440.
    val width = appSize["width"].asPricetagCssDimension().takeIf { it > 0 }
        ?: posterCss["width"].asPricetagCssDimension().takeIf { it > 0 }
        ?: 220
    val height = appSize["height"].asPricetagCssDimension().takeIf { it > 0 }
        ?: posterCss["height"].asPricetagCssDimension().takeIf { it > 0 }
        ?: 440
    // The poster entry is normalised, and missing name, image and fuzzy fields get defaults.
    val normalizedApp = app.toMutableMap().apply {
        put("poster", poster)
        putIfAbsent("name", "自定义模板 ${index + 1}")
        putIfAbsent("img", "")
        putIfAbsent("fuzzyIndex", 0)
        putIfAbsent("fuzzyQr", "")
    }
    @Suppress("UNCHECKED_CAST")
    return PosterPresetTemplate(
        "custom",
        index,
        width,
        height,
        PosterPresetTemplateData(
            PosterTemplateSize(width, height),
            normalizedApp.filterValues { it != null } as Map<String, Any>
        ),
        false,
        false,
        false,
        false
    )
}

/**
 * "375rpx" gives 375, "12.7px" gives 12, others 0.
 */
private fun Any?.asPricetagCssDimension(): Int = when (this) {
    is Number -> toInt()
    is String -> trim().removeSuffix("rpx").removeSuffix("px").toDoubleOrNull()?.toInt() ?: 0
    else -> 0
}

/**
 * Positive integers only; an empty result gives the default points.
 */
private fun Any?.asVideoAudioPoints(): List<Int> {
    val points = asList()
        .mapNotNull { item ->
            when (item) {
                is Number -> item.toInt()
                is String -> item.toIntOrNull()
                else -> null
            }
        }
        .filter { it > 0 }
    return points.ifEmpty { DEFAULT_VIDEO_AUDIO_POINTS }
}

/**
 * Blank strings give the default; numbers and booleans give their text.
 */
private fun Any?.asString(default: String = ""): String = when (this) {
    null, JSONObject.NULL -> default
    is String -> ifBlank { default }
    is Number -> toString()
    is Boolean -> if (this) "true" else "false"
    else -> toString().ifBlank { default }
}

/**
 * Decimal strings such as "3.0" give the default.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: defaultValue
        else -> defaultValue
    }
}

private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: defaultValue
        else -> defaultValue
    }
}

/**
 * Strings true, 1, yes or 是 give true; other strings give false, not the default.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> trim().lowercase(Locale.ROOT) in setOf("true", "1", "yes", "是")
        else -> defaultValue
    }
}

/**
 * The second value wins unless null.
 */
private fun pickFlag(
    remoteValue: Any?,
    localValue: Any?
): Any? {
    return localValue ?: remoteValue
}

// Cycles the introduce mode index: 0 -> 1 -> 3 -> 4 -> 0.
private fun Int.nextShareCarIntroduceIndex(): Int {
    return when (this) {
        0 -> 1
        1 -> 3
        3 -> 4
        else -> 0
    }
}

/**
 * Reads config names from any shape, normalised and cut to 12 for lists.
 */
private fun Any?.asStringList(): List<String> {
    return when (this) {
        is List<*> -> {
            mapNotNull { item ->
                val text = item.asConfigNameString()
                text.takeIf { it.isNotBlank() }
            }.normalizeConfigNameList()
        }
        is JSONArray -> {
            (0 until length()).mapNotNull { index ->
                val text = this.opt(index).asConfigNameString()
                text.takeIf { it.isNotBlank() }
            }.normalizeConfigNameList()
        }
        is String -> {
            val text = this.trim()
            when {
                text.startsWith("[") -> runCatching { JSONArray(text).asStringList() }.getOrDefault(emptyList<String>())
                text.startsWith("{") -> runCatching { JSONObject(text).asStringList() }.getOrDefault(emptyList<String>())
                else -> splitConfigNameText(text)
            }
        }
        is JSONObject -> {
            val map = asMap()
            val nested = map.extractConfigNameList()
            if (nested.isNotEmpty()) {
                nested
            } else {
                listOfNotNull(asConfigNameString().takeIf { it.isNotBlank() })
            }
        }
        is Map<*, *> -> {
            val map = asMap()
            val nested = map.extractConfigNameList()
            if (nested.isNotEmpty()) {
                nested
            } else {
                listOfNotNull(asConfigNameString().takeIf { it.isNotBlank() })
            }
        }
        else -> emptyList()
    }
}

/**
 * Names come from known keys, falling back to the text itself.
 */
private fun Any?.asConfigNameString(): String {
    if (this is ShareCarConfigSelection) {
        return name.trim()
    }
    val map = asMap()
    if (map.isNotEmpty()) {
        val nestedName = pickFirstMeaningfulText(
            map,
            "name",
            "configName",
            "config_name",
            "carConfigName",
            "paramName",
            "cnName",
            "label",
            "title",
            "value",
            "text",
            "content",
            "remarks",
            "remark",
            "description",
            "desc",
            "config"
        )
        return nestedName.normalizeConfigName()
    }
    return asString().trim().normalizeConfigName()
}

/**
 * The first key with names wins.
 */
private fun Map<String, Any?>.extractConfigNameList(): List<String> {
    val arrayKeys = listOf(
        "list",
        "configList",
        "configs",
        "carConfigList",
        "carConfigs",
        "configItems",
        "configuration",
        "configInfo",
        "configIntro",
        "remarks",
        "remark",
        "description",
        "desc",
        "content"
    )
    arrayKeys.forEach { key ->
        val list = this[key].asStringList()
        if (list.isNotEmpty()) return list
    }
    return emptyList()
}

/**
 * Splits, removes duplicates and keeps at most 12.
 */
private fun List<String>.normalizeConfigNameList(): List<String> {
    return this
        .flatMap { splitConfigNameText(it) }
        .distinct()
        .take(12)
}

/**
 * Removes label phrases, then splits on spaces, commas, slashes and similar: "【配置】A，B/C等等配置" gives
 * A, B, C.
 */
private fun splitConfigNameText(value: String): List<String> {
    val cleaned = value
        .replace("【配置简介】", " ")
        .replace("【配置】", " ")
        .replace("配置简介：", " ")
        .replace("配置:", " ")
        .replace("配置：", " ")
        .replace("等等配置", " ")
        .replace("等配置", " ")
        .trim()
    if (cleaned.isBlank()) return emptyList()
    return cleaned
        .split(Regex("[\\s,，、;；/|]+"))
        .map { it.normalizeConfigName() }
        .filter { it.isNotBlank() }
}

/**
 * Trims punctuation and drops placeholder names.
 */
private fun String.normalizeConfigName(): String {
    val cleaned = this
        .trim()
        .trim('，', ',', '、', ';', '；', '.', '。', '：', ':')
        .replace("等等配置", "")
        .replace("等配置", "")
        .trim()
    if (cleaned.isBlank()) return ""
    if (cleaned in setOf("●", "-", "--", "无", "暂无", "配置", "配置简介", "true", "false", "0")) {
        return ""
    }
    return cleaned
}

/**
 * code wins, then status, then 0.
 */
private fun Map<String, Any?>.responseCode(): Int {
    return this["code"].asInt(this["status"].asInt())
}

/**
 * msg wins, then message, then the default.
 */
private fun Map<String, Any?>.responseMessage(defaultValue: String): String {
    return this["msg"].asString(this["message"].asString(defaultValue)).ifBlank { defaultValue }
}
