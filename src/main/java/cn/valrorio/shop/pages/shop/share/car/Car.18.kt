package cn.valrorio.shop.pages.shop.share.car

import android.app.Activity
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.valrorio.common.components.ShareLayoutLanguageCode
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.services.ShareCarMappedData
import cn.valrorio.shop.services.ShareCarPosterPreviewItem
import cn.valrorio.shop.services.ShareCarPricetagPreviewItem
import cn.valrorio.shop.services.ShareCarService
import cn.valrorio.shop.services.ShareCarShareStats
import cn.valrorio.shop.services.ShareCarSourceCar
import cn.valrorio.shop.services.ShareCarSourceShop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    detailRawCarPayload: MutableState<Map<String, Any>>,
    enrichedSourceCar: MutableState<ShareCarSourceCar>,
    carSystemEn: MutableState<String>,
    posterItems: MutableState<List<ShareCarPosterPreviewItem>>,
    selectedPosterIndex: MutableIntState,
    fuzzyPriceIndex: MutableIntState
) {
    // The whole copy flow runs in a coroutine because preparing share data suspends. The toasts
    // and the clipboard write therefore happen only after it completes.
    scope.launch {
        // 复制前先收起输入 保证输入内容已写入状态
        ShopShareCarPage_flushInputBeforeShare(
            focusManager,
            softwareKeyboardController,
            hostActivity,
            pageFocusRequester
        )
        // This must run after the input flush so it sees the committed car text, language and tab.
        // Otherwise the link could be built from stale state.
        val ready = ShopShareCarPage_ensureShareData(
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
        // When preparation reports not ready, the flow stops silently. Nothing is copied and no
        // toast is shown from here.
        if (!ready) return@launch
        // The href is read again after preparation, because `ensureShareData` may have replaced
        // the resolved data. A blank link is never written to the clipboard.
        if (resolvedShareData.value.href.isBlank()) {
            Uni.showToast("\u6682\u65e0\u53ef\u590d\u5236\u94fe\u63a5")
            return@launch
        }
        Uni.setClipboardData(resolvedShareData.value.href)
        Uni.showSuccessToast("\u94fe\u63a5\u5df2\u590d\u5236")
    }
}

private fun DisposableEffectScope.ShopShareCarPage_observeLifecycle(
    lifecycleOwner: LifecycleOwner,
    refreshOnNextResume: MutableState<Boolean>,
    scope: CoroutineScope,
    storageUtil: StorageUtil,
    carText: MutableState<String>,
    resolvedShareCarText: MutableState<String>,
    fuzzyPriceIndex: MutableIntState,
    languageCode: MutableState<ShareLayoutLanguageCode>,
    resolvedShareLanguageCode: MutableState<ShareLayoutLanguageCode>,
    posterItems: MutableState<List<ShareCarPosterPreviewItem>>,
    tabs: List<ShareCarTab>,
    resolvedShareData: MutableState<ShareCarResolvedShareData>,
    pageData: ShareCarPageData,
    selectedPosterIndex: MutableIntState,
    pagerState: PagerState,
    currentTabIndex: MutableIntState,
    enrichedSourceCar: MutableState<ShareCarSourceCar>,
    carSystemEn: MutableState<String>,
    childReturnPending: MutableState<Boolean>,
    shareStats: MutableState<ShareCarShareStats?>,
    onChildReturned: () -> Unit,
    childReturnLock: MutableState<Boolean>
): DisposableEffectResult {
    // The observer forwards every lifecycle event. Only ON_RESUME is acted on further down.
    val observer = LifecycleEventObserver { _, event ->
        ShopShareCarPage_onLifecycleEvent(
            refreshOnNextResume,
            scope,
            storageUtil,
            carText,
            resolvedShareCarText,
            fuzzyPriceIndex,
            languageCode,
            resolvedShareLanguageCode,
            posterItems,
            tabs,
            resolvedShareData,
            pageData,
            selectedPosterIndex,
            pagerState,
            currentTabIndex,
            enrichedSourceCar,
            carSystemEn,
            childReturnPending,
            shareStats,
            onChildReturned,
            childReturnLock,
            event
        )
    }
    // With the androidx lifecycle, an observer added while the owner is already resumed receives
    // the catch-up events up to ON_RESUME straight away. The resume handling can therefore run as
    // soon as the effect starts.
    lifecycleOwner.lifecycle.addObserver(observer)
    // Disposal removes the observer so a left composition gets no more events. It also clears the
    // forced-refresh flag so it cannot leak into the next effect.
    return onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
        refreshOnNextResume.value = false
    }
}

private fun ShopShareCarPage_onLifecycleEvent(
    refreshOnNextResume: MutableState<Boolean>,
    scope: CoroutineScope,
    storageUtil: StorageUtil,
    carText: MutableState<String>,
    resolvedShareCarText: MutableState<String>,
    fuzzyPriceIndex: MutableIntState,
    languageCode: MutableState<ShareLayoutLanguageCode>,
    resolvedShareLanguageCode: MutableState<ShareLayoutLanguageCode>,
    posterItems: MutableState<List<ShareCarPosterPreviewItem>>,
    tabs: List<ShareCarTab>,
    resolvedShareData: MutableState<ShareCarResolvedShareData>,
    pageData: ShareCarPageData,
    selectedPosterIndex: MutableIntState,
    pagerState: PagerState,
    currentTabIndex: MutableIntState,
    enrichedSourceCar: MutableState<ShareCarSourceCar>,
    carSystemEn: MutableState<String>,
    childReturnPending: MutableState<Boolean>,
    shareStats: MutableState<ShareCarShareStats?>,
    onChildReturned: () -> Unit,
    childReturnLock: MutableState<Boolean>,
    event: Lifecycle.Event
) {
    // Modify results are consumed on every resume, even when the refresh below is skipped. Edits
    // made on a child page are never dropped this way.
    if (event == Lifecycle.Event.ON_RESUME) {
        ShopShareCarPage_consumeModifyResults(
            storageUtil,
            carText,
            resolvedShareCarText,
            fuzzyPriceIndex,
            languageCode,
            resolvedShareLanguageCode,
            posterItems,
            tabs,
            resolvedShareData,
            pageData,
            scope,
            selectedPosterIndex,
            pagerState,
            currentTabIndex,
            enrichedSourceCar,
            carSystemEn
        )
        // 标记了强制刷新或并非从子页返回时 才刷新并结束子页返回流程
        val shouldRefresh = refreshOnNextResume.value || !childReturnPending.value
        // The forced-refresh flag is one-shot and is cleared on every resume, whether or not a
        // refresh follows. For example, with the flag true and a child return pending, this resume
        // refreshes and the next one does not force it again.
        refreshOnNextResume.value = false
        // The refresh is skipped only when a child return is pending and no refresh was forced. In
        // that case the stats keep their old value and the child-return flow stays open.
        if (shouldRefresh) {
            // Stats load in their own coroutine. `finishChildReturn` is called right after
            // launching and does not wait for the load to finish.
            scope.launch {
                shareStats.value = ShareCarService.loadShareStats(pageData)
            }
            ShopShareCarPage_finishChildReturn(
                scope,
                childReturnPending,
                refreshOnNextResume,
                onChildReturned,
                childReturnLock
            )
        }
    }
}

/**
 * Each pager page is composed separately. The page index selects its tab from `pageData.tabs`, so
 * the pager's page count and the tab list must stay in step.
 */
@Composable
private fun PagerScope.ShopShareCarPage_pagerPage(
    pageData: ShareCarPageData,
    showCarTextEditor: MutableState<*>,
    showLanguagePicker: MutableState<*>,
    showPricePicker: MutableState<*>,
    showPosterPicker: MutableState<*>,
    shopId: String,
    currentTabIndex: MutableIntState,
    resolvedShareTabIndex: MutableIntState,
    carText: MutableState<*>,
    scope: CoroutineScope,
    selectedPosterIndex: MutableIntState,
    fuzzyPriceIndex: MutableIntState,
    selectedPricetagIndex: MutableIntState,
    pricetagStyleIndex: MutableIntState,
    posterStyleIndex: MutableIntState,
    languageCode: MutableState<*>,
    resolvedShareCarText: MutableState<*>,
    resolvedShareLanguageCode: MutableState<*>,
    resolvedShareData: MutableState<*>,
    detailRawCarPayload: MutableState<*>,
    enrichedSourceCar: MutableState<*>,
    carSystemEn: MutableState<*>,
    posterItems: MutableState<*>,
    pricetagItems: MutableState<*>,
    showShareSheet: MutableState<*>,
    shareSheetType: MutableState<*>,
    previewImagePath: MutableState<*>,
    onShareAction: Function2<*, *, *>,
    displaySourceCar: ShareCarSourceCar,
    isSharing: MutableState<*>,
    selectedPosterItem: ShareCarPosterPreviewItem,
    posterMappedData: ShareCarMappedData,
    posterOptions: List<*>,
    sourceShop: ShareCarSourceShop,
    shopName: String,
    initialPageData: ShareCarPageData,
    isEnglish: Boolean,
    storageUtil: StorageUtil,
    textMappedData: ShareCarMappedData,
    pricetagOptions: List<*>,
    selectedPricetagItem: ShareCarPricetagPreviewItem,
    pricetagMappedData: ShareCarMappedData,
    showDownloadDialog: MutableState<*>,
    downloadProgress: MutableState<*>,
    showSaveSuccess: MutableState<*>,
    savedImagePath: MutableState<*>,
    showQrCodeSheet: MutableState<*>,
    qrCodeUrl: MutableState<*>,
    showLinkSheet: MutableState<*>,
    linkPreview: MutableState<*>,
    showMoreSheet: MutableState<*>,
    page: Int
) {
    // 页码超出 tab 范围时不渲染
    val tab = pageData.tabs.getOrNull(page) ?: return
    // Every tab's content goes inside a scrollable container, so tall tab content scrolls within
    // the page instead of being cut off.
    ShareCarScrollableContent {
        ShopShareCarPage_pagerTabContent(
            tab,
            pageData,
            showCarTextEditor,
            showLanguagePicker,
            showPricePicker,
            showPosterPicker,
            shopId,
            currentTabIndex,
            resolvedShareTabIndex,
            carText,
            scope,
            selectedPosterIndex,
            fuzzyPriceIndex,
            selectedPricetagIndex,
            pricetagStyleIndex,
            posterStyleIndex,
            languageCode,
            resolvedShareCarText,
            resolvedShareLanguageCode,
            resolvedShareData,
            detailRawCarPayload,
            enrichedSourceCar,
            carSystemEn,
            posterItems,
            pricetagItems,
            showShareSheet,
            shareSheetType,
            previewImagePath,
            onShareAction,
            displaySourceCar,
            isSharing,
            selectedPosterItem,
            posterMappedData,
            posterOptions,
            sourceShop,
            shopName,
            initialPageData,
            isEnglish,
            storageUtil,
            textMappedData,
            pricetagOptions,
            selectedPricetagItem,
            pricetagMappedData,
            showDownloadDialog,
            downloadProgress,
            showSaveSuccess,
            savedImagePath,
            showQrCodeSheet,
            qrCodeUrl,
            showLinkSheet,
            linkPreview,
            showMoreSheet
        )
    }
}
