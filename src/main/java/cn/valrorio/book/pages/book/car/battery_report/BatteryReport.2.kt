package cn.valrorio.book.pages.book.car.battery_report

import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R
import cn.valrorio.book.services.ReliableImageUploadCoordinator
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PromptBlockEffect
import cn.valrorio.common.components.ShareDrawer
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.components.rememberPromptBlockOwner
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 电池报告页面：编辑图片/链接，保存后切换为预览。
@Composable
fun BookCarBatteryReportBatteryReportPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // 回调统一交给外层宿主，页面内只负责组织自己的状态和渲染。
    val latestOnBack = rememberUpdatedState(onBack)
    val latestOnNavigate = rememberUpdatedState(onNavigate)
    val scope = rememberCoroutineScope()
    val isDarkMode by getDisplayService().isDarkMode().collectAsState()
    val shareDrawerController = remember { ShareDrawerController() }

    // pageKey / imageUploadKey 用来把页面状态、上传中心和后续事件隔离到当前页面实例。
    val routeState = remember(params) { params.toBatteryReportRouteState() }
    val pageKey = remember(routeState) { routeState.pageCacheKey() }
    // Prefixing keeps this page's uploads apart from other pages in the shared coordinator. For
    // example, pageKey "abc" gives "battery-report:abc".
    val imageUploadKey = remember(pageKey) { "battery-report:$pageKey" }
    val uploadItems = ReliableImageUploadCoordinator.items(imageUploadKey)

    // 先读取 restoredState，决定各类编辑状态从缓存恢复还是按默认值初始化。
    val restoredState = remember(pageKey) { BatteryReportPageStateCache.take(pageKey) }
    // A restored page counts as already resolved, so the params effect below skips the auth lookup
    // and the form initialisation.
    val hasResolvedInitialData = remember(pageKey) { mutableStateOf(restoredState != null) }
    val asyncRouteState = remember(pageKey) { mutableStateOf(restoredState?.routeState ?: BatteryReportRouteState()) }
    val overviewAuth = remember(pageKey) { mutableStateOf(restoredState?.overviewAuth ?: true) }
    val currentTab = remember(pageKey) { mutableIntStateOf(restoredState?.currentTab ?: 0) }
    val reportData = remember(pageKey) { mutableStateOf(restoredState?.reportData ?: BatteryReportData()) }
    val link = remember(pageKey) { mutableStateOf(restoredState?.link ?: "") }
    val imgList = remember(pageKey) { mutableStateOf(restoredState?.imgList ?: emptyList<String>()) }
    val isFormInitialized = remember(pageKey) { mutableStateOf(restoredState?.formInitialized ?: false) }
    val isSave = remember(pageKey) { mutableStateOf(restoredState?.isSave ?: false) }
    val isModify = remember(pageKey) { mutableStateOf(restoredState?.isModify ?: false) }
    val shareChannels = remember(pageKey) { mutableStateOf(restoredState?.shareItems ?: defaultShareItems()) }
    val pendingShareSelectorEventKey = remember(pageKey) {
        mutableStateOf(restoredState?.shareSelectorCallbackId.orEmpty())
    }
    // These two are not keyed by pageKey, so they survive a pageKey change within the same
    // composition.
    val shareRequestToken = remember { mutableStateOf("") }
    val previewWebView = remember { mutableStateOf<WebView?>(null) }

    // 按选定的分享渠道发起分享；选择渠道的回调会再次调用它自身。
    lateinit var requestShareWithItems: (List<String>) -> Unit
    // Declared lateinit so the lambda can pass itself along, which lets the share-channel selector
    // callback start the same share again after a channel is picked.
    requestShareWithItems = { items ->
        BookCarBatteryReportBatteryReportPageRequestShareWithItems(
            scope, shareChannels, asyncRouteState, shareDrawerController, pendingShareSelectorEventKey,
            shareRequestToken, requestShareWithItems, pageKey, overviewAuth, currentTab, reportData, link,
            imgList, isSave, isModify, isFormInitialized, latestOnNavigate, items
        )
    }

    // 可靠上传通道统一回传图片结果，这里只负责接收并追加到当前图片列表。
    LaunchedEffect(imageUploadKey, uploadItems, isFormInitialized.value) {
        // Upload results are left unconsumed until the form is initialised. The initialisation
        // below receives imgList, and merging before it runs would mix into a list that is about
        // to be set.
        if (!isFormInitialized.value) return@LaunchedEffect
        val successItems = uploadItems.filter { it.success }
        val newUrls = successItems
            .map { it.url }
            .filter { url -> url !in imgList.value }
        if (newUrls.isNotEmpty()) {
            // New URLs are appended after the existing ones and the list is cut to 30 entries. For
            // example, 28 images plus 5 new URLs keeps 30 and drops the last 3 new ones.
            imgList.value = (imgList.value + newUrls).take(30)
        }
        // Every successful upload is consumed, even when its URL was already in the list or was
        // cut by the 30 limit, so the coordinator does not deliver it again.
        successItems.forEach { ReliableImageUploadCoordinator.consume(imageUploadKey, it.uploadId) }
    }
    // 页面从缓存恢复后，消费尚未处理的分享渠道选择结果并重新发起分享。
    LaunchedEffect(restoredState?.shareSelectorCallbackId) {
        // This effect only runs for a restored page that still holds a selector callback id.
        val sessionState = restoredState ?: return@LaunchedEffect
        sessionState.shareSelectorCallbackId.orEmpty().takeIf { it.isNotBlank() }?.let {
            val selectedEvent = EventUtil.consumeSticky(it)
            // The pending key is cleared whether or not an event arrived, so the same selection is
            // never replayed. A null event means nothing was picked and no share is started.
            pendingShareSelectorEventKey.value = ""
            if (selectedEvent != null) {
                // An empty selection falls back to the default share channels.
                val selectedItems = selectedEvent.asStringList().ifEmpty { defaultShareItems() }
                shareChannels.value = selectedItems
                requestShareWithItems(selectedItems)
            }
        }
    }
    // 首次进入时在 IO 线程获取 overviewAuth（失败时按 true 处理），再用路由里的电池报告初始化表单。
    LaunchedEffect(params) {
        if (hasResolvedInitialData.value) return@LaunchedEffect
        // The flag is set before the first suspension point, so a later restart of this effect
        // returns early.
        hasResolvedInitialData.value = true
        asyncRouteState.value = routeState
        // Any failure of the lookup falls back to true, the same default used when nothing is
        // restored.
        overviewAuth.value = runCatching {
            withContext(Dispatchers.IO) {
                BookCarBatteryReportBatteryReportPageLoadOverviewAuth(routeState)
            }
        }.getOrDefault(true)
        BookCarBatteryReportBatteryReportPageInitFromBatteryReportData(
            reportData, link, imgList, isModify, isSave, currentTab, routeState.batteryReport
        )
        isFormInitialized.value = true
    }

    // 页面销毁时释放分享回调与预览页相关状态。
    DisposableEffect(Unit) {
        // This runs when the page leaves composition and releases the pending share callback, the
        // share token and the preview WebView reference.
        onDispose {
            BookCarBatteryReportBatteryReportPageOnDispose(pendingShareSelectorEventKey, shareRequestToken, previewWebView)
        }
    }

    // 未保存内容的判断同时用于返回拦截和 NavBar。
    val hasUnsavedChanges = rememberHasUnsavedChanges(
        listOf(reportData.value, imgList.value),
        isFormInitialized.value,
        asyncRouteState.value
    )
    PromptBlockEffect(
        rememberPromptBlockOwner("car-battery-report"),
        hasUnsavedChanges,
        "电池报告编辑中"
    )

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.color_FFFFFF)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // This is worked out again on every recomposition from reportData, isModify and
            // isSave, so saving or editing switches the mode straight away.
            val displayPreviewMode = BookCarBatteryReportBatteryReportPageShowPreviewMode(reportData, isModify, isSave)
            NavBar(
                title = "电池报告",
                onBack = {
                    BookCarBatteryReportBatteryReportPageFinishPage(pageKey, latestOnBack)
                },
                actions = {
                    BookCarBatteryReportBatteryReportPageNavActions(
                        isModify, asyncRouteState, overviewAuth, reportData, link, currentTab, imgList, isSave,
                        scope, pageKey, latestOnBack, shareChannels, shareDrawerController,
                        pendingShareSelectorEventKey, shareRequestToken, requestShareWithItems,
                        isFormInitialized, latestOnNavigate
                    )
                },
                hasUnsavedChanges = hasUnsavedChanges,
                onSave = {
                    BookCarBatteryReportBatteryReportPageSaveReport(scope, asyncRouteState, overviewAuth, currentTab, link, imgList, reportData, isSave, pageKey, latestOnBack)
                }
            )

            // 根据页面当前状态决定进入编辑模式还是预览模式，再渲染对应的内容区域。
            if (displayPreviewMode) {
                BatteryReportPreview(
                    data = reportData.value,
                    link = link.value,
                    imgList = imgList.value,
                    isDarkMode = isDarkMode,
                    onWebViewCreated = { webView -> previewWebView.value = webView },
                    onImageClick = { index ->
                        BookCarBatteryReportBatteryReportPagePreviewImage(
                            imgList, pageKey, asyncRouteState, overviewAuth, currentTab, reportData, link,
                            isSave, isModify, isFormInitialized, shareChannels, pendingShareSelectorEventKey,
                            latestOnNavigate, index
                        )
                    },
                    modifier = Modifier.weight(1f)
                )
            } else {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .background(colorResource(R.color.color_FFFFFF))
                ) {
                    BatteryReportTabs(selectedIndex = currentTab.intValue, canSwipe = true, onSelect = { BookCarBatteryReportBatteryReportPageSelectTab(currentTab, reportData, it) })

                    if (currentTab.intValue == 0) {
                        // The editor shows finished URLs from imgList. Uploads still running or
                        // failed are passed separately through the items that are not successful.
                        val successUrls = imgList.value
                        BatteryReportImageEditor(selectedImages = successUrls, uploadingItems = uploadItems.filterNot { it.success }, onImageClick = {
                            BookCarBatteryReportBatteryReportPagePreviewImage(
                                imgList, pageKey, asyncRouteState, overviewAuth, currentTab, reportData, link,
                                isSave, isModify, isFormInitialized, shareChannels, pendingShareSelectorEventKey,
                                latestOnNavigate, it
                            )
                        }, onDeleteImage = { BookCarBatteryReportBatteryReportPageDeleteImage(asyncRouteState, overviewAuth, imgList, it) }, onChoosePhoto = {
                            BookCarBatteryReportBatteryReportPageChooseImages(
                                uploadItems, asyncRouteState, overviewAuth, imgList, imageUploadKey
                            )
                        }, onRetryImage = { BookCarBatteryReportBatteryReportPageRetryImage(imageUploadKey, asyncRouteState, overviewAuth, it) }, modifier = Modifier.weight(1f))
                    } else {
                        BatteryReportLinkEditor(link = link.value, onPasteLink = { BookCarBatteryReportBatteryReportPagePasteLink(asyncRouteState, overviewAuth, link) }, modifier = Modifier.weight(1f))
                    }
                }
            }
            
            // The bottom bar belongs to edit mode only. Preview mode uses the NavBar actions
            // instead.
            if (!displayPreviewMode) {
                BatteryReportBottomBar(
                    singleSave = BookCarBatteryReportBatteryReportPageShowSingleSaveButton(isModify, currentTab, imgList, link),
                    onOutlineClick = {
                        BookCarBatteryReportBatteryReportPageOnOutlineClick(isSave, isModify, reportData, currentTab)
                    },
                    onSaveClick = {
                        BookCarBatteryReportBatteryReportPageSaveReport(scope, asyncRouteState, overviewAuth, currentTab, link, imgList, reportData, isSave, pageKey, latestOnBack)
                    }
                )
            }
        }

        ShareDrawer(shareDrawerController)
    }
}
