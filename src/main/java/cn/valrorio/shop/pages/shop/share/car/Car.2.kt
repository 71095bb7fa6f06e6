package cn.valrorio.shop.pages.shop.share.car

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

@Composable
fun ShopShareCarPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // The page data is rebuilt only when the params map changes, so every remember keyed on a
    // pageData field survives recomposition.
    val pageData = remember(params) { toShareCarPageData(params) }
    val lifecycleOwner = LocalLifecycleOwner.current
    val focusManager = LocalFocusManager.current
    val softwareKeyboardController = LocalSoftwareKeyboardController.current
    val pageFocusRequester = remember { FocusRequester() }
    // State saved before navigating to a child page, restored once on return.
    val initialSnapshot = remember { ShareCarPageStateCache.consume() }
    val initialTabIndex = if (initialSnapshot != null) {
        // coerceIn throws when max < min, so coerceAtLeast(0) keeps the range valid when there are
        // no tabs. With 3 tabs, a saved index of 5 becomes 2. With no tabs, the range is 0..0.
        initialSnapshot.currentTabIndex.coerceIn(0, pageData.tabs.lastIndex.coerceAtLeast(0))
    } else {
        0
    }
    val context = LocalContext.current
    val hostActivity = remember(context) { context.findHostActivity() }
    val storage = remember(context) { StorageUtil.getInstance(context) }
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val navigatingToChild = remember { mutableStateOf(false) }
    // Starts true only on a fresh entry. After a restore it stays false until finishChildReturn
    // runs in the entry effect below.
    val pageReturnReady = remember { mutableStateOf(initialSnapshot == null) }
    val pendingLeaveAfterRestore = remember { mutableStateOf(false) }
    val pagerState = rememberPagerState(initialPage = initialTabIndex) { pageData.tabs.size }
    // This is keyed on the tab list, so a new tab list resets the index to the restored or initial
    // tab. The pager is then clamped separately.
    val currentTabIndex = remember(pageData.tabs) { mutableIntStateOf(initialTabIndex) }
    val selectedPosterIndex = remember(pageData.posterItems) {
        // This value is matched against PosterItem.id, not list position, so it is not clamped to
        // the list size.
        mutableIntStateOf(if (initialSnapshot != null) initialSnapshot.selectedPosterIndex else pageData.defaultPosterIndex)
    }
    val selectedPricetagIndex = remember(pageData.pricetagItems) {
        mutableIntStateOf(
            if (initialSnapshot != null) coerceInList(initialSnapshot.selectedPricetagIndex, pageData.pricetagItems) else 0
        )
    }
    val videoItems = remember(pageData.videoItems) {
        // An empty saved list falls back to the page data's list, so a restore never leaves the
        // tab empty.
        mutableStateOf(initialSnapshot?.videoItems?.takeIf { it.isNotEmpty() } ?: pageData.videoItems)
    }
    // The selected video index is clamped only while this is true. While custom backgrounds are
    // being fetched, an out-of-range index is left as it is.
    val videoCustomBgLoaded = remember(pageData.videoItems) { mutableStateOf(initialSnapshot != null) }
    val selectedVideoIndex = remember(pageData.videoItems) {
        mutableIntStateOf(if (initialSnapshot != null) initialSnapshot.selectedVideoIndex else 0)
    }
    val videoImageSelections = remember(pageData.imageUrls) {
        mutableStateOf(
            initialSnapshot?.videoImageSelections?.takeIf { it.isNotEmpty() }
                ?: toShareCarImageSelections(pageData.imageUrls)
        )
    }
    val videoCustomBgUrls = remember(pageData.sourceCar.sbId) {
        mutableStateOf(initialSnapshot?.videoCustomBgUrls ?: emptyList())
    }
    val posterItems = remember(pageData.posterItems) {
        mutableStateOf(initialSnapshot?.posterItems?.takeIf { it.isNotEmpty() } ?: pageData.posterItems)
    }
    val pricetagItems = remember(pageData.pricetagItems) {
        mutableStateOf(initialSnapshot?.pricetagItems?.takeIf { it.isNotEmpty() } ?: pageData.pricetagItems)
    }
    val introduceIndex = remember(pageData) {
        mutableIntStateOf(if (initialSnapshot != null) initialSnapshot.introduceIndex else 0)
    }
    val carText = remember(pageData.carText) { mutableStateOf(initialSnapshot?.carText ?: pageData.carText) }
    val introduceText = remember(pageData.introduceText) {
        mutableStateOf(initialSnapshot?.introduceText ?: pageData.introduceText)
    }
    // Not keyed on pageData, so custom text survives a pageData change.
    val customText = remember { mutableStateOf(initialSnapshot?.customText ?: "") }
    val languageCode = remember {
        mutableStateOf(initialSnapshot?.languageCode ?: ShareLayoutLanguageCode.Zh)
    }
    val showLang = remember(pageData) {
        mutableStateOf(if (initialSnapshot != null) initialSnapshot.showLang else pageData.showLang)
    }
    // Starts from the shared shop and is replaced by loadCurrentShopLiving after the entry
    // keyboard dismissal.
    val currentShop = remember { mutableStateOf(minishopSharedState.shop) }
    val sourceQr = remember(pageData.sourceQr) { mutableStateOf(initialSnapshot?.sourceQr ?: pageData.sourceQr) }
    val sourceHallQr = remember(pageData.sourceHallQr) {
        mutableStateOf(initialSnapshot?.sourceHallQr ?: pageData.sourceHallQr)
    }
    // These three hold results of the detail and remarks requests. They reset to their defaults
    // whenever the source car changes.
    val enrichedSourceCar = remember(pageData.sourceCar) { mutableStateOf(pageData.sourceCar) }
    val detailRawCarPayload = remember(pageData.sourceCar) { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    val introduceRemarks = remember(pageData.sourceCar) { mutableStateOf("") }
    val carTextEdited = remember(pageData) {
        mutableStateOf(if (initialSnapshot != null) initialSnapshot.carTextEdited else false)
    }
    val introduceTextEdited = remember(pageData) {
        mutableStateOf(if (initialSnapshot != null) initialSnapshot.introduceTextEdited else false)
    }
    val lastAutoLanguageCode = remember(pageData) {
        // Defaults to the current language, so the text effect's first run does not count as a
        // language change and does not clear the edited flags.
        mutableStateOf(initialSnapshot?.lastAutoLanguageCode ?: languageCode.value)
    }
    val showPagerOverlay = remember { mutableStateOf(false) }
    val videoGenerating = remember { mutableStateOf(false) }
    val videoAudioUrl = remember {
        mutableStateOf(initialSnapshot?.videoAudioUrl ?: "https://download.media-cdn.example/poster/video/mic/bgm-10.mp3")
    }
    val videoAudioPoints = remember {
        mutableStateOf(initialSnapshot?.videoAudioPoints?.takeIf { it.isNotEmpty() } ?: DEFAULT_VIDEO_AUDIO_POINTS)
    }
    val carSystemEn = remember(pageData) {
        mutableStateOf(initialSnapshot?.carSystemEn ?: pageData.sourceCar.carSystemEn)
    }
    val fuzzyPriceIndex = remember(pageData) {
        mutableIntStateOf(if (initialSnapshot != null) initialSnapshot.fuzzyPriceIndex else 0)
    }
    val videoFuzzyQr = remember(pageData) { mutableStateOf<ShareCarSourceQr?>(null) }
    val videoActionBusy = remember { mutableStateOf(false) }
    val resolvedShareData = remember(pageData) { mutableStateOf(ShareCarResolvedShareData()) }
    // Starts at -1, which is outside any item index.
    val sharingItemIndex = remember(pageData) { mutableIntStateOf(-1) }
    val sharingMessage = remember(pageData) { mutableStateOf("") }
    val sharingFilePath = remember(pageData) { mutableStateOf<String?>(null) }

    val promptBlockOwner = rememberPromptBlockOwner("shop-share-car")
    PromptBlockEffect(promptBlockOwner, true, "分享车辆页面")

    val pageBackground = colorResource(R.color.color_FFFFFF)
    val tabInactiveColor = colorResource(R.color.color_606060)
    val tabActiveColor = colorResource(R.color.color_000000)
    val navigationBarBottom = with(density) { WindowInsets.navigationBars.getBottom(this).toDp() }

    // Falls back to the first tab for an out-of-range index. first() throws if the tab list is
    // empty.
    val currentTab = pageData.tabs.getOrElse(currentTabIndex.intValue) { pageData.tabs.first() }
    val displaySourceCar = remember(enrichedSourceCar.value, languageCode.value, carSystemEn.value) {
        withLanguageCarSystem(enrichedSourceCar.value, languageCode.value, carSystemEn.value)
    }
    val displaySourceShop = remember(pageData.sourceShop, currentShop.value) {
        withCurrentShop(pageData.sourceShop, currentShop.value)
    }
    // This decides whether the language switch is offered.
    val canSwitchLanguage = showLang.value || pageData.showLang || currentShop.value?.switchLang == true
    // The stricter bar condition only decides the reserved layout height. It needs the shop flag
    // and a private-car type, and a blank car type counts as 私家车.
    val showLanguageBar = canSwitchLanguage &&
        displaySourceCar.carType.ifBlank { "私家车" } == "私家车" &&
        currentShop.value?.switchLang == true
    val shareLayoutHeight = Dp(getShareLayoutTotalHeight(navigationBarBottom.value, showLanguageBar = showLanguageBar))

    // Defaults are trimmed, blanks are dropped, duplicates are removed and at most 12 are kept,
    // all selected. For example, [" ABS", "ABS", "", "GPS"] becomes [ABS, GPS].
    val defaultConfigSelections = remember(displaySourceCar.configList) {
        displaySourceCar.configList
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .take(12)
            .map { ShareCarConfigSelection(it, true) }
    }
    val posterImageSelections = remember(pageData.imageUrls) {
        mutableStateOf(
            initialSnapshot?.posterImageSelections?.takeIf { it.isNotEmpty() }
                ?: toShareCarImageSelections(pageData.imageUrls)
        )
    }
    // When the defaults change, this is recreated from the snapshot, if there is one, or from the
    // new defaults. Any selection made since then is replaced.
    val posterConfigSelections = remember(defaultConfigSelections) {
        mutableStateOf(initialSnapshot?.posterConfigSelections?.takeIf { it.isNotEmpty() } ?: defaultConfigSelections)
    }
    // Takes the first non-blank value of oldPrice, externalBiddingPrice and hallPrice. With
    // oldPrice blank, externalBiddingPrice "12.5" and hallPrice "13", this gives "12.5".
    val retailPriceText = remember(displaySourceCar) {
        displaySourceCar.oldPrice.trim()
            .ifBlank { asString(displaySourceCar.externalBiddingPrice).trim() }
            .ifBlank { asString(displaySourceCar.hallPrice).trim() }
    }
    // Uses the reverse fallback order. With the same values and oldHallPrice blank, this gives
    // "13", so retail and hall prices can differ.
    val hallPriceText = remember(displaySourceCar) {
        displaySourceCar.oldHallPrice.trim()
            .ifBlank { asString(displaySourceCar.hallPrice).trim() }
            .ifBlank { asString(displaySourceCar.externalBiddingPrice).trim() }
    }
    val posterRenderData = remember(
        pageData, displaySourceCar, displaySourceShop, sourceQr.value, retailPriceText, hallPriceText,
        posterImageSelections.value, posterConfigSelections.value
    ) {
        // Posters always render with fuzzy index 0.
        renderDataFor(
            defaultConfigSelections, pageData, displaySourceShop, sourceHallQr, sourceQr,
            posterRenderCar(retailPriceText, displaySourceCar, hallPriceText, 0), false,
            posterImageSelections.value, posterConfigSelections.value
        )
    }
    val pricetagRenderData = remember(
        pageData, displaySourceCar, displaySourceShop, sourceHallQr.value, retailPriceText, hallPriceText
    ) {
        renderDataFor(
            defaultConfigSelections, pageData, displaySourceShop, sourceHallQr, sourceQr,
            pricetagRenderCar(hallPriceText, displaySourceCar, retailPriceText, 0), true
        )
    }
    val videoRenderData = remember(
        pageData, displaySourceCar, displaySourceShop, sourceQr.value, videoFuzzyQr.value, fuzzyPriceIndex.intValue,
        retailPriceText, hallPriceText, videoImageSelections.value
    ) {
        // The video car uses the currently selected fuzzy price index, unlike the poster and
        // single pricetag.
        val car = videoRenderCar(retailPriceText, displaySourceCar, hallPriceText, fuzzyPriceIndex.intValue)
        // The fuzzy-price QR only applies when a fuzzy price is selected.
        val qr = videoFuzzyQr.value?.takeIf { fuzzyPriceIndex.intValue != 0 } ?: sourceQr.value
        renderDataFor(
            defaultConfigSelections, pageData, displaySourceShop, sourceHallQr, sourceQr,
            car, false, videoImageSelections.value, qrOverride = qr
        )
    }
    val pricetagRenderDataList = remember(
        pageData, displaySourceCar, displaySourceShop, sourceHallQr.value, pricetagItems.value,
        retailPriceText, hallPriceText
    ) {
        // Builds one render data per pricetag item, each with its own fuzzy index. The item's
        // fuzzy QR is passed only when that index is non-zero, otherwise null.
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
    // The preview shows the live edited item lists, not the ones originally passed in.
    val previewPageData = remember(pageData, posterItems.value, pricetagItems.value, videoItems.value) {
        pageData.copy(
            posterItems = posterItems.value,
            pricetagItems = pricetagItems.value,
            videoItems = videoItems.value
        )
    }
    val selectedPosterItem = remember(posterItems.value, selectedPosterIndex.intValue) {
        posterItems.value.firstOrNull { it.id == selectedPosterIndex.intValue }
    }
    val selectedPricetagItem = remember(pricetagItems.value, selectedPricetagIndex.intValue) {
        // Pricetags are selected by position and posters by id. An out-of-range index yields null
        // here.
        pricetagItems.value.getOrNull(selectedPricetagIndex.intValue)
    }

    // Templates are requested only when the page data arrived without custom templates.
    LaunchedEffect(pageData.customPricetagTemplates, pageData.sourceCar.storeId, pageData.sourceShop.storeId) {
        if (pageData.customPricetagTemplates.isNotEmpty()) return@LaunchedEffect
        // A car store id of 0 or less is treated as unset, and the shop's store id is used
        // instead.
        val storeId = pageData.sourceCar.storeId.takeIf { it > 0L } ?: pageData.sourceShop.storeId
        val templates = requestPricetagCustomTemplates(storeId)
        // With no templates, the existing pricetag items are kept unchanged.
        if (templates.isEmpty()) return@LaunchedEffect
        // Captured before the list is replaced, so the old selection can be found again in the
        // rebuilt list.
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
        pricetagItems.value = items
        // Keep the previously selected template selected after the list is rebuilt.
        selectedPricetagIndex.intValue = if (previous != null) {
            // An item counts as the same when both templateType and templateIndex match. If none
            // matches, the old index is clamped to the new list.
            items.indexOfFirst {
                it.templateType == previous.templateType && it.templateIndex == previous.templateIndex
            }.takeIf { it >= 0 } ?: coerceInList(selectedPricetagIndex.intValue, items)
        } else {
            coerceInList(selectedPricetagIndex.intValue, items)
        }
    }

    LaunchedEffect(languageCode.value, enrichedSourceCar.value.carId) {
        if (languageCode.value != ShareLayoutLanguageCode.En) return@LaunchedEffect
        // The English car system is fetched only once. A blank response is ignored, so the next
        // language or car change tries again.
        if (carSystemEn.value.trim().isNotEmpty()) return@LaunchedEffect
        val system = requestEnglishCarSystem(enrichedSourceCar.value.carId)
        if (system.isNotBlank()) {
            carSystemEn.value = system
        }
    }

    LaunchedEffect(Unit) {
        // Dismiss twice: the keyboard from the previous page can reappear right after entry.
        dismissEntryKeyboard(focusManager, softwareKeyboardController, hostActivity, pageFocusRequester)
        delay(80L)
        dismissEntryKeyboard(focusManager, softwareKeyboardController, hostActivity, pageFocusRequester)
        currentShop.value = loadCurrentShopLiving(pageData)
    }

    // The details are refetched whenever any of these identifying fields of the source car
    // changes.
    LaunchedEffect(
        pageData.sourceCar.sbId,
        pageData.sourceCar.storeId,
        pageData.sourceCar.saleStatus,
        pageData.sourceCar.carId,
        pageData.sourceCar.carType,
        pageData.sourceCar.firstLicenceDate
    ) {
        val baseCar = pageData.sourceCar.copy()
        val result = requestShareCarBillDetails(pageData.sourceCar, pageData.sourceShop)
        // A failed or empty request clears the raw payload instead of keeping the previous car's
        // payload.
        detailRawCarPayload.value = result?.rawPayload ?: emptyMap()
        // Without details, the page keeps showing the base car.
        val car = result?.sourceCar?.let { mergeShareCarIntroduceDetail(baseCar, it) } ?: baseCar
        // Clearing the flag lets the text effect replace a user-edited introduction that lacks the
        // required default fields.
        if (isMissingDefaultIntroduceFields(introduceText.value, introduceIndex.intValue, car)) {
            introduceTextEdited.value = false
        }
        // Runs before the car is published to state, so everything keyed on enrichedSourceCar
        // reads the car only after this call.
        shareCarService.initCarExtraPriceData(car)
        enrichedSourceCar.value = car
    }

    LaunchedEffect(enrichedSourceCar.value.carImg) {
        val selections = toShareCarImageSelections(extractImageUrls(enrichedSourceCar.value))
        // Car images only fill selections that are still empty. Restored or user selections are
        // kept.
        if (selections.isNotEmpty()) {
            if (posterImageSelections.value.isEmpty()) {
                posterImageSelections.value = selections
            }
            if (videoImageSelections.value.isEmpty()) {
                videoImageSelections.value = selections
            }
        }
    }

    LaunchedEffect(enrichedSourceCar.value.carInfoType, enrichedSourceCar.value.carId) {
        introduceRemarks.value = requestIntroducePreciseRemarks(enrichedSourceCar.value)
    }

    LaunchedEffect(videoCustomBgLoaded.value, videoItems.value) {
        // Clamps only once the background fetch has finished. For example, index 4 against a
        // 3-item list becomes 2.
        if (videoCustomBgLoaded.value) {
            selectedVideoIndex.intValue = coerceInList(selectedVideoIndex.intValue, videoItems.value)
        }
    }

    LaunchedEffect(pageData.sourceCar.sbId) {
        // The flag is false for the duration of the request, which pauses the clamp above.
        videoCustomBgLoaded.value = false
        videoCustomBgUrls.value = requestVideoCustomBgUrls(pageData.sourceCar.sbId)
        videoCustomBgLoaded.value = true
    }

    // This also runs on the first composition, so a restored video list is replaced by a freshly
    // built one.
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

    LaunchedEffect(pageData.sourceCar.sbId, pageData.sourceShop.storeId, languageCode.value) {
        // The request is skipped only when both QR codes are already valid.
        if (hasValidQrData(sourceQr.value) && hasValidQrData(sourceHallQr.value)) return@LaunchedEffect
        val qr = requestShareCarQrData(pageData.sourceCar, pageData.sourceShop, languageCode.value)
        if (hasValidQrData(qr)) {
            sourceQr.value = qr
            // The share QR fills the hall QR only when the hall QR is missing. An invalid response
            // leaves both unchanged.
            if (!hasValidQrData(sourceHallQr.value)) {
                sourceHallQr.value = qr
            }
        }
    }

    // This effect only ever turns showLang on and never turns it off.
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
        if (requestShowLangWhenMissing(pageData.sourceShop.storeId)) {
            showLang.value = true
        }
    }

    LaunchedEffect(pagerState.currentPage) {
        // Syncs a swipe into the tab index. The check avoids writing an unchanged value.
        if (currentTabIndex.intValue != pagerState.currentPage) {
            currentTabIndex.intValue = pagerState.currentPage
        }
    }

    LaunchedEffect(pageData.tabs.size) {
        val lastIndex = pageData.tabs.lastIndex
        // Pulls the pager back when the tab list shrinks below the current page. An empty tab list
        // is skipped.
        if (lastIndex >= 0 && pagerState.currentPage > lastIndex) {
            pagerState.scrollToPage(lastIndex)
        }
    }

    LaunchedEffect(
        languageCode.value,
        displaySourceCar,
        sourceQr.value,
        displaySourceShop,
        introduceIndex.intValue,
        introduceRemarks.value
    ) {
        val languageChanged = languageCode.value != lastAutoLanguageCode.value
        // A language change discards manual edits and resets the introduction template. Since
        // introduceIndex is a key of this effect, setting it to 0 can start one more run.
        if (languageChanged) {
            carTextEdited.value = false
            introduceTextEdited.value = false
            lastAutoLanguageCode.value = languageCode.value
            introduceIndex.intValue = 0
        }
        // The car text is regenerated unless the user edited it in the current language.
        if (languageChanged || !carTextEdited.value) {
            carText.value = buildCarText(displaySourceCar, languageCode.value)
        }
        // The introduction is regenerated even after an edit when its required default fields are
        // missing.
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

    LaunchedEffect(Unit) {
        // Results from child pages are applied first. The cache is cleared only afterwards, so the
        // snapshot is not reused on a later entry.
        consumeModifyResults(
            storage, posterImageSelections, pricetagItems, selectedPricetagIndex, videoImageSelections,
            videoAudioUrl, videoAudioPoints, defaultConfigSelections, posterConfigSelections, pageData, scope,
            currentTabIndex, pagerState, selectedVideoIndex, videoItems, videoCustomBgUrls
        )
        ShareCarPageStateCache.clear()
        navigatingToChild.value = false
        if (initialSnapshot != null) {
            // A restored entry becomes ready asynchronously via finishChildReturn, while a fresh
            // entry is ready at once.
            finishChildReturn(scope, pageReturnReady, navigatingToChild, onBack, pendingLeaveAfterRestore)
        } else {
            pageReturnReady.value = true
        }
    }

    DisposableEffect(lifecycleOwner) {
        // The effect scope is passed in, and the helper's return value serves as this effect's
        // onDispose result.
        observeShareCarPageLifecycle(
            lifecycleOwner, navigatingToChild, scope, storage, posterImageSelections, pricetagItems,
            selectedPricetagIndex, videoImageSelections, videoAudioUrl, videoAudioPoints, defaultConfigSelections,
            posterConfigSelections, pageData, currentTabIndex, pagerState, selectedVideoIndex, videoItems,
            videoCustomBgUrls, pageReturnReady, currentShop, onBack, pendingLeaveAfterRestore, this
        )
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .focusRequester(pageFocusRequester)
            .focusable()
            .customKeyboardPan()
            .background(pageBackground)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(pageBackground)
                .padding(bottom = shareLayoutHeight)
        ) {
            NavBar(
                "分享车辆",
                backgroundColor = pageBackground,
                onBack = { leavePage(navigatingToChild, onBack, pageReturnReady, pendingLeaveAfterRestore) }
            )
            ShareCarTabBar(pageData.tabs, currentTabIndex.intValue, tabActiveColor, tabInactiveColor) { index ->
                onTabClick(pageData, scope, currentTabIndex, pagerState, index)
            }
            Box(modifier = Modifier.weight(1f)) {
                // Passing beyondViewportPageCount = tabs.size keeps every tab page composed, so
                // off-screen tabs keep their state and effects.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxSize(),
                    beyondViewportPageCount = pageData.tabs.size
                ) { page ->
                    ShareCarPagerPage(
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

        val actionItems = shareCarActionItems(
            currentTab.key,
            languageCode.value,
            displaySourceShop,
            {
                handleShareAction1(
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
                handleShareAction2(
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
                handleShareAction3(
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
                handleShareAction4(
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
                handleShareAction5(
                    scope, focusManager, softwareKeyboardController, hostActivity, pageFocusRequester, pageData,
                    displaySourceCar, currentTab, sharingItemIndex, currentTabIndex, sharingMessage, carText,
                    sharingFilePath, languageCode, resolvedShareData, detailRawCarPayload, enrichedSourceCar,
                    carSystemEn, posterItems, selectedPosterIndex, fuzzyPriceIndex
                )
            },
            {
                handleShareAction6(
                    currentTab, displaySourceCar, posterItems, selectedPosterIndex, retailPriceText, hallPriceText,
                    posterImageSelections, posterConfigSelections, defaultConfigSelections, pageData,
                    displaySourceShop, sourceHallQr, sourceQr, scope, videoActionBusy, context, selectedPricetagItem,
                    selectedPricetagIndex, videoRenderData, videoGenerating, videoItems, selectedVideoIndex,
                    videoAudioUrl, videoAudioPoints
                )
            },
            {
                handleShareAction7(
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
                handleShareAction8(
                    displaySourceShop, scope, navigatingToChild, onNavigate, currentTabIndex, selectedPosterIndex,
                    selectedPricetagIndex, selectedVideoIndex, introduceIndex, carText, introduceText, customText,
                    languageCode, showLang, sourceQr, sourceHallQr, carTextEdited, introduceTextEdited,
                    lastAutoLanguageCode, carSystemEn, fuzzyPriceIndex, posterItems, pricetagItems, videoItems,
                    posterImageSelections, posterConfigSelections, videoImageSelections, videoCustomBgUrls,
                    videoAudioUrl, videoAudioPoints, pageReturnReady, pendingLeaveAfterRestore, focusManager,
                    softwareKeyboardController, hostActivity, pageFocusRequester, pageData, displaySourceCar,
                    currentTab, sharingItemIndex, sharingMessage, sharingFilePath, resolvedShareData,
                    detailRawCarPayload, enrichedSourceCar
                )
            },
            {
                handleShareAction9(
                    displaySourceShop, scope, navigatingToChild, onNavigate, currentTabIndex, selectedPosterIndex,
                    selectedPricetagIndex, selectedVideoIndex, introduceIndex, carText, introduceText, customText,
                    languageCode, showLang, sourceQr, sourceHallQr, carTextEdited, introduceTextEdited,
                    lastAutoLanguageCode, carSystemEn, fuzzyPriceIndex, posterItems, pricetagItems, videoItems,
                    posterImageSelections, posterConfigSelections, videoImageSelections, videoCustomBgUrls,
                    videoAudioUrl, videoAudioPoints, pageReturnReady, pendingLeaveAfterRestore, focusManager,
                    softwareKeyboardController, hostActivity, pageFocusRequester, pageData, displaySourceCar,
                    currentTab, sharingItemIndex, sharingMessage, sharingFilePath, resolvedShareData,
                    detailRawCarPayload, enrichedSourceCar
                )
            },
            {}
        )

        // Drawn after the column so it sits on top, aligned to the bottom edge.
        ShareLayout(
            actionItems,
            Modifier.align(Alignment.BottomStart),
            navigationBarBottom,
            itemSpacing = 3.dp,
            showLanguageSwitch = canSwitchLanguage,
            carType = displaySourceCar.carType.ifBlank { "私家车" },
            shop = currentShop.value,
            onLanguageChange = { code -> languageCode.value = code },
            onLanguageSettingClick = {
                handleShareLayoutAction(
                    navigatingToChild, onNavigate, currentTabIndex, selectedPosterIndex, selectedPricetagIndex,
                    selectedVideoIndex, introduceIndex, carText, introduceText, customText, languageCode, showLang,
                    sourceQr, sourceHallQr, carTextEdited, introduceTextEdited, lastAutoLanguageCode, carSystemEn,
                    fuzzyPriceIndex, posterItems, pricetagItems, videoItems, posterImageSelections,
                    posterConfigSelections, videoImageSelections, videoCustomBgUrls, videoAudioUrl, videoAudioPoints,
                    pageReturnReady, pendingLeaveAfterRestore
                )
            }
        )
    }
}
