/*
 * Runs a battery-report page in Compose where the user either uploads up to 30 report images or
 * pastes a report link, saves it, and then sees a preview with share and modify actions. The page
 * keeps every piece of its state in remembered MutableStates keyed by pageKey, and passes those
 * states into top-level helper functions that read and write them directly. navigateChild writes a
 * snapshot into BatteryReportPageStateCache before opening a child page (image preview or
 * share-item selector), and the page takes that snapshot back when it is rebuilt, so its edits
 * survive the trip. Route params and server replies arrive as loose values (Maps, JSONObject, JSON
 * text), which the private as* converters at the bottom turn into typed values. Saving either
 * hands the report to the caller through an event when there is no bill, or posts it and closes
 * the page after a success toast.
 */
package cn.valrorio.book.pages.book.car.battery_report

import androidx.compose.runtime.Composable
import cn.valrorio.core.utils.Logger
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.utils.Uni
import kotlinx.serialization.json.JsonElement
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.components.ShareDrawerItem
import cn.valrorio.common.components.ShareDrawerOptions
import cn.valrorio.common.components.ShareDrawerTopSlot
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.SharePlatform
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.getShareService
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Row
import cn.valrorio.book.services.CoordinatedImageUpload
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.UniShowModalResult
import androidx.compose.material3.HorizontalDivider
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebViewClient
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import androidx.compose.foundation.layout.FlowRow
import cn.valrorio.book.components.CoordinatedImageUploadCell
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.utils.revealWebViewAfterFirstVisualFrame
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import android.graphics.Color as AndroidColor
import android.os.Build
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

private val logger = Logger("BookCarBatteryReport")
/**
 * Route of the image preview child page; previewImage passes it with the URL list and the tapped
 * index.
 */
private const val ROUTE_IMAGE_PREVIEW = "pages/common/image_preview/image_preview"
private const val ROUTE_SHARE_SELECTOR = "pages/book/common/muti_selector/muti_selector"
private const val WX_SCENE_SESSION = 0
private const val WX_SCENE_TIMELINE = 1
/**
 * Cap on report images, counting both saved URLs and items still held by the upload coordinator.
 * It is applied when merging uploads, when sizing the picker request and when deciding whether to
 * show the add button.
 */
private const val MAX_IMAGE_COUNT = 30


/**
 * BatteryReport, CarBatteryReportBatteryReportPage and BatteryReportPage are alternative entry
 * names that forward to the same page with the default modifier.
 */
@Composable
fun BatteryReport(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCarBatteryReportBatteryReportPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun CarBatteryReportBatteryReportPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCarBatteryReportBatteryReportPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun BatteryReportPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCarBatteryReportBatteryReportPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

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
    // Scope for the save request, the delayed close after saving and share reporting; its
    // coroutines are cancelled when the page leaves composition.
    val scope = rememberCoroutineScope()
    val isDarkMode by getDisplayService().isDarkMode().collectAsState()
    // Remembered without a key, so the share drawer controller outlives a change of pageKey.
    val shareDrawerController = remember { ShareDrawerController() }

    // pageKey / imageUploadKey 用来把页面状态、上传中心和后续事件隔离到当前页面实例。
    val routeState = remember(params) { params.toBatteryReportRouteState() }
    // pageKey is built from bookId, billId, callbackId and type; see pageCacheKey for a worked
    // value.
    val pageKey = remember(routeState) { routeState.pageCacheKey() }
    val imageUploadKey = remember(pageKey) { "battery-report:$pageKey" }
    // Read on every composition, so this list changes as the coordinator adds, finishes or drops
    // uploads for this key; it is also a key of the merge effect below.
    val uploadItems = ReliableImageUploadCoordinator.items(imageUploadKey)

    // 先读取 restoredState，决定各类编辑状态从缓存恢复还是按默认值初始化。
    val restoredState = remember(pageKey) { BatteryReportPageStateCache.take(pageKey) }
    // A restored page counts as already resolved, so the first-entry effect below does not fetch
    // again or overwrite the restored edits with the route's report.
    val hasResolvedInitialData = remember(pageKey) { mutableStateOf(restoredState != null) }
    // Actions read the route through this state rather than routeState, so a restored page keeps
    // the route state it was saved with.
    val asyncRouteState = remember(pageKey) { mutableStateOf(restoredState?.routeState ?: BatteryReportRouteState()) }
    // Defaults to true, and the first-entry fetch also falls back to true when it fails.
    val overviewAuth = remember(pageKey) { mutableStateOf(restoredState?.overviewAuth ?: true) }
    // Tab 0 is the image editor and tab 1 the link editor.
    val currentTab = remember(pageKey) { mutableIntStateOf(restoredState?.currentTab ?: 0) }
    val reportData = remember(pageKey) { mutableStateOf(restoredState?.reportData ?: BatteryReportData()) }
    val link = remember(pageKey) { mutableStateOf(restoredState?.link ?: "") }
    val imgList = remember(pageKey) { mutableStateOf(restoredState?.imgList ?: emptyList<String>()) }
    // Stays false until the first-entry effect has filled the form; the upload merge effect and
    // the unsaved-change tracking wait on it.
    val isFormInitialized = remember(pageKey) { mutableStateOf(restoredState?.formInitialized ?: false) }
    // isSave and isModify together choose preview or edit mode: preview needs saved data, isSave
    // true and isModify false.
    val isSave = remember(pageKey) { mutableStateOf(restoredState?.isSave ?: false) }
    val isModify = remember(pageKey) { mutableStateOf(restoredState?.isModify ?: false) }
    val shareChannels = remember(pageKey) { mutableStateOf(restoredState?.shareItems ?: defaultShareItems()) }
    // Holds the event name of an open share-item selector request; it is saved in the snapshot so
    // a rebuilt page can pick up the selector's reply.
    val pendingShareSelectorEventKey = remember(pageKey) {
        mutableStateOf(restoredState?.shareSelectorCallbackId.orEmpty())
    }
    // Holds the subscription id returned by EventUtil.on for the selector event;
    // unregisterShareSelectorCallback passes it to EventUtil.off.
    val shareRequestToken = remember { mutableStateOf("") }
    val previewWebView = remember { mutableStateOf<WebView?>(null) }

    // 按选定的分享渠道发起分享；选择渠道的回调会再次调用它自身。
    val requestShareWithItems = Ref.ObjectRef<(List<String>) -> Unit>()
    // Declared before its value so the lambda can pass itself along, which lets the share-channel selector
    // callback start the same share again after a channel is picked.
    requestShareWithItems.element = { items ->
        bookCarBatteryReportBatteryReportPageShareWithItems(
            scope, shareChannels, asyncRouteState, shareDrawerController, pendingShareSelectorEventKey,
            shareRequestToken, requestShareWithItems, pageKey, overviewAuth, currentTab, reportData, link,
            imgList, isSave, isModify, isFormInitialized, latestOnNavigate, items
        )
    }

    // 可靠上传通道统一回传图片结果，这里只负责接收并追加到当前图片列表。
    LaunchedEffect(imageUploadKey, uploadItems, isFormInitialized.value) {
        // Uploads that finish before the form is filled stay in the coordinator, because
        // initFromBatteryReportData clears imgList; once isFormInitialized turns true this effect
        // reruns and merges them.
        if (!isFormInitialized.value) return@LaunchedEffect
        val successItems = uploadItems.filter { it.success }
        // Only new URLs are appended, in upload order, and the result is cut to the cap. Example:
        // 28 saved images and 4 new URLs give 32, cut to 30, so the last two new URLs are dropped.
        val newUrls = successItems
            .map { it.url }
            .filter { url -> url !in imgList.value }
        if (newUrls.isNotEmpty()) {
            imgList.value = (imgList.value + newUrls).take(MAX_IMAGE_COUNT)
        }
        // Every successful item is consumed, including duplicates and items cut by the cap, so it
        // no longer appears in uploadItems; failed and running uploads stay and show as upload
        // cells.
        successItems.forEach { ReliableImageUploadCoordinator.consume(imageUploadKey, it.uploadId) }
    }
    // 页面从缓存恢复后，消费尚未处理的分享渠道选择结果并重新发起分享。
    LaunchedEffect(restoredState?.shareSelectorCallbackId) {
        // Only a page rebuilt from a snapshot can have a pending selector reply; a fresh page
        // stops here.
        val sessionState = restoredState ?: return@LaunchedEffect
        sessionState.shareSelectorCallbackId.orEmpty().takeIf { it.isNotBlank() }?.let {
            // consumeSticky hands over a reply that was fired while this page was away. The
            // pending key is cleared either way, so the dispose handler does not try to unregister
            // a listener for it.
            val selectedEvent = EventUtil.consumeSticky(it)
            pendingShareSelectorEventKey.value = ""
            if (selectedEvent != null) {
                // An empty selection falls back to the single default item before the share is
                // started again.
                val selectedItems = selectedEvent.asStringList().ifEmpty { defaultShareItems() }
                shareChannels.value = selectedItems
                requestShareWithItems.element(selectedItems)
            }
        }
    }
    // 首次进入时在 IO 线程获取 overviewAuth（失败时按 true 处理），再用路由里的电池报告初始化表单。
    LaunchedEffect(params) {
        // The flag is set before the suspending fetch, so this block runs at most once for the
        // current pageKey state.
        if (hasResolvedInitialData.value) return@LaunchedEffect
        hasResolvedInitialData.value = true
        asyncRouteState.value = routeState
        // The auth lookup runs on the IO dispatcher; any exception it throws yields true.
        overviewAuth.value = runCatching {
            withContext(Dispatchers.IO) {
                batteryReportOverviewAuth(routeState)
            }
        }.getOrDefault(true)
        // The form is filled from the route's report only after the auth result is known; marking
        // the form initialized afterwards starts upload merging and unsaved-change tracking.
        initFromBatteryReportData(
            reportData, link, imgList, isModify, isSave, currentTab, routeState.batteryReport
        )
        isFormInitialized.value = true
    }

    // 页面销毁时释放分享回调与预览页相关状态。
    DisposableEffect(Unit) {
        onDispose {
            // Drops any selector listener this page still holds, and releases the preview WebView
            // reference.
            unregisterShareSelectorCallback(pendingShareSelectorEventKey, shareRequestToken)
            previewWebView.value = null
        }
    }

    // 未保存内容的判断同时用于返回拦截和 NavBar。
    val hasUnsavedChanges = rememberHasUnsavedChanges(
        listOf(reportData.value, imgList.value, link.value),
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
            // Example: a saved image report with isSave true and isModify false shows the preview;
            // tapping modify sets isModify true and isSave false, which switches back to the
            // editor and bottom bar.
            val displayPreviewMode = hasRecordData(reportData) && !isModify.value && isSave.value
            NavBar(
                title = "电池报告",
                onBackClick = {
                    finishPage(pageKey, latestOnBack)
                },
                rightButton = {
                    navRightContent(
                        asyncRouteState, reportData, isModify,
                        {
                            // The primary nav action receives every page state, since depending on
                            // the page it may save or start a share.
                            bookCarBatteryReportBatteryReportPageOnPrimaryRightTap(
                                scope, asyncRouteState, reportData, isModify, overviewAuth, currentTab, link, imgList, isSave,
                                pageKey, latestOnBack, shareChannels, shareDrawerController,
                                pendingShareSelectorEventKey, shareRequestToken, requestShareWithItems,
                                isFormInitialized, latestOnNavigate
                            )
                        },
                        { enterModifyMode(isModify, asyncRouteState, overviewAuth, reportData, link, currentTab, imgList, isSave) }
                    )
                },
                confirmUnsavedChanges = hasUnsavedChanges,
                onSaveUnsavedChanges = {
                    saveReport(scope, asyncRouteState, overviewAuth, currentTab, link, imgList, reportData, isSave, pageKey, latestOnBack)
                }
            )

            // 根据页面当前状态决定进入编辑模式还是预览模式，再渲染对应的内容区域。
            if (displayPreviewMode) {
                BatteryReportPreview(
                    reportData = reportData.value,
                    link = link.value,
                    imgList = imgList.value,
                    isDarkMode = isDarkMode,
                    onWebViewReady = { webView -> previewWebView.value = webView },
                    onPreview = { index ->
                        previewImage(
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
                    // The link tab is always shown on this page.
                    BatteryReportTabs(currentTab = currentTab.intValue, showLink = true, onChange = { onTabSelected(currentTab, reportData, it) })

                    if (currentTab.intValue == 0) {
                        // Uploaded images come from imgList; the uploading list is every
                        // coordinator item not marked success, which covers running and failed
                        // uploads.
                        val successUrls = imgList.value
                        BatteryReportImageEditor(uploadedImages = successUrls, uploadingImages = uploadItems.filterNot { it.success }, onImageClick = {
                            previewImage(
                                imgList, pageKey, asyncRouteState, overviewAuth, currentTab, reportData, link,
                                isSave, isModify, isFormInitialized, shareChannels, pendingShareSelectorEventKey,
                                latestOnNavigate, it
                            )
                        }, onDeleteImage = { deleteImage(asyncRouteState, overviewAuth, imgList, it) }, onAddImage = {
                            chooseImages(
                                uploadItems, asyncRouteState, overviewAuth, imgList, imageUploadKey
                            )
                        }, onRetryUpload = { retryImage(imageUploadKey, asyncRouteState, overviewAuth, it) }, modifier = Modifier.weight(1f))
                    } else {
                        BatteryReportLinkEditor(link = link.value, onPaste = { bookCarBatteryReportBatteryReportPagePasteLink(asyncRouteState, overviewAuth, link) }, modifier = Modifier.weight(1f))
                    }
                }
            }
            
            if (!displayPreviewMode) {
                // The bottom bar appears only in edit mode; the preview uses the nav bar actions
                // instead.
                BatteryReportBottomBar(
                    showSingleSaveButton = showSingleSaveButton(isModify, currentTab, imgList, link),
                    onCancel = {
                        initFromBatteryReportData(
                            reportData, link, imgList, isModify, isSave, currentTab, routeStateValue(asyncRouteState).batteryReport
                        )
                        onCancelTap(isSave, isModify, reportData, currentTab)
                    },
                    onSave = {
                        saveReport(scope, asyncRouteState, overviewAuth, currentTab, link, imgList, reportData, isSave, pageKey, latestOnBack)
                    }
                )
            }
        }

        // Declared after the Column inside the Box, so the drawer is drawn above the page content.
        ShareDrawer(shareDrawerController)
    }
}


private fun calSaveTarget(billId: Long, reportDataNull: String?): String {
    return when {
        billId != 0L && reportDataNull == "link" -> "跳转到填写页面"
        else -> "保存编辑"
    }
}


/**
 * Saves the report of the current tab. Permission is checked first and a modal explains a refusal.
 * The value is built by currentReportValue, which also stores the normalized report in data. With
 * no bill the value goes straight to the caller and the page closes; otherwise it is posted on the
 * IO dispatcher, and a 200 code leads to saveReportFinishRemote while any other code or an
 * exception shows a failure toast. The flag passed as saving is set true at the start and set back
 * to false only on failure.
 */
internal fun saveReport(
    scope: CoroutineScope,
    routeState: MutableState<BatteryReportRouteState>,
    permissionFlag: MutableState<Boolean>,
    pageStatus: MutableIntState,
    reportLink: MutableState<String>,
    items: MutableState<List<String>>,
    data: MutableState<BatteryReportData>,
    saving: MutableState<Boolean>,
    pageKey: String,
    latestOnBack: State<() -> Unit>
) {
    if (!checkModifyPermission(routeState, permissionFlag)) {
        return
    }
    val reportValue = currentReportValue(pageStatus, reportLink, items, data)
    saving.value = true
    val state = routeStateValue(routeState)
    // billId 0 means there is no server record to update, so only the caller's event is fired and
    // the page closes at once.
    if (state.billId == 0L) {
        saveReportFireCallback(reportValue, routeState)
        finishPage(pageKey, latestOnBack)
        return
    }
    scope.launch {
        Uni.showLoading("请稍候...")
        try {
            val response = withContext(Dispatchers.IO) {
                postBatteryReport(reportValue, routeState)
            }
            Uni.hideLoading()
            // responseCode reads "code", then "status", and treats anything missing as 0, so only
            // a reply whose code resolves to 200 counts as saved.
            if (responseCode(response) == 200) {
                saveReportFinishRemote(scope, reportValue, routeState, pageKey, latestOnBack)
            } else {
                saving.value = false
                Uni.showFailToast(responseMessage(response, "保存失败"))
            }
        } catch (e: Exception) {
            // Loading is hidden and the flag reset before a cancellation is rethrown, so
            // cancelling the scope still leaves the page in a usable state.
            Uni.hideLoading()
            saving.value = false
            if (e is CancellationException) throw e
            logger.error("[BatteryReport] save failed", e.message)
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

/**
 * Fires the caller's event with the same value under both "batteryReport" and "value"; nothing is
 * fired when the route carried no callbackId.
 */
private fun saveReportFireCallback(value: String, routeState: MutableState<BatteryReportRouteState>) {
    val state = routeStateValue(routeState)
    if (state.callbackId.isNotBlank()) {
        EventUtil.fire(
            state.callbackId,
            mapOf("batteryReport" to value, "value" to value)
        )
    }
}

/**
 * After a successful post the caller is notified and a success toast shown, and the page closes
 * one second later on the given scope; cancelling that scope also cancels the close.
 */
private fun saveReportFinishRemote(
    scope: CoroutineScope,
    value: String,
    routeState: MutableState<BatteryReportRouteState>,
    pageKey: String,
    latestOnBack: State<() -> Unit>
) {
    saveReportFireCallback(value, routeState)
    Uni.showSuccessToast("保存成功")
    scope.launch {
        delay(1000L)
        finishPage(pageKey, latestOnBack)
    }
}

/**
 * Opens the share-item selector page and waits for its reply. Any earlier listener is removed
 * first, then a fresh event name is registered, stored in eventId and passed to the selector. On
 * the first reply the selection (or the default item when empty) replaces the share items, the
 * listener is removed and the share is requested again through requestShareWithItems. Because
 * navigateChild saves eventId in the snapshot, a rebuilt page can take the same reply with
 * consumeSticky.
 */
private fun openShareItemSelector(
    eventId: MutableState<String>,
    subscription: MutableState<String>,
    requestShareWithItems: Ref.ObjectRef<(List<String>) -> Unit>,
    items: MutableState<List<String>>,
    pageKey: String,
    routeState: MutableState<BatteryReportRouteState>,
    overviewAuth: MutableState<Boolean>,
    pageStatus: MutableIntState,
    data: MutableState<BatteryReportData>,
    reportLink: MutableState<String>,
    itemsState: MutableState<List<String>>,
    isSave: MutableState<Boolean>,
    isModify: MutableState<Boolean>,
    formInitialized: MutableState<Boolean>,
    latestOnEvent: State<(String, Map<String, Any?>) -> Unit>
) {
    unregisterShareSelectorCallback(eventId, subscription)
    // The selector page replies on a one-off event; the listener is dropped after the first reply.
    val eventName = "battery-report-share-items-" + System.currentTimeMillis() + "-" + (0..9999).random()
    eventId.value = eventName
    setShareSubscription(
        subscription,
        EventUtil.on(eventName) { payload ->
            val selected = asStringList(payload)
            val list = selected.ifEmpty { defaultShareItems() }
            items.value = list
            unregisterShareSelectorCallback(eventId, subscription)
            requestShareWithItems.element.invoke(list)
        }
    )
    // navigateChild receives itemsState as the image list and items as the share items; the order
    // of its parameters differs from this function's.
    navigateChild(
        pageKey,
        routeState,
        overviewAuth,
        pageStatus,
        data,
        reportLink,
        itemsState,
        isSave,
        isModify,
        formInitialized,
        items,
        eventId,
        latestOnEvent,
        "pages/book/common/muti_selector/muti_selector",
        mapOf(
            "title" to "选择项目",
            "event" to eventName,
            "hideNoLimit" to true,
            "item" to shareItemsValue(items),
            "list" to shareSelectorItems().map { mapOf("name" to it.name, "isOnly" to it.isOnly) }
        )
    )
}

/**
 * Opens the share drawer for a share link. A blank href after trimming shows a toast and opens
 * nothing. When info.showItems is true a top slot lists the current share items, joined with "、",
 * and tapping it switches to the item selector. The four entries share the same trimmed link and
 * info, and tapping the backdrop closes the drawer.
 */
internal fun openShareDrawer(
    controller: ShareDrawerController,
    items: MutableState<List<String>>,
    eventId: MutableState<String>,
    subscription: MutableState<String>,
    requestShareWithItems: Ref.ObjectRef<(List<String>) -> Unit>,
    pageKey: String,
    routeState: MutableState<BatteryReportRouteState>,
    overviewAuth: MutableState<Boolean>,
    pageStatus: MutableIntState,
    data: MutableState<BatteryReportData>,
    reportLink: MutableState<String>,
    itemsState: MutableState<List<String>>,
    isSave: MutableState<Boolean>,
    isModify: MutableState<Boolean>,
    formInitialized: MutableState<Boolean>,
    latestOnEvent: State<(String, Map<String, Any?>) -> Unit>,
    scope: CoroutineScope,
    info: BatteryShareInfo
) {
    val link = info.href.trim()
    if (link.isBlank()) {
        Uni.showToast("分享链接为空")
        return
    }
    val topSlot = if (info.showItems) {
        // An empty selection is shown as the single default item, matching what the selector reply
        // falls back to.
        val current = shareItemsValue(items).ifEmpty { defaultShareItems() }
        ShareDrawerTopSlot(
            title = "选择项目",
            description = current.joinToString("、"),
            onClick = {
                openShareItemSelectorFromDrawer(controller, eventId, subscription, requestShareWithItems, items, pageKey, routeState, overviewAuth, pageStatus, data, reportLink, itemsState, isSave, isModify, formInitialized, latestOnEvent)
            },
            contentHeightDp = 280f
        )
    } else {
        null
    }
    controller.open(
        ShareDrawerOptions(
            topSlot = topSlot,
            items = listOf(
                ShareDrawerItem(
                    id = "wechat_friend",
                    label = "微信好友",
                    iconRes = R.drawable.wx,
                    onClick = {
                        shareWechatFriend(scope, link, info)
                    }
                ),
                ShareDrawerItem(
                    id = "wechat_moments",
                    label = "朋友圈",
                    iconRes = R.drawable.pyq,
                    onClick = {
                        shareMoments(scope, link, info)
                    }
                ),
                ShareDrawerItem(
                    id = "wechat_work",
                    label = "企业微信",
                    iconRes = R.drawable.wxwork,
                    onClick = {
                        shareSystem(info, link, scope)
                    }
                ),
                ShareDrawerItem(
                    id = "copy",
                    label = "复制链接",
                    iconRes = R.drawable.copy,
                    onClick = {
                        copyShareLink(link)
                    }
                )
            ),
            closeOnBackdrop = true
        )
    )
}

/**
 * Closes the drawer before opening the selector, so the drawer is not left open over the child
 * page.
 */
private fun openShareItemSelectorFromDrawer(
    controller: ShareDrawerController,
    eventId: MutableState<String>,
    subscription: MutableState<String>,
    requestShareWithItems: Ref.ObjectRef<(List<String>) -> Unit>,
    items: MutableState<List<String>>,
    pageKey: String,
    routeState: MutableState<BatteryReportRouteState>,
    overviewAuth: MutableState<Boolean>,
    pageStatus: MutableIntState,
    data: MutableState<BatteryReportData>,
    reportLink: MutableState<String>,
    itemsState: MutableState<List<String>>,
    isSave: MutableState<Boolean>,
    isModify: MutableState<Boolean>,
    formInitialized: MutableState<Boolean>,
    latestOnEvent: State<(String, Map<String, Any?>) -> Unit>
) {
    controller.close()
    openShareItemSelector(
        eventId = eventId,
        subscription = subscription,
        requestShareWithItems = requestShareWithItems,
        items = items,
        pageKey = pageKey,
        routeState = routeState,
        overviewAuth = overviewAuth,
        pageStatus = pageStatus,
        data = data,
        reportLink = reportLink,
        itemsState = itemsState,
        isSave = isSave,
        isModify = isModify,
        formInitialized = formInitialized,
        latestOnEvent = latestOnEvent
    )
}

/**
 * Delegates to the scope extension shareBatteryReportToFriend with the trimmed link.
 */
private fun shareWechatFriend(scope: CoroutineScope, href: String, info: BatteryShareInfo) {
    scope.shareBatteryReportToFriend(href, info)
}

/**
 * Delegates to the scope extension shareBatteryReportToTimeline with the trimmed link.
 */
private fun shareMoments(scope: CoroutineScope, href: String, info: BatteryShareInfo) {
    scope.shareBatteryReportToTimeline(href, info)
}

/**
 * The third drawer entry goes through the platform share sheet as a link share, then reports the
 * share on the page scope.
 */
private fun shareSystem(info: BatteryShareInfo, href: String, scope: CoroutineScope) {
    getShareService().share(
        platform = SharePlatform.SYSTEM,
        content = ShareContent(
            type = ShareType.LINK,
            title = info.title,
            summary = info.summary,
            imageUrl = info.imageUrl,
            href = href
        )
    )
    scope.reportShareBehavior()
}

/**
 * Copies the trimmed share link and confirms with a toast.
 */
private fun copyShareLink(href: String) {
    Uni.setClipboardData(href)
    Uni.showToast("已复制到剪贴板")
}

// Top-level functions of the battery report page: the image picking, retrying and deleting
// handlers, the pasted-link handling, the page cache key and the navigation bar with its primary
// and modify actions. The helpers they use, declared elsewhere in this file, are:
// fun currentReport(state: MutableState<BatteryReportData>): BatteryReportData
// fun currentImageUrls(state: MutableState<List<String>>): List<String>
// fun setEditing(state: MutableState<Boolean>, value: Boolean)
// fun setSaving(state: MutableState<Boolean>, value: Boolean)
// fun checkModifyPermission(routeState: MutableState<BatteryReportRouteState>, editing: MutableState<Boolean>): Boolean
// fun navPrimaryText(reportData: MutableState<BatteryReportData>, editing: MutableState<Boolean>, routeState: MutableState<BatteryReportRouteState>): String
// fun showNavModifyButton(routeState: MutableState<BatteryReportRouteState>, reportData: MutableState<BatteryReportData>, editing: MutableState<Boolean>): Boolean
// fun isHttpUrl(url: String): Boolean
// fun setSelectedTab(state: MutableIntState, value: Int)
// fun setReportData(state: MutableState<BatteryReportData>, data: BatteryReportData)
// fun setLinkText(state: MutableState<String>, text: String)
// fun setImageUrls(state: MutableState<List<String>>, urls: List<String>)
// fun setWebView(state: MutableState<WebView>, view: WebView)

// Result of the paste-link confirmation: keeps the pasted text only when it is an http(s) link.
internal fun handlePasteLinkResult(
  text: String,
  linkTextState: MutableState<String>,
  result: UniShowModalResult,
) {
  if (result.confirm && isHttpUrl(text)) {
    linkTextState.value = text
  } else if (result.confirm) {
    Uni.showToast("您粘贴的不是电池报告链接")
  } else if (result.cancel) {
    linkTextState.value = ""
  }
}

/**
 * Opens the image picker for the free slots left under the cap. Example: 20 saved URLs and 4
 * coordinator items leave 30 − 20 − 4 = 6, so the picker asks for up to 6; at 0 or below nothing
 * opens. The returned images are cut to that count again before they are queued on the coordinator
 * under uploadKey, and an empty pick queues nothing.
 */
private fun chooseImages(
      selectedLocalImages: List<CoordinatedImageUpload>,
      routeState: MutableState<BatteryReportRouteState>,
    editing: MutableState<Boolean>,
    imageUrlsState: MutableState<List<String>>,
    uploadKey: String,
  ) {
    if (!checkModifyPermission(routeState, editing)) return
    val imageUrls = currentImageUrls(imageUrlsState)
    val remain = MAX_IMAGE_COUNT - imageUrls.size - selectedLocalImages.size
    if (remain <= 0) return
    Uni.chooseImage(
      count = remain,
    ) { result ->
      if (result.isEmpty()) {
        return@chooseImage
      }
      ReliableImageUploadCoordinator.enqueue(
        ownerKey = uploadKey,
        sources = result.take(remain),
      )
    }
  }

/**
 * Retries one coordinator upload after the same permission check used by the other edit actions.
 */
private fun retryImage(
  uploadKey: String,
  routeState: MutableState<BatteryReportRouteState>,
  editing: MutableState<Boolean>,
  localImageKey: String,
) {
  if (!checkModifyPermission(routeState, editing)) return
  ReliableImageUploadCoordinator.retry(uploadKey, localImageKey)
}

/**
 * Deletes the image at index after a confirmation modal. An index outside the current list is
 * ignored before the modal opens, and on confirm the list is rebuilt without that position from
 * its value at that moment.
 */
private fun deleteImage(
  routeState: MutableState<BatteryReportRouteState>,
  editing: MutableState<Boolean>,
  imageUrlsState: MutableState<List<String>>,
  index: Int,
) {
  if (!checkModifyPermission(routeState, editing)) return
  if (index !in currentImageUrls(imageUrlsState).indices) return
  Uni.showModal(
    content = "确定删除这张照片吗？",
    showCancel = true,
    cancelText = "取消",
    confirmText = "确定",
  ) { result ->
    if (result.confirm) {
      imageUrlsState.value = currentImageUrls(imageUrlsState).filterIndexed { itemIndex, _ -> itemIndex != index }
    }
  }
}

private fun onWebViewCreated(
  webViewState: MutableState<WebView>,
  view: WebView,
) {
  webViewState.value = view
}

// Tab 1 shows the report link, any other tab the report images.
private fun onTabSelected(
  selectedTab: MutableIntState,
  reportData: MutableState<BatteryReportData>,
  index: Int,
) {
  selectedTab.intValue = index
  // Only the name changes; the stored URLs stay, and enterEditMode and onCancelTap later pick the
  // tab from this name.
  reportData.value = currentReport(reportData).copy(name = if (index == 1) "link" else "img")
}

/**
 * enterModifyMode passes isModify as editing and isSave as saving, so entering edit mode turns
 * preview off and selects the tab that matches the saved report's kind.
 */
private fun enterEditMode(
  editing: MutableState<Boolean>,
  saving: MutableState<Boolean>,
  reportData: MutableState<BatteryReportData>,
  selectedTab: MutableIntState,
) {
  editing.value = true
  saving.value = false
  selectedTab.intValue = if (currentReport(reportData).name == "link") 1 else 0
}

/**
 * Example: bookId 5, billId 0, an empty callbackId and type "查看" give "battery-report:5:0::查看",
 * and the page's upload key then becomes "battery-report:battery-report:5:0::查看".
 */
private fun BatteryReportRouteState.pageCacheKey(): String =
  "battery-report:$bookId:$billId:$callbackId:$type"

@Composable
  private fun navRightContent(
  routeState: MutableState<BatteryReportRouteState>,
  reportData: MutableState<BatteryReportData>,
  editing: MutableState<Boolean>,
  onPrimaryClick: () -> Unit,
  onModifyClick: () -> Unit,
) {
  // Text and the modify button are derived from the state on each recomposition, so they follow
  // saving and editing without extra wiring.
  val primaryText = navPrimaryText(reportData, editing, routeState)
  val showModify = showNavModifyButton(routeState, reportData, editing)
  BatteryReportNavRight(
    primaryText = primaryText,
    showModify = showModify,
    onPrimaryClick = onPrimaryClick,
    onModifyClick = onModifyClick,
  )
}

@Composable
private fun BatteryReportNavRight(
  primaryText: String,
  showModify: Boolean,
  onPrimaryClick: () -> Unit,
  onModifyClick: () -> Unit,
) {
  // Both labels use the same color and a font size scaled by the display service; the modify label
  // sits 14dp after the primary one.
  Row(
    modifier = Modifier.padding(end = 10.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      text = primaryText,
      modifier = Modifier
        .clickable { onPrimaryClick() },
      color = colorResource(R.color.color_333333),
      fontSize = displayService.getFontSize(16f).sp,
      fontWeight = FontWeight.Bold,
    )
    if (showModify) {
      Text(
        text = "修改",
        modifier = Modifier
          .padding(start = 14.dp)
          .clickable { onModifyClick() },
        color = colorResource(R.color.color_333333),
        fontSize = displayService.getFontSize(16f).sp,
        fontWeight = FontWeight.Bold,
      )
    }
  }
}

/**
 * 电池体检报告
 */
@Composable
fun BatteryReportPage(){

}

/**
 * 报告图片 / 报告链接 切换栏，链接页签仅在 showLink 为 true 时显示
 */
@Composable
private fun BatteryReportTabs(currentTab: Int, showLink: Boolean, onChange: (Int) -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            BatteryReportTabItem(0, "报告图片", currentTab, onChange)
            if (showLink) {
                BatteryReportTabItem(1, "报告链接", currentTab, onChange)
            }
        }
        // Drawn in the same Box as the tab row and aligned to the bottom, so the divider runs
        // under both tabs.
        HorizontalDivider(
            modifier = Modifier.align(Alignment.BottomCenter),
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
    }
}

/**
 * 单个页签，选中时标题变红并在底部显示指示条
 */
@Composable
private fun BatteryReportTabItem(index: Int, title: String, currentTab: Int, onClick: (Int) -> Unit) {
    // Each tab has a fixed width of 85dp; the red indicator bar is aligned to the bottom of that
    // box.
    Box(
        modifier = Modifier
            .width(85.dp)
            .height(50.dp)
            .clickable { onClick(index) },
        contentAlignment = Alignment.BottomCenter
    ) {
        Text(
            text = title,
            modifier = Modifier.align(Alignment.Center),
            color = colorResource(if (currentTab == index) R.color.color_C40000 else R.color.color_000000),
            fontSize = getDisplayService().getFontSize(17f).sp,
            fontWeight = FontWeight.Bold
        )
        if (currentTab == index) {
            Box(
                modifier = Modifier
                    .width(60.dp)
                    .height(3.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(colorResource(R.color.color_C40000))
            )
        }
    }
}

// Link reports are shown in a web view; other reports list their images.
@Composable
private fun BatteryReportPreview(
    reportData: BatteryReportData,
    link: String,
    imgList: List<String>,
    isDarkMode: Boolean,
    onWebViewReady: (WebView) -> Unit,
    onPreview: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // Three cases: a link report with a non-blank link loads in a WebView, a link report without a
    // link shows the empty notice, and any other report lists its images in order.
    if (reportData.name == "link" && link.isNotBlank()) {
        BatteryReportWebView(
            url = toBatteryReportLinkPath(link),
            isDarkMode = isDarkMode,
            onWebViewReady = onWebViewReady,
            modifier = modifier.fillMaxWidth()
        )
    } else if (reportData.name == "link") {
        BatteryReportEmpty(modifier = modifier.fillMaxWidth())
    } else {
        LazyColumn(
            modifier = modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF))
        ) {
            // The key includes the index, so the same URL appearing twice still gets distinct
            // keys.
            itemsIndexed(imgList, key = { index, url -> "$index-$url" }) { index, url ->
                // AsyncImage sizes its request from the row's constraints: a painter alone waits for a drawn size,
                // and a row of unknown height draws at zero height, so the picture never loads.
                AsyncImage(
                    model = url,
                    contentDescription = "电池报告图片",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onPreview(index) },
                    contentScale = ContentScale.FillWidth
                )
            }
        }
    }
}

@Composable
private fun BatteryReportEmpty(modifier: Modifier = Modifier) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Text(
            text = "暂无电池报告",
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(14f).sp
        )
    }
}

@Composable
private fun BatteryReportWebView(
    url: String,
    isDarkMode: Boolean,
    onWebViewReady: (WebView) -> Unit,
    modifier: Modifier = Modifier
) {
    // isLoaded resets to false whenever url changes, which brings back the loading text; loadedUrl
    // holds the URL the view last loaded in a plain array, so updating it does not trigger
    // recomposition.
    var isLoaded by remember(url) { mutableStateOf(false) }
    val loadedUrl = remember { arrayOf(url) }
    Box(
        modifier = modifier.background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center
    ) {
        if (!isLoaded) {
            Text(
                text = "加载中...",
                color = colorResource(R.color.color_8B8B8B),
                fontSize = displayService.getFontSize(14f).sp
            )
        }
        // The factory loads the first URL and loadedUrl already starts with it, so the first
        // update does not load it a second time; later updates reload only when the URL changes.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            update = { webView ->
                webView.setBatteryReportBackground(isDarkMode)
                webView.configureBatteryReportForceDark(isDarkMode)
                if (loadedUrl[0] != url) {
                    loadedUrl[0] = url
                    webView.loadUrl(url)
                }
                onWebViewReady(webView)
            },
            factory = { context ->
                WebView(context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // Kept invisible until the page has finished loading
                    alpha = 0f
                    // JavaScript and DOM storage are enabled for the report pages; wide viewport
                    // with overview mode makes the page fit the view's width.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.cacheMode = WebSettings.LOAD_DEFAULT
                    settings.useWideViewPort = true
                    settings.loadWithOverviewMode = true
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                    setBatteryReportBackground(isDarkMode)
                    configureBatteryReportForceDark(isDarkMode)
                    webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView?, url: String?) {
                            super.onPageFinished(view, url)
                            // The view becomes visible and the loading text is removed only once
                            // the page has finished loading.
                            view?.alpha = 1f
                            isLoaded = true
                        }
                    }
                    loadUrl(url)
                    onWebViewReady(this)
                }
            }
        )
    }
}

private fun WebView.updateBatteryReportWebView(
    isDarkMode: Boolean,
    reportUrl: String,
    onUpdate: (WebView) -> Unit,
) {
    setBatteryReportBackground(isDarkMode)
    configureBatteryReportForceDark(isDarkMode)
    // 只在 url 真正换了才重新 loadUrl，重组时 url 没变就跳过。
    if (url != reportUrl) {
        // 取消进行中的 alpha 动画并先隐藏 webview，等待之后重新显示。
        animate().cancel()
        alpha = 0f
        loadUrl(reportUrl)
    }
    // 不管要不要重新 load，都把本 webview 交给外层回调。
    onUpdate(this)
}

// 等 WebView 画出首个可见帧之后再显示它。
internal fun WebView.revealBatteryReportWebView(onReady: () -> Unit) {
    revealWebViewAfterFirstVisualFrame { onReady() }
}

/**
 * 图片编辑区——LazyColumn + item + FlowRow 结构：
 *  - 每个缩略图右上角有红色删除按钮（[R.drawable.delete_red]，17.5dp）
 *  - 上传中的图片排在已上传缩略图后面
 *  - 最后跟一个上传按钮（[R.drawable.upload_img]，64dp）
 * 数量 + 上传/删除 动作都走外层 state。
 */
@Composable
private fun BatteryReportImageEditor(
    uploadedImages: List<String>,
    uploadingImages: List<CoordinatedImageUpload>,
    onImageClick: (Int) -> Unit,
    onDeleteImage: (Int) -> Unit,
    onAddImage: () -> Unit,
    onRetryUpload: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The whole editor is one lazy item, so the thumbnails, upload cells and add button scroll
    // together as one wrapped block.
    LazyColumn(modifier = modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
        item {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // 上传按钮总在最后面；总数达到上限（30张）时隐藏。
                val totalImages = uploadedImages.size + uploadingImages.size
                FlowRow(
                    modifier = Modifier.fillMaxWidth(0.92f).padding(top = 22.5.dp, bottom = 24.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    // The index given to the click and delete callbacks is the position in
                    // uploadedImages, which is the page's imgList, matching what previewImage and
                    // deleteImage check against.
                    uploadedImages.forEachIndexed { index, imageUrl ->
                        Box(Modifier.size(64.dp), contentAlignment = Alignment.TopEnd) {
                            // Thumbnails load a processed version of the URL from toThumbUrl
                            // rather than the full image.
                            ImageThumb(
                                src = toThumbUrl(imageUrl),
                                modifier = Modifier.clickable { onImageClick(index) },
                                imageWidth = 64.dp,
                                imageHeight = 64.dp,
                            )
                            Image(
                                painter = painterResource(R.drawable.delete_red),
                                contentDescription = null,
                                modifier = Modifier.size(17.5.dp).clickable { onDeleteImage(index) },
                            )
                        }
                    }
                    // Each running or failed upload gets a cell; the key string handed to onRetry
                    // comes from that cell and reaches retryImage.
                    uploadingImages.forEach { upload ->
                        CoordinatedImageUploadCell(
                            upload = upload,
                            modifier = Modifier.size(64.dp),
                            onRetry = onRetryUpload,
                        )
                    }
                    if (totalImages < MAX_IMAGE_COUNT) {
                        Image(
                            painter = painterResource(R.drawable.upload_img),
                            contentDescription = null,
                            modifier = Modifier.size(64.dp).clickable { onAddImage() },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun BatteryReportLinkEditor(link: String, onPaste: () -> Unit, modifier: Modifier = Modifier) {
    // Tapping anywhere in the grey box runs the paste action; the notice text below it is not
    // clickable.
    LazyColumn(modifier = modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
        item {
            Box(
                modifier = Modifier.fillMaxWidth(0.88f).padding(start = 22.5.dp, top = 25.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(colorResource(R.color.color_F0F0F0)).clickable(onClick = onPaste)
                    .padding(horizontal = 20.dp, vertical = 20.dp)
                    .heightIn(min = 190.dp),
                contentAlignment = Alignment.Center
            ) {
                // An empty link shows the full hint text; a pasted link is cut to six lines
                Text(
                    text = if (link.isBlank()) "\u628a\u6b64\u8f66\u5728\u5176\u4ed6\u8f6f\u4ef6\u91cc\u67e5\u5230\u7684\u7535\u6c60\u62a5\u544a\uff0c\u590d\u5236\u94fe\u63a5\u540e\u7c98\u8d34\u5230\u6b64\u5904\u5373\u53ef\u968f\u65f6\u67e5\u770b\uff08\u4f46\u662f\u6709\u90e8\u5206\u8f6f\u4ef6\u7684\u7535\u6c60\u62a5\u544a\u94fe\u63a5\u6709\u65f6\u6548\u6027\uff0c\u4e00\u5b9a\u65f6\u95f4\u540e\u4f1a\u8fc7\u671f\u4e14\u6253\u4e0d\u5f00\u94fe\u63a5\uff0c\u6b64\u65f6\u8bf7\u5230\u5bf9\u65b9\u8f6f\u4ef6\u91cd\u65b0\u590d\u5236\u94fe\u63a5\u6216\u7d22\u8981\u6c38\u4e45\u6027\u94fe\u63a5\uff09" else link, modifier = Modifier.fillMaxWidth(0.8f),
                    color = colorResource(if (link.isBlank()) R.color.color_A9A9A9 else R.color.color_000000),
                    fontSize = displayService.getFontSize(if (link.isBlank()) 19f else 18f).sp, lineHeight = displayService.getFontSize(if (link.isBlank()) 27.5f else 26f).sp,
                    overflow = TextOverflow.Ellipsis, maxLines = if (link.isBlank()) Int.MAX_VALUE else 6
                )
            }
            Text(
                text = "\u6e29\u99a8\u63d0\u793a\uff1a\u7531\u4e8e\u5fae\u4fe1\u3001\u6296\u97f3\u3001\u5feb\u624b\u7b49\u5e73\u53f0\u548c\u90e8\u5206\u6d4f\u89c8\u5668\u53ef\u80fd\u9650\u5236\u6253\u5f00\u6216\u4e0d\u517c\u5bb9\u94fe\u63a5\u5f62\u5f0f\u6253\u5f00\uff0c\u53ef\u80fd\u4f1a\u9020\u6210\u60a8\u7684\u94fe\u63a5\u4ec5\u80fd\u5728\u6613\u89c8APP\u4e0a\u67e5\u770b\uff1b\u5982\u679c\u60a8\u9700\u8981\u5ba2\u6237\u5168\u7f51\u65e0\u5fe7\u67e5\u770b\uff0c\u5f3a\u70c8\u5efa\u8bae\u60a8\u4e0a\u4f20\u56fe\u7247\u6216PDF\u6587\u4ef6\u3002", modifier = Modifier.fillMaxWidth(0.88f)
                    .padding(start = 22.5.dp, top = 20.dp), color = colorResource(R.color.color_C40000), fontSize = displayService
                    .getFontSize(13f).sp, lineHeight = displayService.getFontSize(17f).sp
            )
        }
    }
}

/**
 * Lays out one or two equal buttons centered with equal gaps. The width per button is (maxWidth −
 * spacing × (count + 1)) / count, and the button keeps buttonSize unless that share is smaller.
 * Example with made-up values: maxWidth 100dp, spacing 10dp and buttonSize 44dp give (100 − 30) /
 * 2 = 35dp for two buttons, so each button is 35dp wide.
 */
@Composable
private fun BatteryReportBottomBar(showSingleSaveButton: Boolean, onCancel: () -> Unit, onSave: () -> Unit) {
    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).heightIn(min = 74.dp)
            .navigationBarsPadding()
    ) {
        val bottomBarHeight = dimensionResource(R.dimen.dp_60)
        val spacing = dimensionResource(R.dimen.dp_20)
        val buttonSize = dimensionResource(R.dimen.dp_44)
        val buttonPadding = dimensionResource(R.dimen.dp_16)
        val bottomBarPadding = dimensionResource(R.dimen.dp_7_5)
        val buttonCount = if (showSingleSaveButton) 1 else 2
        val maxButtonWidthDp = (maxWidth - spacing * (buttonCount + 1)) / buttonCount
        val finalButtonSize = if (buttonSize > maxButtonWidthDp) maxButtonWidthDp else buttonSize
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = bottomBarHeight).padding(bottomBarPadding), horizontalArrangement = Arrangement.spacedBy(spacing, Alignment.CenterHorizontally), verticalAlignment = Alignment.CenterVertically
        ) {
            // Cancel is shown only when the single-save layout is off.
            if (!showSingleSaveButton) {
                Box(
                    modifier = Modifier.width(finalButtonSize).heightIn(min = buttonSize).clip(RoundedCornerShape(dimensionResource(R.dimen.dp_5)))
                        .background(colorResource(R.color.color_F5F5F6)).clickable(onClick = onCancel).padding(buttonPadding), contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = stringResource(R.string.cancel_upper), color = colorResource(R.color.color_000000), fontSize = displayService.getFontSize(14f).sp,
                        lineHeight = displayService.getFontSize(21f).sp, fontWeight = FontWeight.Bold
                    )
                }
            }
            Box(
                modifier = Modifier.width(finalButtonSize).heightIn(min = buttonSize).clip(RoundedCornerShape(dimensionResource(R.dimen.dp_5)))
                    .background(colorResource(R.color.color_30CEAC)).clickable(onClick = onSave).padding(buttonPadding), contentAlignment = Alignment.Center
            ) {
                Text(
                    text = stringResource(R.string.save_upper), color = colorResource(R.color.color_FFFFFF), fontSize = displayService.getFontSize(14f).sp,
                    lineHeight = displayService.getFontSize(21f).sp, fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

private const val BatteryReportBridgeName = "cefQuery"
/**
 * Name of the default share item and of the first selector item, the only one marked isOnly.
 */
private const val BatteryReportType = "电池报告"
private const val FindSettingAllAddress = "/components/FindSetting/123456"
private const val FindSettingPageAddress = "/pages/FindSetting/123456"
private const val WebPageDir = "web"

private val BatteryReportBackgroundColor = Color(0xFFFFFEF6)

/**
 * name is "link" or "img" once a report has content, and "" for the empty default; value holds
 * image URLs, or the link as its only entry.
 */
internal data class BatteryReportData(
    val name: String = "",
    val value: List<String> = emptyList()
)

private data class BatteryReportResult(
    val value: BatteryReportData = BatteryReportData(),
    val current: List<String> = emptyList(),
    val targetName: String = BatteryReportType
)

private data class BatteryReportBridgeMessage(
    val msgType: String,
    val data: Any,
    val messageId: String? = null
)

private data class BatteryReportUpdatePayload(
    val type: String,
    val data: Any,
    val callbackId: String? = null
)

/**
 * Sent to the selector page as plain maps with "name" and "isOnly".
 */
private data class ShareSelectorItem(
    val name: String,
    val isOnly: Boolean = false
)

// 底部栏：canModifyInfo 为 true 时只显示“保存”，否则显示“取消”和“保存”。
@Composable
private fun BoxWithConstraintsScope.BatteryReportBottomBarContent(
    canModifyInfo: Boolean,
    onCancel: () -> Unit,
    onSave: () -> Unit
) {
    val saveWidth = maxWidth * 0.92f
    val hybridSaveWidth = maxWidth * 0.5667f
    HorizontalDivider(
        modifier = Modifier.align(Alignment.TopCenter),
        thickness = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC)
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp, bottom = 10.dp),
        horizontalArrangement = if (canModifyInfo) Arrangement.Center else Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (!canModifyInfo) {
            BatteryReportButton(
                text = "取消",
                color = colorResource(R.color.color_A9A9A9),
                modifier = Modifier
                    .padding(start = 20.dp)
                    .width(width = 112.5.dp),
                onClick = onCancel
            )
            Spacer(modifier = Modifier.weight(1f))
        }
        BatteryReportButton(
            text = "保存",
            color = colorResource(R.color.color_C40000),
            modifier = if (canModifyInfo) {
                Modifier.width(width = saveWidth)
            } else {
                Modifier
                    .padding(end = 20.dp)
                    .width(width = hybridSaveWidth)
            },
            onClick = onSave
        )
    }
}

/**
 * A height of 42dp with a 21dp corner radius gives the button fully rounded ends.
 */
@Composable
private fun BatteryReportButton(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier
            .height(42.dp)
            .clip(RoundedCornerShape(21.dp))
            .background(color)
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_FFFFFF),
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = FontWeight.Bold
        )
    }
}

private fun WebView.setBatteryReportBackground(isDarkMode: Boolean) {
    // Dark mode uses a dark gray background and light mode white, so the area behind the page
    // matches the theme before content draws.
    setBackgroundColor(if (isDarkMode) AndroidColor.rgb(39, 39, 39) else AndroidColor.WHITE)
}

private fun WebView.configureBatteryReportForceDark(isDarkMode: Boolean) {
    // Force dark exists only from API 29; the setting is deprecated in later SDKs, hence the
    // suppression. Below API 29 nothing is changed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        @Suppress("DEPRECATION")
        settings.forceDark = if (isDarkMode) WebSettings.FORCE_DARK_ON else WebSettings.FORCE_DARK_OFF
    }
}

/**
 * The default share selection is the battery report item alone.
 */
private fun defaultShareItems(): List<String> {
    return listOf(BatteryReportType)
}

private fun shareSelectorItems(): List<ShareSelectorItem> {
    return listOf(
        ShareSelectorItem(BatteryReportType, isOnly = true),
        ShareSelectorItem("出险记录"),
        ShareSelectorItem("维保记录"),
        ShareSelectorItem("里程记录"),
        ShareSelectorItem("检测报告")
    )
}

@Suppress("UNCHECKED_CAST")
private fun Map<String, Any?>.toBatteryReportRouteState(): BatteryReportRouteState {
    val routeMap = this["data"].asMap()
        ?: this["params"].asMap()
        ?: this
    val targetMap = routeMap["target"].asMap()
    return BatteryReportRouteState(
        type = routeMap["type"].asString("查看"),
        billId = routeMap["billId"].asLong(),
        bookId = routeMap["bookId"].asLong(),
        isXny = routeMap["isXny"].asBoolean(),
        batteryReport = resolveBatteryReport(
            routeMap["batteryReport"] ?: routeMap["battery_report"] ?: routeMap["report"]
        ),
        canModifyInfo = if (routeMap.containsKey("canModifyInfo")) routeMap["canModifyInfo"].asBoolean() else true,
        modifyMaintenance = if (routeMap.containsKey("modifyMaintenance")) routeMap["modifyMaintenance"].asBoolean() else true,
        callbackId = routeMap["event"].asString(routeMap["callbackId"].asString()),
        targetName = targetMap?.get("name").asString(),
        hasTarget = targetMap != null,
        closed = routeMap["closed"].asBoolean()
    )
}

@Suppress("UNCHECKED_CAST")
private fun resolveBatteryReport(rawValue: Any?): BatteryReportData {
    val resolvedValue = when (rawValue) {
        null, JSONObject.NULL -> return BatteryReportData()
        is String -> {
            val text = rawValue.trim()
            if (text.isBlank()) return BatteryReportData()
            runCatching { JSONObject(text) }.getOrElse {
                runCatching { JSONArray(text) }.getOrNull()
            } ?: text
        }
        else -> rawValue
    }
    val reportMap = resolvedValue.asMap()
    if (reportMap != null) {
        val reportName = if (reportMap["name"].asString() == "link") "link" else "img"
        val urlList = reportMap["value"].asStringList()
        val firstUrl = urlList.firstOrNull().orEmpty()
        return if (firstUrl.isBlank()) BatteryReportData() else BatteryReportData(
            name = reportName,
            value = urlList
        )
    }

    val directUrl = resolvedValue.asString().trim()
    return if (isHttpUrl(directUrl)) {
        BatteryReportData(name = "link", value = listOf(directUrl))
    } else {
        BatteryReportData()
    }
}

/**
 * Produces the saved form, e.g. {"name":"img","value":["u1","u2"]}; resolveBatteryReport reads the
 * same shape back.
 */
private fun BatteryReportData.toJsonString(): String {
    return JSONObject()
        .put("name", name)
        .put("value", JSONArray(value))
        .toString()
}

// Helpers of the battery report: converters that turn loose JSON-like values into typed values,
// and small URL helpers.
internal fun toBatteryShareInfo(value: Any?): BatteryShareInfo {
    val source = when (value) {
        is String -> {
            val text = value.trim()
            if (isHttpUrl(text)) {
                return BatteryShareInfo(href = text)
            }
            runCatching { JSONObject(text) }.getOrNull() ?: value
        }
        else -> value
    }
    val map = asMap(source) ?: return BatteryShareInfo()
    return BatteryShareInfo(
        imageUrl = asString(map["imageUrl"]).ifBlank { asString(map["img"]) }.ifBlank { asString(map["mpImageUrl"]) },
        summary = asString(map["summary"]).ifBlank { asString(map["desc"]) },
        href = asString(map["href"]).ifBlank { asString(source).takeIf { isHttpUrl(it) }.orEmpty() },
        title = asString(map["title"]),
        showItems = asBoolean(map["showItems"]),
    )
}

// PDF links are opened through the web PDF viewer page.
private fun toBatteryReportLinkPath(value: String): String {
    // Any URL containing ".pdf" in any case, even inside its query, is URL-encoded in UTF-8 and
    // passed as the viewer page's url parameter.
    return if (value.contains(".pdf", ignoreCase = true)) {
        "https://www.report-viewer.example/pdf/pdf.html?url=${URLEncoder.encode(value, "UTF-8")}"
    } else {
        value
    }
}

private fun toThumbUrl(value: String): String {
    // URLs that already carry a query are left unchanged; others get the thumbnail style parameter
    // appended.
    if (value.contains("?")) {
        return value
    }
    return "$value?x-oss-process=style/suoluetu"
}

/**
 * Only the scheme prefix is checked, in any case; the rest of the URL is not validated.
 */
private fun isHttpUrl(value: String): Boolean = value.startsWith("http://", ignoreCase = true) || value.startsWith("https://", ignoreCase = true)

/**
 * "code" is tried first with "status" as its fallback. Example: {"code":"abc","status":200} gives
 * 200 because "abc" does not parse, and {"code":200.0} also gives 200.
 */
private fun responseCode(map: Map<String, Any?>): Int = asInt(map["code"], asInt(map["status"], 0))

/**
 * The default is used only when "msg" is missing or not a string, number or boolean; an empty
 * message string is returned as it is.
 */
internal fun responseMessage(map: Map<String, Any?>, defaultMessage: String): String = asString(map["msg"], defaultMessage)

// The same readers in receiver form, as most of the page calls them.
@JvmName("asMapOf")
private fun Any?.asMap(): Map<String, Any?>? = asMap(this)
@JvmName("asStringListOf")
private fun Any?.asStringList(): List<String> = asStringList(this)
@JvmName("asStringOf")
private fun Any?.asString(defaultValue: String = ""): String = asString(this, defaultValue)
@JvmName("asLongOf")
private fun Any?.asLong(defaultValue: Long = 0): Long = asLong(this, defaultValue)
@JvmName("asBooleanOf")
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean = asBoolean(this, defaultValue)

/**
 * Accepts a Map, a JSONObject or JSON object text, and returns null for anything else, including
 * JSON.NULL and invalid text. Keys are turned into strings, and nested JSONObject and JSONArray
 * values become maps and lists.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    if (value == null || value == JSONObject.NULL) {
        return null
    }
    return when (value) {
        is Map<*, *> ->
            LinkedHashMap<String, Any?>().apply {
                value.forEach { (key, item) ->
                    put(key.toString(), normalizeJsonValue(item))
                }
            }
        is JSONObject -> value.toMapValue()
        is String ->
            runCatching { JSONObject(value.trim()).toMapValue() }.getOrNull()
        else -> null
    }
}

/**
 * Copies each key in iteration order into a LinkedHashMap, with JSON null becoming Kotlin null.
 */
private fun JSONObject.toMapValue(): Map<String, Any?> {
    val result = LinkedHashMap<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        result[key] = normalizeJsonValue(opt(key))
    }
    return result
}

/**
 * opt returns the raw entry, which normalizeJsonValue then turns into a Kotlin value.
 */
private fun JSONArray.toListValue(): List<Any?> {
    return buildList {
        for (index in 0 until length()) {
            add(normalizeJsonValue(opt(index)))
        }
    }
}

/**
 * Recurses through nested JSON objects and arrays; other values, including nested Kotlin maps,
 * pass through unchanged.
 */
private fun normalizeJsonValue(value: Any?): Any? {
    return when {
        value == null || value == JSONObject.NULL -> null
        value is JSONObject -> value.toMapValue()
        value is JSONArray -> value.toListValue()
        else -> value
    }
}

/**
 * Items are trimmed and blanks dropped; entries that asString cannot read, such as objects, become
 * blank and are dropped too. A string is parsed as a JSON array, and text that is not one becomes
 * a one-item list. Examples: "[\"x\",\"\",3]" gives ["x","3"], " a " gives ["a"].
 */
private fun asStringList(value: Any?): List<String> {
    return when (value) {
        null, JSONObject.NULL -> emptyList()
        is List<*> ->
            value.mapNotNull { item ->
                asString(item).trim().takeIf { it.isNotBlank() }
            }
        is JSONArray ->
            buildList {
                for (index in 0 until value.length()) {
                    val item = asString(value.opt(index)).trim()
                    if (item.isNotBlank()) {
                        add(item)
                    }
                }
            }
        is String -> {
            val text = value.trim()
            if (text.isBlank()) {
                emptyList()
            } else {
                runCatching { asStringList(JSONArray(text)) }
                    .getOrElse { listOf(text) }
            }
        }
        else -> emptyList()
    }
}

/**
 * Only strings, numbers and booleans are read; maps, lists and other values give the default.
 */
private fun asString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * Numeric text is parsed as a whole number first, then as a decimal that is cut toward zero, so
 * "12.7" gives 12; true gives 1 and false 0.
 */
private fun asLong(value: Any?, defaultValue: Long = 0): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: value.toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Same rules as asLong, returning Int; "abc" gives the default.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: value.toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

/**
 * The default applies only to null and unsupported types; any string other than "true", "1" or
 * "yes" (trimmed, any case) is false, and any number other than 0 is true.
 */
private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> {
            when (value.trim().lowercase()) {
                "true", "1", "yes" -> true
                else -> false
            }
        }
        else -> defaultValue
    }
}

// Page state helpers the page and its actions call (the page keeps its state in MutableStates).

internal fun routeStateValue(state: MutableState<BatteryReportRouteState>): BatteryReportRouteState = state.value

internal fun shareItemsValue(state: MutableState<List<String>>): List<String> = state.value

private fun currentImageUrls(state: MutableState<List<String>>): List<String> = state.value

private fun currentReport(state: MutableState<BatteryReportData>): BatteryReportData = state.value

/**
 * Stores the subscription id that unregisterShareSelectorCallback later passes to EventUtil.off.
 */
private fun setShareSubscription(state: MutableState<String>, id: String) {
    state.value = id
}

// Only the first value is checked, so a blank first entry counts as no data.
internal fun hasRecordData(state: MutableState<BatteryReportData>): Boolean =
    currentReport(state).value.firstOrNull().orEmpty().trim().isNotBlank()

// The cache entry is cleared before finishing, so a later visit does not restore stale state.
private fun finishPage(pageKey: String, latestOnBack: State<() -> Unit>) {
    BatteryReportPageStateCache.take(pageKey)
    latestOnBack.value()
}

// Tab 0 shows the images, tab 1 the link; an empty report opens the image tab in edit mode.
private fun initFromBatteryReportData(
    reportData: MutableState<BatteryReportData>,
    link: MutableState<String>,
    imgList: MutableState<List<String>>,
    isModify: MutableState<Boolean>,
    isSave: MutableState<Boolean>,
    currentTab: MutableIntState,
    data: BatteryReportData
) {
    // Link and images are cleared first, so loading one kind of report never leaves content of the
    // other kind behind.
    reportData.value = data
    link.value = ""
    imgList.value = emptyList()
    isModify.value = false
    val firstValue = data.value.firstOrNull().orEmpty().trim()
    // An empty report opens the image tab unsaved, and its name is reset to "img" with no values.
    if (firstValue.isBlank()) {
        isSave.value = false
        currentTab.intValue = 0
        reportData.value = BatteryReportData(name = "img")
        return
    }
    isSave.value = true
    if (data.name == "link") {
        // The link is the trimmed first value; for images the whole list is kept unchanged.
        link.value = firstValue
        currentTab.intValue = 1
    } else {
        imgList.value = data.value
        currentTab.intValue = 0
    }
}

// A closed vehicle, a target member or an overview book can only view; then the two modify rights are checked.
internal fun checkModifyPermission(
    routeState: MutableState<BatteryReportRouteState>,
    overviewAuth: MutableState<Boolean>
): Boolean {
    val state = routeStateValue(routeState)
    // Checks run in a fixed order, and the first failure shows its modal and returns false: closed
    // vehicle, then target member, then overview book, then canModifyInfo, then modifyMaintenance.
    // A target member with a blank name is shown as "目标成员".
    if (state.closed || state.hasTarget || !overviewAuth.value) {
        val content = when {
            state.closed -> "该车辆已封账！仅限查看无法修改；如需修改请联系账本管理员解封之后再操作。"
            state.hasTarget -> "您正在以${state.targetName.ifBlank { "目标成员" }}的身份查看车辆无法操作！"
            else -> "总览账本仅可查看信息！如需修改/删除/新增信息请切换到对应的账本里操作。"
        }
        Uni.showModal(content = content, showCancel = false, confirmText = "确定")
        return false
    }
    if (!state.canModifyInfo) {
        Uni.showModal(content = "您暂无权限修改车辆信息，请联系账本创建人开通权限", showCancel = false, confirmText = "确定")
        return false
    }
    if (!state.modifyMaintenance) {
        Uni.showModal(content = "您暂无修改权限", showCancel = false, confirmText = "确定")
        return false
    }
    return true
}

// Editing starts only when the saved report has content for its kind.
internal fun enterModifyMode(
    isModify: MutableState<Boolean>,
    routeState: MutableState<BatteryReportRouteState>,
    overviewAuth: MutableState<Boolean>,
    reportData: MutableState<BatteryReportData>,
    link: MutableState<String>,
    currentTab: MutableIntState,
    imgList: MutableState<List<String>>,
    isSave: MutableState<Boolean>
) {
    // Already modifying is a no-op with no modal; otherwise the permission check may show its
    // refusal.
    if (isModify.value || !checkModifyPermission(routeState, overviewAuth)) return
    val hasContent = if (currentReport(reportData).name == "link") link.value.isNotBlank() else currentImageUrls(imgList).isNotEmpty()
    if (hasContent) enterEditMode(isModify, isSave, reportData, currentTab)
}

// Cancel leaves edit mode and goes back to the saved report's tab.
private fun onCancelTap(
    isSave: MutableState<Boolean>,
    isModify: MutableState<Boolean>,
    reportData: MutableState<BatteryReportData>,
    currentTab: MutableIntState
) {
    // isSave is set true even when the reloaded report is empty; the preview still needs
    // hasRecordData, so an empty report stays in the editor.
    isModify.value = false
    isSave.value = true
    currentTab.intValue = if (currentReport(reportData).name == "link") 1 else 0
}

// While editing, the single save button shows only when the current tab is still empty.
private fun showSingleSaveButton(
    isModify: MutableState<Boolean>,
    currentTab: MutableIntState,
    imgList: MutableState<List<String>>,
    link: MutableState<String>
): Boolean = if (!isModify.value) true else when (currentTab.intValue) {
    0 -> currentImageUrls(imgList).isEmpty()
    else -> link.value.isBlank()
}

// The report of the current tab as the saved text ("" when empty), also kept in reportData.
private fun currentReportValue(
    currentTab: MutableIntState,
    link: MutableState<String>,
    imgList: MutableState<List<String>>,
    reportData: MutableState<BatteryReportData>
): String {
    val next = if (currentTab.intValue == 1) {
        BatteryReportData("link", listOf(link.value.trim()).filter { it.isNotBlank() })
    } else {
        BatteryReportData("img", currentImageUrls(imgList))
    }
    reportData.value = next
    return if (next.value.isEmpty()) "" else next.toJsonString()
}

// With saved data outside editing: share for a saved bill, modify without one; otherwise save.
private fun navPrimaryText(
    reportData: MutableState<BatteryReportData>,
    editing: MutableState<Boolean>,
    routeState: MutableState<BatteryReportRouteState>
): String = if (hasRecordData(reportData) && !editing.value) {
    if (routeStateValue(routeState).billId != 0L) "分享" else "修改"
} else "保存"

/**
 * Shown under the same conditions that make the primary text "分享", so with a saved bill the share
 * and modify actions appear together.
 */
private fun showNavModifyButton(
    routeState: MutableState<BatteryReportRouteState>,
    reportData: MutableState<BatteryReportData>,
    editing: MutableState<Boolean>
): Boolean = routeStateValue(routeState).billId != 0L && hasRecordData(reportData) && !editing.value

private fun unregisterShareSelectorCallback(eventId: MutableState<String>, subscription: MutableState<String>) {
    // EventUtil.off is called only when an event name is held, with a blank subscription passed as
    // null; both states are cleared either way.
    if (eventId.value.isNotBlank()) EventUtil.off(eventId.value, subscription.value.ifBlank { null })
    eventId.value = ""
    subscription.value = ""
}

// The page state is kept under pageKey before navigating, so the page restores itself on return.
private fun navigateChild(
    pageKey: String,
    routeState: MutableState<BatteryReportRouteState>,
    overviewAuth: MutableState<Boolean>,
    currentTab: MutableIntState,
    reportData: MutableState<BatteryReportData>,
    link: MutableState<String>,
    imgList: MutableState<List<String>>,
    isSave: MutableState<Boolean>,
    isModify: MutableState<Boolean>,
    formInitialized: MutableState<Boolean>,
    shareItems: MutableState<List<String>>,
    shareSelectorCallbackId: MutableState<String>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
    route: String,
    params: Map<String, Any?>
) {
    // The snapshot holds every state the page restores on return, including the pending selector
    // event, so a reply fired while the page was away can still be consumed.
    BatteryReportPageStateCache.save(
        pageKey,
        BatteryReportPageSnapshot(
            routeState = routeStateValue(routeState),
            overviewAuth = overviewAuth.value,
            currentTab = currentTab.intValue,
            reportData = currentReport(reportData),
            link = link.value,
            imgList = currentImageUrls(imgList),
            isSave = isSave.value,
            isModify = isModify.value,
            formInitialized = formInitialized.value,
            shareItems = shareItemsValue(shareItems),
            shareSelectorCallbackId = shareSelectorCallbackId.value
        )
    )
    latestOnNavigate.value(route, params)
}

private fun previewImage(
    imgList: MutableState<List<String>>,
    pageKey: String,
    routeState: MutableState<BatteryReportRouteState>,
    overviewAuth: MutableState<Boolean>,
    currentTab: MutableIntState,
    reportData: MutableState<BatteryReportData>,
    link: MutableState<String>,
    isSave: MutableState<Boolean>,
    isModify: MutableState<Boolean>,
    formInitialized: MutableState<Boolean>,
    shareItems: MutableState<List<String>>,
    shareSelectorCallbackId: MutableState<String>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
    index: Int
) {
    // An index outside the current list opens nothing; otherwise the preview receives the full URL
    // list with delete turned off.
    if (index !in currentImageUrls(imgList).indices) return
    navigateChild(
        pageKey, routeState, overviewAuth, currentTab, reportData, link, imgList, isSave, isModify, formInitialized,
        shareItems, shareSelectorCallbackId, latestOnNavigate, ROUTE_IMAGE_PREVIEW,
        mapOf("urls" to currentImageUrls(imgList), "index" to index, "showDelete" to false, "delAuth" to false)
    )
}
