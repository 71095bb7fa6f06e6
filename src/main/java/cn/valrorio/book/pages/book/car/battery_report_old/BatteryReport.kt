/*
 * Edits and shows the battery report of a car bill, held as photos, an uploaded PDF or a pasted
 * link, with a read-only preview once a report exists. The page turns route params into a
 * BatteryReportRouteState and holds every editable value in MutableState objects that are passed
 * by reference to top-level helpers. Those helpers check rights, switch between preview and edit,
 * save and share. navigateChild stores a snapshot before opening a child page, and finishPage
 * clears it. Lenient parsers at the end accept JSON text, JSONObject, JSONArray, maps or plain
 * URLs.
 */
package cn.valrorio.book.pages.book.car.battery_report_old

import androidx.compose.runtime.Composable
import cn.valrorio.core.utils.Logger
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.ReliableImageUploadCoordinator
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PromptBlockEffect
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.components.rememberPromptBlockOwner
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import coil.compose.AsyncImage
import androidx.compose.ui.layout.ContentScale
import cn.valrorio.common.utils.rememberLongImageRequest
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.SharePlatform
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.shareService
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.book.services.CoordinatedImageUpload
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import android.graphics.Bitmap
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebViewClient
import androidx.compose.runtime.setValue
import androidx.compose.ui.viewinterop.AndroidView
import cn.valrorio.common.utils.revealWebViewAfterFirstVisualFrame
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.res.painterResource
import cn.valrorio.book.components.CoordinatedImageUploadCell
import cn.valrorio.common.components.ImageThumb
import androidx.compose.foundation.border
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import android.os.Build
import androidx.compose.foundation.layout.Spacer
import cn.valrorio.common.services.getDisplayService
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.util.Locale

/**
 * Route of the image preview page; previewImage navigates to the same path, written out as a
 * literal.
 */
private const val ROUTE_IMAGE_PREVIEW = "pages/common/image_preview/image_preview"

/**
 * Route of the multi-item selector used to pick which records a share includes;
 * openShareItemSelector passes the same path as a literal.
 */
private const val ROUTE_SHARE_SELECTOR = "pages/book/common/muti_selector/muti_selector"

/**
 * Upper bound on report photos, used when choosing images, when merging finished uploads and when
 * deciding whether the add button is shown.
 */
private const val MAX_IMAGE_COUNT = 30

/**
 * Internal visibility lets other files of this module log under the same tag; here it records save
 * and share failures.
 */
internal val logger = Logger("BookCarBatteryReportOld")

/**
 * This entry point and the two below pass params and callbacks through unchanged, so the page
 * always gets the default Modifier from them.
 */
@Composable
fun BatteryReportPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCarBatteryReportOldBatteryReportPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun CarBatteryReportOldBatteryReportPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCarBatteryReportOldBatteryReportPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun BatteryReport(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCarBatteryReportOldBatteryReportPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Holds all page state keyed by the page cache key, so a different bill, book, callback or type
 * gets fresh state while recompositions keep it. Edit actions are handed to top-level helpers
 * together with the state objects themselves, so those helpers read and write the live values.
 */
@Composable
fun BookCarBatteryReportOldBatteryReportPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Wrapped in State so lambdas and coroutines created earlier, such as the delayed close after
    // a remote save, call the newest callbacks instead of the ones captured at creation.
    val currentOnBack = rememberUpdatedState(onBack)
    val currentOnNavigate = rememberUpdatedState(onNavigate)
    val coroutineScope = rememberCoroutineScope()

    val darkMode = displayService.isDarkMode().collectAsState()

    // Parsing is redone only when the params map changes, and the derived key then decides whether
    // every keyed state below is recreated.
    val routeState = remember(params) { params.toBatteryReportRouteState() }
    val pageCacheKey = remember(routeState) { routeState.pageCacheKey() }
    // Owner key for the upload coordinator, built by adding a second prefix to the page key: page
    // key battery-report-old:3:8:ev:T becomes battery-report-old:battery-report-old:3:8:ev:T.
    val reportImageUploadKey = remember(pageCacheKey) { "battery-report-old:$pageCacheKey" }
    // All uploads for this owner: successful ones are merged into the image list by the effect
    // below, while the others are shown as pending cells in the image editor.
    val uploadState = ReliableImageUploadCoordinator.items(reportImageUploadKey)
    // 组件重建后恢复的页面快照。
    val cachedState = remember(pageCacheKey) { BatteryReportPageStateCache.take(pageCacheKey) }


    // A restored snapshot counts as initialized, which makes the init effect skip, so restored
    // values are kept instead of being rebuilt from the route.
    val initialized = remember(pageCacheKey) { mutableStateOf(cachedState != null) }

    // Starts as an empty route state and receives the parsed route only in the init effect, unless
    // a snapshot supplies it first.
    val currentRouteState = remember(pageCacheKey) { mutableStateOf(cachedState?.routeState ?: BatteryReportRouteState()) }

    // Page access flag, true until the init effect reads it; canEdit needs it together with an
    // open vehicle and no target member view.
    val pageAuth = remember(pageCacheKey) { mutableStateOf(cachedState?.overviewAuth ?: true) }

    val selectedTab = remember(pageCacheKey) { mutableIntStateOf(cachedState?.currentTab ?: 0) }

    // The report being shown: name img or link, value the image URLs or a single link; saveReport
    // rebuilds it from the active tab.
    val serviceReport = remember(pageCacheKey) { mutableStateOf(cachedState?.reportData ?: BatteryReportData()) }

    // Pasted web link, edited on tab 2; linkPath prefers it over the PDF URL for the preview.
    val detectLink = remember(pageCacheKey) { mutableStateOf(cachedState?.link ?: "") }

    // Uploaded PDF URL, edited on tab 1; it is saved as a link-type report like the pasted link.
    val pdfLink = remember(pageCacheKey) { mutableStateOf(cachedState?.pdfUrl ?: "") }

    val serviceImages = remember(pageCacheKey) { mutableStateOf(cachedState?.imgList ?: emptyList<String>()) }

    // Turns true only after initFromBatteryReportData has run or a snapshot restored it; the
    // upload merge waits for it and it is passed to rememberHasUnsavedChanges.
    val formInitialized = remember(pageCacheKey) { mutableStateOf(cachedState?.formInitialized ?: false) }

    // 表单就绪后把上传成功的图片追加到报告图片（最多 30 张），并释放对应的上传记录。
    LaunchedEffect(reportImageUploadKey, uploadState, formInitialized.value) {
        // Merging before init would be lost, because initFromBatteryReportData replaces the image
        // list; the effect runs again when this flag flips to true.
        if (!formInitialized.value) return@LaunchedEffect
        val finishedUploads = uploadState.filter { it.success }
        val uploadedUrls = finishedUploads.map { it.url }
        // URLs already in the list are skipped, so running the effect again with the same uploads
        // adds nothing twice.
        val newUrls = uploadedUrls.filter { !serviceImages.value.contains(it) }
        if (newUrls.isNotEmpty()) {
            // take keeps the first 30 entries: with 28 stored images and 3 new URLs the list
            // becomes 30 long and the third new URL is not added.
            serviceImages.value = (serviceImages.value + newUrls).take(MAX_IMAGE_COUNT)
        }
        // Every successful upload is consumed, including those already present, so the coordinator
        // stops reporting it and the effect stops seeing it.
        finishedUploads.forEach { upload ->
            ReliableImageUploadCoordinator.consume(reportImageUploadKey, upload.uploadId)
        }
    }

    // Passed as hasValue to initFromBatteryReportData, as saving to saveReport and as previewFlag
    // to showPreviewMode: it is true when a stored report may be shown read-only.
    val isBackPressConfirming = remember(pageCacheKey) { mutableStateOf(cachedState?.isSave ?: false) }

    // Serves as the edit-mode flag: enterModifyMode sets it, initFromBatteryReportData clears it,
    // and showPreviewMode and showSingleSaveButton read it.
    val dataChanged = remember(pageCacheKey) { mutableStateOf(cachedState?.isModify ?: false) }

    // Records chosen for sharing; without a restored or selected value it holds the single default
    // item.
    val shareItems = remember(pageCacheKey) { mutableStateOf(cachedState?.shareItems ?: defaultShareItems()) }
    // True after the selector returned a choice, so the next shareReport call shares instead of
    // reopening the selector; every outcome of shareReport resets it.
    val shareSelectorConfirmed = remember(pageCacheKey) { mutableStateOf(cachedState?.shareSelectorConfirmed ?: false) }
    // Holds the event name of the open share selector; it goes into the snapshot so a recreated
    // page can fetch the selector's answer as a sticky event.
    val shareSelectorCallbackId = remember(pageCacheKey) { mutableStateOf(cachedState?.shareSelectorCallbackId ?: "") }
    // Receives the EventUtil listener id from openShareItemSelector; it is neither keyed nor part
    // of the snapshot, so a new composition starts with it blank.
    val pendingShareId = remember { mutableStateOf("") }
    // The WebView handed up by the preview; onDispose drops the reference.
    val previewWebView = remember { mutableStateOf<WebView?>(null) }

    // 分享选择返回后继续分享；该回调会引用自身，所以先声明再赋值。
    val continueShareAfterSelector = Ref.ObjectRef<() -> Unit>()
    // Assigned on every composition, so the lambda captures the current state objects. Arguments
    // are positional: pageCacheKey fills launchShareReport's selectedTab slot and is later used as
    // the snapshot key, and the states fill the other slots in the order navigateChild stores
    // them.
    continueShareAfterSelector.element = {
        launchShareReport(
            coroutineScope, currentRouteState, shareItems, shareSelectorConfirmed, shareSelectorCallbackId, pendingShareId,
            continueShareAfterSelector, pageCacheKey, pageAuth, selectedTab, serviceReport, detectLink, pdfLink, serviceImages,
            isBackPressConfirming, dataChanged, formInitialized, currentOnNavigate
        )
    }

    // 从快照恢复时读取分享选择器的返回结果。
    LaunchedEffect(cachedState?.shareSelectorCallbackId) {
        // Runs only when the snapshot carries a selector event name, that is, when the page was
        // rebuilt while the selector was open.
        val callbackId = cachedState?.shareSelectorCallbackId ?: ""
        if (callbackId.isBlank()) return@LaunchedEffect
        // Takes the answer the selector posted under that name; blanking the id right after keeps
        // onDispose from consuming it a second time.
        val selectorResult = EventUtil.consumeSticky(callbackId)
        shareSelectorCallbackId.value = ""
        if (selectorResult != null) {
            // An empty choice falls back to the default item; confirmed is set first so the
            // resumed shareReport shares instead of opening the selector again.
            shareItems.value = selectorResult.asStringList().ifEmpty { defaultShareItems() }
            shareSelectorConfirmed.value = true
            continueShareAfterSelector.element()
        }
    }


    // 首次进入时初始化路由状态、访问权限和报告数据；权限读取失败时按有权限处理。
    LaunchedEffect(params) {
        // The guard makes this run once per cache key, also when params change to a map with the
        // same key or when a snapshot was restored.
        if (initialized.value) return@LaunchedEffect
        initialized.value = true
        currentRouteState.value = routeState
        // Any failure of the access check is treated as access granted, so editing stays possible.
        val pageAccess = runCatching { withContext(Dispatchers.IO) { batteryReportOverviewAuth(routeState) } }.getOrDefault(true)
        pageAuth.value = pageAccess
        // Splits the route's report into tab, link, PDF and image states; formInitialized is set
        // only after that, which lets the upload merge start.
        initFromBatteryReportData(serviceReport, detectLink, pdfLink, serviceImages, dataChanged, isBackPressConfirming, selectedTab, routeState.batteryReport)
        formInitialized.value = true
    }

    // On leaving, it consumes any sticky events stored under the two ids so a later page does not
    // receive them, and releases the WebView.
    DisposableEffect(Unit) {
        onDispose {
            if (shareSelectorCallbackId.value.isNotBlank()) {
                EventUtil.consumeSticky(shareSelectorCallbackId.value)
            }
            if (pendingShareId.value.isNotBlank()) {
                EventUtil.consumeSticky(pendingShareId.value)
            }
            previewWebView.value = null
        }
    }

    // The report and image list are the watched values; the result both blocks prompts and asks
    // NavBar to confirm before leaving.
    val hasUnsavedChanges = rememberHasUnsavedChanges(
        listOf(serviceReport.value, serviceImages.value),
        formInitialized.value,
        currentRouteState.value
    )
    PromptBlockEffect(
        owner = rememberPromptBlockOwner("car-battery-report-old"),
        blocked = hasUnsavedChanges,
        reason = "电池报告编辑中"
    )

    Box(modifier = modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF)), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Back clears the snapshot before leaving; NavBar's unsaved-change confirmation can
            // trigger the same save as the bottom bar.
            NavBar(
                title = "电池报告",
                onBackClick = { finishPage(pageCacheKey, currentOnBack) },
                rightButton = {
                    BookCarBatteryReportOldBatteryReportPageNavRightContent(
                        dataChanged, currentRouteState, pageAuth, serviceReport, detectLink, selectedTab, pdfLink, serviceImages,
                        isBackPressConfirming, coroutineScope, pageCacheKey, currentOnBack, shareItems, shareSelectorConfirmed,
                        shareSelectorCallbackId, pendingShareId, continueShareAfterSelector, formInitialized, currentOnNavigate
                    )
                },
                confirmUnsavedChanges = hasUnsavedChanges,
                onSaveUnsavedChanges = { saveReport(coroutineScope, currentRouteState, pageAuth, isBackPressConfirming, selectedTab, serviceImages, pdfLink, detectLink, serviceReport, pageCacheKey, currentOnBack) }
            )

            // Preview needs stored data, edit mode off and the has-value flag; otherwise the tabs
            // and editors are shown, and the same check decides the bottom bar below.
            if (showPreviewMode(serviceReport, dataChanged, isBackPressConfirming)) {
                BatteryReportPreview(
                    reportData = serviceReport.value,
                    linkPath = linkPath(detectLink, pdfLink),
                    imgList = serviceImages.value,
                    isDarkMode = darkMode.value,
                    onWebViewReady = { previewWebView.value = it },
                    onPreview = { index ->
                        previewImage(
                            serviceImages, pageCacheKey, currentRouteState, pageAuth, selectedTab, serviceReport, detectLink, pdfLink,
                            isBackPressConfirming, dataChanged, formInitialized, shareItems, shareSelectorConfirmed, shareSelectorCallbackId,
                            currentOnNavigate, index
                        )
                    },
                    modifier = Modifier.weight(1f)
                )
            } else {
                Column(
                    modifier = Modifier.fillMaxWidth().weight(1f).background(colorResource(R.color.color_F0F0F0)),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // 车系标题。
                    if (currentRouteState.value.carSystem.isNotBlank()) {
                        // Shown only when the route supplied a car system name, cut to a single
                        // line.
                        Text(
                            text = currentRouteState.value.carSystem,
                            modifier = Modifier.fillMaxWidth(0.987f).padding(start = 5.dp, top = 2.5.dp, bottom = 2.5.dp),
                            color = colorResource(R.color.color_C40000),
                            fontSize = displayService.getFontSize(14f).sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                    // 顶部图片、PDF、链接 tab。
                    BatteryReportTabs(
                        currentTab = selectedTab.value,
                        onChange = { selectedTab.value = it }
                    )

                    Column(
                        modifier = Modifier.fillMaxWidth().weight(1f).background(colorResource(R.color.color_FFFFFF)),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // 编辑区
                        when (selectedTab.value) {
                            // Tab 0 edits photos; only unfinished uploads are passed as pending,
                            // because finished ones are moved into the list by the merge effect.
                            0 -> BatteryReportImageEditor(
                                imgList = serviceImages.value,
                                pendingImages = uploadState.filter { !it.success },
                                onPreview = { index ->
                                    previewImage(
                                        serviceImages, pageCacheKey, currentRouteState, pageAuth, selectedTab, serviceReport, detectLink, pdfLink,
                                        isBackPressConfirming, dataChanged, formInitialized, shareItems, shareSelectorConfirmed, shareSelectorCallbackId,
                                        currentOnNavigate, index
                                    )
                                },
                                onDelete = { deleteImage(currentRouteState, pageAuth, serviceImages, it) },
                                onChoose = { chooseImages(uploadState, currentRouteState, pageAuth, serviceImages, reportImageUploadKey) },
                                onRetry = { retryImage(reportImageUploadKey, currentRouteState, pageAuth, it) },
                                modifier = Modifier.weight(1f)
                            )

                            // Tab 1 holds the PDF; every other index, 2 included, shows the link
                            // editor.
                            1 -> BatteryReportPdfEditor(
                                pdfUrl = pdfLink.value,
                                onUpload = { uploadPdf(currentRouteState, pageAuth, coroutineScope, pdfLink) },
                                onDelete = { deletePdf(currentRouteState, pageAuth, pdfLink) },
                                modifier = Modifier.weight(1f)
                            )

                            else -> BatteryReportLinkEditor(
                                link = detectLink.value,
                                onPaste = { pasteLink(currentRouteState, pageAuth, detectLink) },
                                modifier = Modifier.weight(1f)
                            )
                        }
                    }
                }
            }
            // 非预览模式下显示底部保存栏。
            if (!showPreviewMode(serviceReport, dataChanged, isBackPressConfirming)) {
                // One save button when not editing or when the active tab is empty; otherwise
                // cancel and save appear side by side.
                BatteryReportBottomBar(
                    showSingleSaveButton = showSingleSaveButton(dataChanged, selectedTab, serviceImages, pdfLink, detectLink),
                    onCancel = {
                        if (!showSingleSaveButton(dataChanged, selectedTab, serviceImages, pdfLink, detectLink) && !showPreviewMode(serviceReport, dataChanged, isBackPressConfirming)) {
                            // Cancel drops the edits: the report is set again from the saved one.
                            initFromBatteryReportData(serviceReport, detectLink, pdfLink, serviceImages, dataChanged, isBackPressConfirming, selectedTab, currentRouteState.value.batteryReport)
                        }
                    },
                    onSave = { saveReport(coroutineScope, currentRouteState, pageAuth, isBackPressConfirming, selectedTab, serviceImages, pdfLink, detectLink, serviceReport, pageCacheKey, currentOnBack) }
                )
            }
        }
    }
}

// Default no-op callbacks for the page's finish and navigate actions.
fun noOpUnitAction() {}
fun noOpUnitAction(key: String, params: Map<String, Any>) {}

/**
 * Thin accessors over states passed by reference; each call reads the value current at that
 * moment, never a copy taken earlier.
 */
private fun readPageFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writePageFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readRouteState(state: MutableState<BatteryReportRouteState>): BatteryReportRouteState = state.value

private fun readEditable(state: MutableState<Boolean>): Boolean = state.value

private fun writeEditable(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readTabIndex(state: MutableIntState): Int = state.intValue

private fun readReportData(state: MutableState<BatteryReportData>): BatteryReportData = state.value

private fun readPrimaryText(state: MutableState<String>): String = state.value

private fun readSecondaryText(state: MutableState<String>): String = state.value

private fun readImageList(state: MutableState<List<String>>): List<String> = state.value

private fun readPreviewFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writePreviewFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readEditingFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeEditingFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readSecondaryFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeSecondaryFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readSecondaryList(state: MutableState<List<String>>): List<String> = state.value

private fun readFlagEleven(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagEleven(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readEventName(state: MutableState<String>): String = state.value

private fun readEventKey(state: MutableState<String>): String = state.value

fun readWebView(state: MutableState<WebView>): WebView = state.value

// Stores the current page state in the cache under the given key.
private fun savePageSnapshot(
  key: String,
  routeState: MutableState<BatteryReportRouteState>,
  editable: MutableState<Boolean>,
  tabIndex: MutableIntState,
  reportData: MutableState<BatteryReportData>,
  primaryText: MutableState<String>,
  secondaryText: MutableState<String>,
  imageList: MutableState<List<String>>,
  previewFlag: MutableState<Boolean>,
  editingFlag: MutableState<Boolean>,
  secondaryFlag: MutableState<Boolean>,
  secondaryList: MutableState<List<String>>,
  flagEleven: MutableState<Boolean>,
  eventName: MutableState<String>,
) {
  // The snapshot is built from positional arguments, so their order must match the snapshot
  // constructor; the page reads fields such as routeState, currentTab and shareSelectorCallbackId
  // back from it.
  BatteryReportPageStateCache.save(
    key,
    BatteryReportPageSnapshot(
      readRouteState(routeState),
      readEditable(editable),
      readTabIndex(tabIndex),
      readReportData(reportData),
      readPrimaryText(primaryText),
      readSecondaryText(secondaryText),
      readImageList(imageList),
      readPreviewFlag(previewFlag),
      readEditingFlag(editingFlag),
      readSecondaryFlag(secondaryFlag),
      readSecondaryList(secondaryList),
      readFlagEleven(flagEleven),
      readEventName(eventName),
    ),
  )
}

/**
 * Stores the snapshot first and only then navigates, so a page recreated on return can take its
 * state from the cache under the same key.
 */
private fun navigateChild(
  key: String,
  routeState: MutableState<BatteryReportRouteState>,
  editable: MutableState<Boolean>,
  tabIndex: MutableIntState,
  reportData: MutableState<BatteryReportData>,
  primaryText: MutableState<String>,
  secondaryText: MutableState<String>,
  imageList: MutableState<List<String>>,
  previewFlag: MutableState<Boolean>,
  editingFlag: MutableState<Boolean>,
  secondaryFlag: MutableState<Boolean>,
  secondaryList: MutableState<List<String>>,
  flagEleven: MutableState<Boolean>,
  eventName: MutableState<String>,
  navAction: State<(String, Map<String, Any?>) -> Unit>,
  targetRoute: String,
  data: Map<String, Any?>,
) {
  savePageSnapshot(
    key = key,
    routeState = routeState,
    editable = editable,
    tabIndex = tabIndex,
    reportData = reportData,
    primaryText = primaryText,
    secondaryText = secondaryText,
    imageList = imageList,
    previewFlag = previewFlag,
    editingFlag = editingFlag,
    secondaryFlag = secondaryFlag,
    secondaryList = secondaryList,
    flagEleven = flagEleven,
    eventName = eventName,
  )
  navAction.value(targetRoute, data)
}

/**
 * Clears the snapshot before calling back, so the next visit with the same key starts from the
 * route params.
 */
private fun finishPage(
  key: String,
  finishAction: State<() -> Unit>,
) {
  BatteryReportPageStateCache.clear(key)
  finishAction.value()
}

/**
 * Stored data means a non-blank first value after trimming: a list whose first entry is blank
 * counts as empty even when later entries exist.
 */
private fun hasRecordData(state: MutableState<BatteryReportData>): Boolean =
  readReportData(state).value.firstOrNull().orEmpty().trim().isNotBlank()

/**
 * Editing requires an open vehicle, no viewing as a target member and page access; the route flags
 * are read again on each call.
 */
private fun canEdit(routeState: MutableState<BatteryReportRouteState>, editable: MutableState<Boolean>): Boolean =
  !readRouteState(routeState).closed && !readRouteState(routeState).hasTarget && readEditable(editable)

/**
 * Picks one of three read-only notices in the order canEdit can fail: closed vehicle first, then
 * viewing as another member (with a fallback name when targetName is blank), else the access
 * notice.
 */
private fun showReadOnlyTip(state: MutableState<BatteryReportRouteState>) {
  if (readRouteState(state).closed) {
    Uni.showModal(content = "该车辆已封账！仅限查看无法修改；如需修改请联系账本管理员解封之后再操作。", showCancel = false, confirmText = "确定")
  } else if (readRouteState(state).hasTarget) {
    Uni.showModal(content = "您正在以${readRouteState(state).targetName.ifBlank { "目标成员" }}的身份查看车辆无法操作！", showCancel = false, confirmText = "确定")
  } else {
    Uni.showModal(content = "总览账本仅可查看信息！如需修改/删除/新增信息请切换到对应的账本里操作。", showCancel = false, confirmText = "确定")
  }
}

/**
 * Guards every edit action in three steps: canEdit, then canModifyInfo, then modifyMaintenance.
 * Each failure shows its own modal and returns false. Both route flags are true when the params
 * omit them.
 */
private fun checkModifyPermission(
  routeState: MutableState<BatteryReportRouteState>,
  editable: MutableState<Boolean>,
): Boolean {
  if (!canEdit(routeState, editable)) {
    showReadOnlyTip(routeState)
    return false
  }
  if (!readRouteState(routeState).canModifyInfo) {
    Uni.showModal(content = "您暂无权限修改车辆信息，请联系账本创建人开通权限", showCancel = false, confirmText = "确定")
    return false
  }
  if (!readRouteState(routeState).modifyMaintenance) {
    Uni.showModal(content = "您暂无修改权限", showCancel = false, confirmText = "确定")
    return false
  }
  return true
}

/**
 * With stored data and edit mode off, a true previewFlag selects the read-only view; saveReport
 * sets that flag before closing or posting.
 */
private fun showPreviewMode(
  reportData: MutableState<BatteryReportData>,
  editingFlag: MutableState<Boolean>,
  previewFlag: MutableState<Boolean>,
): Boolean = hasRecordData(reportData) && !readEditingFlag(editingFlag) && readPreviewFlag(previewFlag)

/**
 * With stored data outside edit mode the label is share when a bill exists and modify otherwise;
 * in every other case it is save.
 */
private fun navPrimaryText(
  reportData: MutableState<BatteryReportData>,
  editingFlag: MutableState<Boolean>,
  routeState: MutableState<BatteryReportRouteState>,
): String = when {
  hasRecordData(reportData) && !readEditingFlag(editingFlag) ->
    if (readRouteState(routeState).billId != 0L) "分享" else "修改"
  else -> "保存"
}

/**
 * The extra modify button appears exactly when the primary label is share, so both actions stay
 * reachable for a billed report.
 */
private fun showNavModifyButton(
  routeState: MutableState<BatteryReportRouteState>,
  reportData: MutableState<BatteryReportData>,
  editingFlag: MutableState<Boolean>,
): Boolean = readRouteState(routeState).billId != 0L && hasRecordData(reportData) && !readEditingFlag(editingFlag)

/**
 * Example: in edit mode on tab 1, a blank PDF URL gives true and only save is shown; with a URL it
 * gives false and cancel appears as well.
 */
private fun showSingleSaveButton(
  editingFlag: MutableState<Boolean>,
  tabIndex: MutableIntState,
  imageList: MutableState<List<String>>,
  secondaryText: MutableState<String>,
  primaryText: MutableState<String>,
): Boolean = if (!readEditingFlag(editingFlag)) {
  true
} else {
  when (readTabIndex(tabIndex)) {
    0 -> readImageList(imageList).isEmpty()
    1 -> readSecondaryText(secondaryText).isBlank()
    2 -> readPrimaryText(primaryText).isBlank()
    else -> true
  }
}

/**
 * The pasted link wins over the PDF URL; whichever is chosen is rewritten through
 * toBatteryReportLinkPath when it contains .pdf.
 */
private fun linkPath(primaryText: MutableState<String>, secondaryText: MutableState<String>): String = when {
  readPrimaryText(primaryText).isNotBlank() -> readPrimaryText(primaryText).toBatteryReportLinkPath()
  readSecondaryText(secondaryText).isNotBlank() -> readSecondaryText(secondaryText).toBatteryReportLinkPath()
  else -> ""
}

/**
 * Builds the report from the active tab only, so the tab decides what is saved: tab 0 the images
 * as img, tab 1 the PDF URL and tab 2 the pasted link, both as link. Blank text leaves the value
 * list empty.
 */
private fun syncCurrentReport(
  tabIndex: MutableIntState,
  imageList: MutableState<List<String>>,
  secondaryText: MutableState<String>,
  primaryText: MutableState<String>,
  reportData: MutableState<BatteryReportData>,
): String {
  // Indices other than 0 to 2 fall back to the first non-empty source in the order images, PDF,
  // link.
  val next = when (readTabIndex(tabIndex)) {
    0 -> BatteryReportData("img", readImageList(imageList))
    1 -> BatteryReportData("link", listOf(readSecondaryText(secondaryText).trim()).filter { it.isNotBlank() })
    2 -> BatteryReportData("link", listOf(readPrimaryText(primaryText).trim()).filter { it.isNotBlank() })
    else -> when {
      readImageList(imageList).isNotEmpty() -> BatteryReportData("img", readImageList(imageList))
      readSecondaryText(secondaryText).isNotBlank() -> BatteryReportData("link", listOf(readSecondaryText(secondaryText)))
      readPrimaryText(primaryText).isNotBlank() -> BatteryReportData("link", listOf(readPrimaryText(primaryText)))
      else -> BatteryReportData()
    }
  }
  reportData.value = next
  return if (next.value.isEmpty()) "" else next.toJsonString()
}

/**
 * Ignores indices outside the list, then snapshots the page and opens the preview at that index
 * with deletion turned off.
 */
private fun previewImage(
  imageList: MutableState<List<String>>,
  key: String,
  routeState: MutableState<BatteryReportRouteState>,
  editable: MutableState<Boolean>,
  tabIndex: MutableIntState,
  reportData: MutableState<BatteryReportData>,
  primaryText: MutableState<String>,
  secondaryText: MutableState<String>,
  previewFlag: MutableState<Boolean>,
  editingFlag: MutableState<Boolean>,
  secondaryFlag: MutableState<Boolean>,
  secondaryList: MutableState<List<String>>,
  flagEleven: MutableState<Boolean>,
  eventName: MutableState<String>,
  navAction: State<(String, Map<String, Any?>) -> Unit>,
  index: Int,
) {
  if (index !in readImageList(imageList).indices) return
  navigateChild(
    key = key,
    routeState = routeState,
    editable = editable,
    tabIndex = tabIndex,
    reportData = reportData,
    primaryText = primaryText,
    secondaryText = secondaryText,
    imageList = imageList,
    previewFlag = previewFlag,
    editingFlag = editingFlag,
    secondaryFlag = secondaryFlag,
    secondaryList = secondaryList,
    flagEleven = flagEleven,
    eventName = eventName,
    navAction = navAction,
    targetRoute = "pages/common/image_preview/image_preview",
    data = mapOf(
      "data" to mapOf(
        "urls" to readImageList(imageList),
        "index" to index,
        "callbackId" to "",
        "delAuth" to false,
        "showDelete" to false,
      ),
    ),
  )
}

/**
 * Removes the listener by name and id when both are known, else by name alone, then blanks both so
 * a second call does nothing.
 */
fun unregisterShareSelectorCallback(eventName: MutableState<String>, eventKey: MutableState<String>) {
  if (readEventName(eventName).isNotBlank() && readEventKey(eventKey).isNotBlank()) {
    EventUtil.off(readEventName(eventName), readEventKey(eventKey))
  } else if (readEventName(eventName).isNotBlank()) {
    EventUtil.off(readEventName(eventName))
  }
  eventName.value = ""
  eventKey.value = ""
}


private fun initFromBatteryReportData(
    batteryReport: MutableState<BatteryReportData>,
    linkText: MutableState<String>,
    pdfUrl: MutableState<String>,
    imageList: MutableState<List<String>>,
    editMode: MutableState<Boolean>,
    hasValue: MutableState<Boolean>,
    pageMode: MutableIntState,
    data: BatteryReportData
) {
    batteryReport.value = data
    linkText.value = ""
    pdfUrl.value = ""
    imageList.value = emptyList()
    editMode.value = false

    // pageMode: 0 = images, 1 = PDF link, 2 = other link
    val firstValue = data.value.firstOrNull().orEmpty().trim()
    if (firstValue.isNotBlank()) {
        hasValue.value = true
        if (data.name == "link") {
            val value = data.value.firstOrNull().orEmpty().trim()
            if (value.contains(".pdf", ignoreCase = true)) {
                pdfUrl.value = value
                pageMode.intValue = 1
            } else {
                linkText.value = value
                pageMode.intValue = 2
            }
        } else {
            imageList.value = data.value
            pageMode.intValue = 0
        }
    } else {
        hasValue.value = false
        pageMode.intValue = 0
        batteryReport.value = BatteryReportData(name = "img")
    }
}

/**
 * Returns early when already editing or without rights. The tab follows the report type, and edit
 * mode is entered only if that type has content; a link report with both link and PDF blank stops
 * after selecting tab 1. Entering also clears the has-value flag.
 */
private fun enterModifyMode(
    editMode: MutableState<Boolean>,
    routeState: MutableState<BatteryReportRouteState>,
    canModify: MutableState<Boolean>,
    batteryReport: MutableState<BatteryReportData>,
    linkText: MutableState<String>,
    pageMode: MutableIntState,
    pdfUrl: MutableState<String>,
    imageList: MutableState<List<String>>,
    dirty: MutableState<Boolean>
) {
    if (editMode.value || !checkModifyPermission(routeState, canModify)) return
    if (batteryReport.value.name == "link") {
        if (linkText.value.isNotBlank()) {
            pageMode.intValue = 2
        } else {
            pageMode.intValue = 1
        }
        if (linkText.value.isBlank() && pdfUrl.value.isBlank()) return
    } else {
        pageMode.intValue = 0
        if (imageList.value.isEmpty()) return
    }
    dirty.value = false
    editMode.value = true
}

/**
 * After the rights check it marks the has-value flag, writes the active tab into the report and
 * fires the caller's event with the payload. Without a bill the page closes at once; with a bill
 * the payload is posted off the main thread and the page closes after a 200 reply.
 */
private fun saveReport(
    scope: CoroutineScope,
    routeState: MutableState<BatteryReportRouteState>,
    canModify: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    pageMode: MutableIntState,
    imageList: MutableState<List<String>>,
    linkText: MutableState<String>,
    pdfUrl: MutableState<String>,
    batteryReport: MutableState<BatteryReportData>,
    pageCacheKey: String,
    latestOnBack: State<() -> Unit>
) {
    if (!checkModifyPermission(routeState, canModify)) return
    saving.value = true
    val payload = syncCurrentReport(
        tabIndex = pageMode,
        imageList = imageList,
        secondaryText = linkText,
        primaryText = pdfUrl,
        reportData = batteryReport
    )
    fireCallback(payload, routeState)
    // Without a bill id the report is only handed back through the callback
    if (routeState.value.billId == 0L) {
        finishPage(pageCacheKey, latestOnBack)
        return
    }
    scope.launch {
        Uni.showLoading("请稍候...")
        try {
            // Non-200 replies keep the page open and show the server's msg, or the default failure
            // text.
            val response = withContext(Dispatchers.IO) { saveBatteryReportRequest(payload, routeState) }
            Uni.hideLoading()
            if (response.responseCode() == 200) finishRemoteSave(scope, pageCacheKey, latestOnBack) else Uni.showFailToast(response.responseMessage("保存失败"))
        } catch (error: Exception) {
            Uni.hideLoading()
            // Cancellation is rethrown after hiding the loader so the coroutine ends as cancelled;
            // other errors are logged and shown as a network toast.
            if (error is CancellationException) throw error
            logger.error("[BatteryReportOld] save failed", error.message)
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

/**
 * Nothing is fired without a callback id; the same payload goes under both batteryReport and
 * value, so listeners reading either key receive it.
 */
private fun fireCallback(payload: String, routeState: MutableState<BatteryReportRouteState>) {
    if (routeState.value.callbackId.isBlank()) return
    EventUtil.fire(
        routeState.value.callbackId,
        mapOf(
            "batteryReport" to payload,
            "value" to payload
        )
    )
}

/**
 * The close waits one second after the success toast on the same scope; if that scope is cancelled
 * first, finishPage is not reached.
 */
private fun finishRemoteSave(scope: CoroutineScope, pageCacheKey: String, latestOnBack: State<() -> Unit>) {
    Uni.showSuccessToast("保存成功")
    scope.launch {
        delay(1000)
        finishPage(pageCacheKey, latestOnBack)
    }
}

/**
 * Drops any earlier listener, registers one under a name unique to this call (current time plus a
 * random 0 to 9999) and opens the selector with that name and the current items. navigateChild
 * stores the name in the snapshot, so a recreated page can read the answer as a sticky event.
 */
private fun openShareItemSelector(
    shareEventName: MutableState<String>,
    shareListenerId: MutableState<String>,
    continueShare: Ref.ObjectRef<() -> Unit>,
    shareItems: MutableState<List<String>>,
    selectorDone: MutableState<Boolean>,
    pageCacheKey: String,
    routeState: MutableState<BatteryReportRouteState>,
    canModify: MutableState<Boolean>,
    pageMode: MutableIntState,
    batteryReport: MutableState<BatteryReportData>,
    linkText: MutableState<String>,
    pdfUrl: MutableState<String>,
    imageList: MutableState<List<String>>,
    editMode: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    hasValue: MutableState<Boolean>,
    eventHandler: State<(String, Map<String, Any?>) -> Unit>
) {
    unregisterShareSelectorCallback(shareEventName, shareListenerId)
    // Unique event name so the selector page reports back to this listener only
    val eventName = "battery-report-share-items-${System.currentTimeMillis()}-${(0..9999).random()}"
    shareEventName.value = eventName
    // Applies the choice, marks it confirmed, removes itself and resumes through whatever lambda
    // the ref holds at that moment.
    shareListenerId.value = EventUtil.on(eventName) { payload ->
        val selected = payload.asStringList()
        shareItems.value = selected.ifEmpty { defaultShareItems() }
        selectorDone.value = true
        unregisterShareSelectorCallback(shareEventName, shareListenerId)
        val continueShareAfterSelector = continueShare.element
            ?: throw UninitializedPropertyAccessException("lateinit property continueShareAfterSelector has not been initialized")
        continueShareAfterSelector()
    }
    // Arguments are positional and land in navigateChild as route, access, tab, report, link, PDF,
    // images, the three flags, share items, confirmation and event name, the order the page
    // snapshot uses.
    navigateChild(
        pageCacheKey,
        routeState,
        canModify,
        pageMode,
        batteryReport,
        linkText,
        pdfUrl,
        imageList,
        editMode,
        saving,
        hasValue,
        shareItems,
        selectorDone,
        shareEventName,
        eventHandler,
        "pages/book/common/muti_selector/muti_selector",
        mapOf(
            "title" to "选择项目",
            "event" to eventName,
            "hideNoLimit" to true,
            "item" to shareItems.value,
            "list" to shareSelectorItems().map { it.toMap() }
        )
    )
}


/**
 * Fetches a share token for the current bill. If the server asks for item selection and the
 * items are not confirmed yet, the item selector is opened; otherwise the link is shared.
 */
private suspend fun shareReport(
    routeState: MutableState<BatteryReportRouteState>,
    shareItems: MutableState<List<String>>,
    confirmedShareItems: MutableState<Boolean>,
    shareTitle: MutableState<String>,
    shareSummary: MutableState<String>,
    dismissShareDialog: Ref.ObjectRef<() -> Unit>,
    selectedTab: String,
    showShareDialog: MutableState<Boolean>,
    selectedIndex: MutableIntState,
    reportData: MutableState<BatteryReportData>,
    reportTitle: MutableState<String>,
    reportNote: MutableState<String>,
    itemNames: MutableState<List<String>>,
    showItemSelector: MutableState<Boolean>,
    selectorOpen: MutableState<Boolean>,
    sharePanelOpen: MutableState<Boolean>,
    onShare: State<(String, Map<String, Any?>) -> Unit>
) {
    // Sharing needs a bill; without one the call returns before any request.
    if (routeState.value.billId == 0L) return
    try {
        Uni.showLoading("请稍候...")
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "bill/get/share/batteryReportToken",
                mapOf(
                    "userId" to userService.user.userId,
                    "billId" to routeState.value.billId,
                    "items" to shareItems.value,
                ),
            )
        }
        Uni.hideLoading()
        // A failed reply drops the confirmation, so the next attempt may ask for items again.
        if (response.responseCode() != 200) {
            confirmedShareItems.value = false
            Uni.showFailToast(response.responseMessage("分享失败"))
            return
        }
        val info = response["data"].toBatteryShareInfo()
        // The server decides whether items must be picked; a confirmed choice skips the selector
        // once and is reset just below.
        if (info.showItems && !confirmedShareItems.value) {
            // States are passed on in the order the page used, so the event name, listener id and
            // snapshot key reach the matching slots of openShareItemSelector.
            openShareItemSelector(
                shareTitle,
                shareSummary,
                dismissShareDialog,
                shareItems,
                confirmedShareItems,
                selectedTab,
                routeState,
                showShareDialog,
                selectedIndex,
                reportData,
                reportTitle,
                reportNote,
                itemNames,
                showItemSelector,
                selectorOpen,
                sharePanelOpen,
                onShare,
            )
            return
        }
        confirmedShareItems.value = false
        // A reply without a link only shows a toast; nothing is shared.
        if (info.href.isBlank()) {
            Uni.showToast("分享链接为空")
            return
        }
        // Uses the system share sheet with the title, summary, link and image parsed from the
        // reply's data.
        shareService.share(
            SharePlatform.SYSTEM,
            ShareContent(ShareType.LINK, info.title, info.summary, info.href, info.imageUrl),
        )
    } catch (e: Exception) {
        // Any other failure hides the loader, drops the confirmation, logs and shows a network
        // toast.
        Uni.hideLoading()
        confirmedShareItems.value = false
        logger.error("[BatteryReportOld] share failed", e.message)
        Uni.showFailToast("网络异常，请稍后再试")
    }
}

/**
 * Starts shareReport on the page scope; the page's continuation lambda calls it with the page
 * states in positional order.
 */
private fun launchShareReport(
    scope: CoroutineScope,
    routeState: MutableState<BatteryReportRouteState>,
    shareItems: MutableState<List<String>>,
    confirmedShareItems: MutableState<Boolean>,
    shareTitle: MutableState<String>,
    shareSummary: MutableState<String>,
    dismissShareDialog: Ref.ObjectRef<() -> Unit>,
    selectedTab: String,
    showShareDialog: MutableState<Boolean>,
    selectedIndex: MutableIntState,
    reportData: MutableState<BatteryReportData>,
    reportTitle: MutableState<String>,
    reportNote: MutableState<String>,
    itemNames: MutableState<List<String>>,
    showItemSelector: MutableState<Boolean>,
    selectorOpen: MutableState<Boolean>,
    sharePanelOpen: MutableState<Boolean>,
    onShare: State<(String, Map<String, Any?>) -> Unit>
) {
    scope.launch {
        shareReport(
            routeState = routeState,
            shareItems = shareItems,
            confirmedShareItems = confirmedShareItems,
            shareTitle = shareTitle,
            shareSummary = shareSummary,
            dismissShareDialog = dismissShareDialog,
            selectedTab = selectedTab,
            showShareDialog = showShareDialog,
            selectedIndex = selectedIndex,
            reportData = reportData,
            reportTitle = reportTitle,
            reportNote = reportNote,
            itemNames = itemNames,
            showItemSelector = showItemSelector,
            selectorOpen = selectorOpen,
            sharePanelOpen = sharePanelOpen,
            onShare = onShare,
        )
    }
}

// Saved reports with data are shared (or edited when no bill exists yet); otherwise the form is saved.
private fun BookCarBatteryReportOldBatteryReportPageOnPrimaryRightTap(
    scope: CoroutineScope,
    routeState: MutableState<BatteryReportRouteState>,
    reportData: MutableState<BatteryReportData>,
    isModify: MutableState<Boolean>,
    overviewAuth: MutableState<Boolean>,
    isSave: MutableState<Boolean>,
    currentTab: MutableIntState,
    imgList: MutableState<List<String>>,
    pdfUrl: MutableState<String>,
    link: MutableState<String>,
    pageCacheKey: String,
    latestOnSaved: State<() -> Unit>,
    shareItems: MutableState<List<String>>,
    shareSelectorConfirmed: MutableState<Boolean>,
    shareSelectorCallbackId: MutableState<String>,
    shareSelectorSubscriptionId: MutableState<String>,
    continueShareAfterSelector: Ref.ObjectRef<() -> Unit>,
    formInitialized: MutableState<Boolean>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) {
    // The same test, stored data outside edit mode, is used in both branches; the bill id only
    // decides whether it leads to sharing or to enterModifyMode. Everything else saves.
    if (routeState.value.billId != 0L) {
        if (hasRecordData(reportData) && !isModify.value) {
            scope.launch {
                shareReport(
                    routeState,
                    shareItems,
                    shareSelectorConfirmed,
                    shareSelectorCallbackId,
                    shareSelectorSubscriptionId,
                    continueShareAfterSelector,
                    pageCacheKey,
                    overviewAuth,
                    currentTab,
                    reportData,
                    link,
                    pdfUrl,
                    imgList,
                    isSave,
                    isModify,
                    formInitialized,
                    latestOnNavigate
                )
            }
            return
        }
        saveReport(
            scope, routeState, overviewAuth, isSave, currentTab, imgList, pdfUrl, link, reportData, pageCacheKey, latestOnSaved
        )
        return
    }
    if (hasRecordData(reportData) && !isModify.value) {
        enterModifyMode(
            isModify, routeState, overviewAuth, reportData, link, currentTab, pdfUrl, imgList, isSave
        )
        return
    }
    saveReport(
        scope, routeState, overviewAuth, isSave, currentTab, imgList, pdfUrl, link, reportData, pageCacheKey, latestOnSaved
    )
}

private fun pasteLink(
    routeState: MutableState<BatteryReportRouteState>,
    overviewAuth: MutableState<Boolean>,
    link: MutableState<String>
) {
    if (!checkModifyPermission(routeState, overviewAuth)) return
    val clipText = runCatching { Uni.getClipboardData().trim() }.getOrDefault("")
    if (clipText.isBlank()) {
        Uni.showToast("暂无粘贴内容")
        return
    }
    Uni.showModal(
        content = "电池报告链接\n$clipText",
        confirmText = "粘贴",
        cancelText = "删除",
        showCancel = true
    ) { modalResult ->
        when {
            modalResult.confirm && clipText.isHttpUrl() -> link.value = clipText
            modalResult.confirm -> Uni.showToast("您粘贴的不是电池报告链接")
            modalResult.cancel -> link.value = ""
        }
    }
}

/**
 * Picks a single PDF; an empty pick is ignored, otherwise uploadPdfAndSetUrl runs on the page
 * scope with the chosen path.
 */
private fun uploadPdf(
    routeState: MutableState<BatteryReportRouteState>,
    overviewAuth: MutableState<Boolean>,
    scope: CoroutineScope,
    pdfUrl: MutableState<String>
) {
    if (!checkModifyPermission(routeState, overviewAuth)) return
    Uni.chooseFile(
        count = 1,
        type = "application/pdf"
    ) { files ->
        val tempPath = files.firstOrNull().orEmpty()
        if (tempPath.isBlank()) return@chooseFile
        scope.launch {
            uploadPdfAndSetUrl(tempPath, pdfUrl)
        }
    }
}

/**
 * A confirm clears only the PDF URL state; the report itself changes on the next save.
 */
private fun deletePdf(
    routeState: MutableState<BatteryReportRouteState>,
    overviewAuth: MutableState<Boolean>,
    pdfUrl: MutableState<String>
) {
    if (!checkModifyPermission(routeState, overviewAuth)) return
    Uni.showModal(
        content = "确定删除PDF文件吗？",
        confirmText = "确定",
        cancelText = "取消",
        showCancel = true
    ) { modalResult ->
        if (modalResult.confirm) {
            pdfUrl.value = ""
        }
    }
}

/**
 * Free slots are 30 minus stored images minus every coordinator entry, finished or not. Example:
 * 20 images and 4 entries leave 6; at 0 or below the picker does not open. Picked files are cut to
 * that count again before enqueueing.
 */
private fun chooseImages(
    list: List<CoordinatedImageUpload>,
    routeState: MutableState<BatteryReportRouteState>,
    overviewAuth: MutableState<Boolean>,
    imgList: MutableState<List<String>>,
    uploadKey: String
) {
    if (!checkModifyPermission(routeState, overviewAuth)) return
    // At most 30 photos, counting those still being uploaded.
    val availableCount =
        MAX_IMAGE_COUNT -
            imgList.value.size -
            list.size
    if (availableCount <= 0) return
    Uni.chooseImage(count = availableCount) { files ->
        if (files.isEmpty()) return@chooseImage
        ReliableImageUploadCoordinator.enqueue(
            ownerKey = uploadKey,
            sources = files.take(availableCount)
        )
    }
}

/**
 * Rights are checked again before a failed upload is retried under the same owner key.
 */
private fun retryImage(
    uploadKey: String,
    routeState: MutableState<BatteryReportRouteState>,
    overviewAuth: MutableState<Boolean>,
    taskId: String
) {
    if (!checkModifyPermission(routeState, overviewAuth)) return
    ReliableImageUploadCoordinator.retry(uploadKey, taskId)
}

/**
 * The index is checked before the dialog, and removal is by position, so an equal URL elsewhere in
 * the list stays.
 */
private fun deleteImage(
    routeState: MutableState<BatteryReportRouteState>,
    overviewAuth: MutableState<Boolean>,
    imgList: MutableState<List<String>>,
    index: Int
) {
    if (!checkModifyPermission(routeState, overviewAuth)) return
    if (index !in imgList.value.indices) return
    Uni.showModal(
        content = "确定删除这张照片吗？",
        confirmText = "确定",
        cancelText = "取消",
        showCancel = true
    ) { modalResult ->
        if (modalResult.confirm) {
            imgList.value =
                imgList.value.filterIndexed { currentIndex, _ ->
                    currentIndex != index
                }
        }
    }
}

/**
 * Recomputes the label and the modify button on every recomposition from current state. The modify
 * handler is remembered on the state objects, which stay the same for one cache key, while the
 * primary handler is rebuilt each time.
 */
@Composable
private fun BookCarBatteryReportOldBatteryReportPageNavRightContent(
    isModify: MutableState<Boolean>,
    routeState: MutableState<BatteryReportRouteState>,
    overviewAuth: MutableState<Boolean>,
    reportData: MutableState<BatteryReportData>,
    link: MutableState<String>,
    currentTab: MutableIntState,
    pdfUrl: MutableState<String>,
    imgList: MutableState<List<String>>,
    isSave: MutableState<Boolean>,
    scope: CoroutineScope,
    pageCacheKey: String,
    latestOnSaved: State<() -> Unit>,
    shareItems: MutableState<List<String>>,
    shareSelectorConfirmed: MutableState<Boolean>,
    shareSelectorCallbackId: MutableState<String>,
    shareSelectorSubscriptionId: MutableState<String>,
    continueShareAfterSelector: Ref.ObjectRef<() -> Unit>,
    formInitialized: MutableState<Boolean>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) {
    val text = navPrimaryText(reportData, isModify, routeState)
    val showModifyButton = showNavModifyButton(routeState, reportData, isModify)
    val onPrimaryClick: () -> Unit = {
        BookCarBatteryReportOldBatteryReportPageOnPrimaryRightTap(
            scope,
            routeState,
            reportData,
            isModify,
            overviewAuth,
            isSave,
            currentTab,
            imgList,
            pdfUrl,
            link,
            pageCacheKey,
            latestOnSaved,
            shareItems,
            shareSelectorConfirmed,
            shareSelectorCallbackId,
            shareSelectorSubscriptionId,
            continueShareAfterSelector,
            formInitialized,
            latestOnNavigate
        )
    }
    val onModifyClick = remember(isModify, routeState, overviewAuth, reportData, link, currentTab, pdfUrl, imgList, isSave) {
        {
            enterModifyMode(
                isModify, routeState, overviewAuth, reportData, link, currentTab, pdfUrl, imgList, isSave
            )
        }
    }
    BatteryReportNavRight(text, showModifyButton, onPrimaryClick, onModifyClick)
}

private fun BookCarBatteryReportOldBatteryReportPageOnWebViewCreated(webView: MutableState<WebView>, view: WebView) {
    webView.value = view
}

// Tab 0 shows the photo report, the other tab the link report.
private fun BookCarBatteryReportOldBatteryReportPageOnTabChange(
    currentTab: MutableIntState,
    reportData: MutableState<BatteryReportData>,
    index: Int
) {
    // Only the report name changes, img for index 0 and link for any other index; the value list
    // is kept as it is.
    currentTab.intValue = index
    reportData.value = reportData.value.copy(if (index == 0) "img" else "link")
}

// 更新两个开关状态，必要时把报告类型从 img 改为 link，并据此选择当前 Tab。
private fun confirmBatteryReportAction(
    saving: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    reportData: MutableState<BatteryReportData>,
    imageList: MutableState<List<String>>,
    linkInput: MutableState<String>,
    pdfInput: MutableState<String>,
    tabIndexState: MutableIntState
) {
    // Example: an img report with no images and a PDF URL becomes link and selects tab 1; with
    // only a pasted link it selects tab 2.
    saving.value = true
    loading.value = false
    if (readReportData(reportData).name == "img" && readImageList(imageList).isEmpty() && (linkInput.value.isNotBlank() || pdfInput.value.isNotBlank())) {
        // 没有图片但已有链接或 PDF 时，报告类型改为 link。
        reportData.value = readReportData(reportData).copy(name = "link")
    }
    if (readReportData(reportData).name == "link") {
        val targetTab = if (pdfInput.value.isBlank()) 2 else 1
        tabIndexState.intValue = targetTab
    } else {
        tabIndexState.intValue = 0
    }
}

// 页面缓存键由 bookId、billId、callbackId 和 type 组成。
private fun BatteryReportRouteState.pageCacheKey(): String {
    // Example: bookId 3, billId 8, callbackId ev and type T give battery-report-old:3:8:ev:T; a
    // route without a callback id leaves that segment empty.
    return buildString {
        append("battery-report-old")
        append(":")
        append(bookId)
        append(":")
        append(billId)
        append(":")
        append(callbackId)
        append(":")
        append(type)
    }
}

@Composable
private fun BatteryReportNavRight(
    primaryText: String,
    showModify: Boolean,
    onPrimaryClick: () -> Unit,
    onModifyClick: () -> Unit
) {
    Row(
        modifier = Modifier.padding(end = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = primaryText,
            modifier = Modifier.clickable(onClick = onPrimaryClick),
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = FontWeight.Bold
        )
        // The extra modify label is shown only next to a share label, as decided by
        // showNavModifyButton.
        if (showModify) {
            Text(
                text = "修改",
                modifier = Modifier
                    .padding(start = 14.dp)
                    .clickable(onClick = onModifyClick),
                color = colorResource(R.color.color_333333),
                fontSize = displayService.getFontSize(16f).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

@Composable
private fun BatteryReportTabs(currentTab: Int, onChange: (Int) -> Unit) {
    // Three fixed tabs whose indices match the modes used elsewhere: 0 images, 1 PDF, 2 link.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            BatteryReportTabItem(0, "报告图片", currentTab, onChange)
            BatteryReportTabItem(1, "PDF文件", currentTab, onChange)
            BatteryReportTabItem(2, "报告链接", currentTab, onChange)
        }
        HorizontalDivider(
            modifier = Modifier.align(Alignment.BottomCenter),
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
    }
}

@Composable
private fun BatteryReportTabItem(
    index: Int,
    title: String,
    currentTab: Int,
    onClick: (Int) -> Unit
) {
    // The whole 85 by 50 dp cell is clickable; the active tab gets red text and an underline at
    // the bottom edge.
    Box(
        modifier = Modifier
            .width(85.dp)
            .height(50.dp)
            .clickable { onClick(index) },
        contentAlignment = Alignment.BottomCenter
    ) {
        Text(
            text = title,
            color = colorResource(if (currentTab == index) R.color.color_C40000 else R.color.color_000000),
            fontSize = displayService.getFontSize(17f).sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.align(Alignment.Center)
        )

        // 只在选中时显示底部指示条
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

@Composable
private fun BatteryReportPreview(
    reportData: BatteryReportData,
    linkPath: String,
    imgList: List<String>,
    isDarkMode: Boolean,
    onWebViewReady: (WebView) -> Unit,
    onPreview: (index: Int) -> Unit,
    modifier: Modifier = Modifier
) {


    // Link reports open in the WebView, or an empty notice when no path exists; any other name
    // lists the images at full width, each opening the preview at its index.
    if (reportData.name == "link") {
        if (linkPath.isNotBlank()) {
            BatteryReportWebView(
                url = linkPath,
                isDarkMode = isDarkMode,
                onWebViewReady = onWebViewReady,
                modifier = modifier.fillMaxWidth()
            )
        } else {
            BatteryReportEmpty(modifier = modifier.fillMaxWidth())
        }
    } else {
        LazyColumn(
            modifier = modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF))
        ) {
            // Keys join index and URL, so the same URL appearing twice still gets two distinct
            // keys.
            items(
                count = imgList.size,
                key = { index -> "$index-${imgList[index]}" }
            ) { index ->
                AsyncImage(
                    model = rememberLongImageRequest(imgList[index], true),
                    contentDescription = null,
                    contentScale = ContentScale.FillWidth,
                    modifier = Modifier.fillMaxWidth().clickable { onPreview(index) }
                )
            }
        }
    }
}

@Composable
private fun BatteryReportEmpty(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "暂无电池报告",
            color = colorResource(id = R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(14f).sp
        )
    }
}

/**
 * 电池检测网页容器。
 * 页面首个可见帧出来之前显示占位文案，WebView 保持透明。
 */
@Composable
private fun BatteryReportWebView(
    url: String,
    isDarkMode: Boolean,
    onWebViewReady: (WebView) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Reset whenever url changes, so the loading text shows again for a new address.
    var isWebViewReady by remember(url) { mutableStateOf(false) }
    // Remembered without a key, it holds the last loaded address so update reloads only on a real
    // change and does not repeat the load done in factory.
    val loadedUrl = remember { arrayOf(url) }
    Box(
        modifier = modifier.background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center,
    ) {
        // WebView 可见之前先显示本地占位文案，避免只看到白屏。
        if (!isWebViewReady) {
            Text(
                text = "加载中...",
                fontSize = displayService.getFontSize(14f).sp,
                color = colorResource(R.color.color_8B8B8B),
            )
        }
        // factory runs once per view and loads the first address; update runs on recomposition to
        // follow the theme and a changed url.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                WebView(context).apply {
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    // 首帧先隐藏 WebView，避免报错页或白屏在首次 reveal 前露出来。
                    alpha = 0f
                    // 开启网页运行所需的 WebView 能力。
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.cacheMode = WebSettings.LOAD_DEFAULT
                    settings.useWideViewPort = true
                    settings.loadWithOverviewMode = true
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                    // 容器背景和 WebView 的 forceDark 一起跟随暗色模式。
                    setBatteryReportBackground(isDarkMode)
                    configureBatteryReportForceDark(isDarkMode)
                    webViewClient = object : WebViewClient() {
                        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                            // 每次开始加载新地址前，先把 WebView 内容面重新压回隐藏态，
                            // 避免短暂看到上一份页面。
                            view?.alpha = 0f
                            isWebViewReady = false
                        }

                        override fun onPageFinished(view: WebView?, url: String?) {
                            // A missing view or blank URL is ignored, so the view stays
                            // transparent until a finish with a real URL.
                            if (url.isNullOrBlank() || view == null) return
                            // 首个可见帧提交后再恢复 alpha，之前 WebView 保持透明。
                            revealBatteryReportWebView(view) {
                                isWebViewReady = true
                            }
                        }

                        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                            super.onReceivedError(view, request, error)
                            // Only main-frame failures hide the page; failed subresources leave it
                            // visible.
                            val isMainFrameError = request?.isForMainFrame == true
                            if (isMainFrameError) {
                                // 主文档失败时立即取消 alpha 动画并把占位文案恢复出来，避免错误页闪出来。
                                view?.animate()?.cancel()
                                view?.alpha = 0f
                                isWebViewReady = false
                            }
                        }

                        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                            super.onReceivedHttpError(view, request, errorResponse)
                            if (request?.isForMainFrame == true) {
                                // 主文档 HTTP 错误同样保持隐藏，并恢复占位文案。
                                view?.animate()?.cancel()
                                view?.alpha = 0f
                                isWebViewReady = false
                            }
                        }
                    }
                    // Load and callback happen inside factory, so onWebViewReady receives the view
                    // before any page has finished.
                    loadUrl(url)
                    onWebViewReady(this)
                }
            },
            update = { webview ->
                // Compose 在外层背景色切换后不会自动改 WebView，这里显式同步一次。
                webview.setBatteryReportBackground(isDarkMode)
                webview.configureBatteryReportForceDark(isDarkMode)
                if (loadedUrl[0] != url) {
                    loadedUrl[0] = url
                    // 如果地址切走了，需要把旧页面的 alpha 动画先取消，再重置到隐藏态，
                    // 避免上一页刚显出来时又立刻被新地址的加载流程拉回透明态。
                    webview.animate().cancel()
                    // This reloads whenever url changes, and the reset to alpha 0 happens
                    // before the load starts.
                    webview.alpha = 0f
                    webview.loadUrl(url)
                }
                onWebViewReady(webview)
            },
        )
    }
}

/**
 * 电池检测图片编辑层：图片网格，支持预览、删除、选图和失败重试。
 */
@Composable
private fun BatteryReportImageEditor(
    imgList: List<String>,
    pendingImages: List<CoordinatedImageUpload>,
    onPreview: (Int) -> Unit,
    onDelete: (Int) -> Unit,
    onChoose: () -> Unit,
    onRetry: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A single lazy item holds the whole grid, so the grid scrolls as one block inside the tab
    // area.
    LazyColumn(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
    ) {
        item {
            // onRetry becomes the callback given to each upload cell, so that cell's action leads
            // to retryImage.
            BatteryReportImageEditorItem(imgList, pendingImages, onChoose, onPreview, onDelete, onRetry)
        }
    }
}

/**
 * Reveal timing is left to the shared helper; onReady runs once it has made the view visible.
 */
internal fun revealBatteryReportWebView(
    view: WebView,
    onReady: () -> Unit,
) {
    view.revealWebViewAfterFirstVisualFrame(onReady = onReady)
}

// Item content of the battery report image editor: the image thumbnails, the
// pending upload cells and the add-image button, shown while fewer than 30 images.
@Composable
private fun LazyItemScope.BatteryReportImageEditorItem(
    images: List<String>,
    uploads: List<CoordinatedImageUpload>,
    onUploadClick: () -> Unit,
    onPreview: (Int) -> Unit,
    onDelete: (Int) -> Unit,
    onDeleteUpload: (String) -> Unit
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.fillMaxWidth()
    ) {
        FlowRow(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .padding(bottom = 24.dp, top = 22.5.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            // Thumbnails load the thumbnail form of each URL; the red icon in the top-end corner
            // deletes by index.
            images.forEachIndexed { index, url ->
                Box(modifier = Modifier.size(64.dp), contentAlignment = Alignment.TopEnd) {
                    ImageThumb(
                        url.toThumbUrl(),
                        Modifier
                            .clickable {
                                onPreview(index)
                            },
                        64.dp,
                        64.dp
                    )
                    Image(
                        painter = painterResource(R.drawable.delete_red),
                        contentDescription = null,
                        modifier = Modifier
                            .size(17.5.dp)
                            .clickable {
                                onDelete(index)
                            }
                    )
                }
            }
            // Unfinished uploads follow the stored images, one 64 dp cell each.
            uploads.forEach { upload ->
                CoordinatedImageUploadCell(
                    upload,
                    Modifier.size(64.dp),
                    onDeleteUpload
                )
            }
            // Example: 27 images and 2 pending cells keep the add button; a third pending cell
            // reaches 30 and hides it.
            if (images.size + uploads.size < MAX_IMAGE_COUNT) {
                Image(
                    painter = painterResource(R.drawable.upload_img),
                    contentDescription = null,
                    modifier = Modifier
                        .size(64.dp)
                        .clickable {
                            onUploadClick()
                        }
                )
            }
        }
    }
}

@Composable
private fun BatteryReportPdfEditor(pdfUrl: String, onUpload: () -> Unit, onDelete: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .padding(top = 38.dp)
                .width(175.dp)
                .height(175.dp),
            contentAlignment = Alignment.TopEnd
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(5.dp))
                    .border(0.5.dp, colorResource(R.color.color_C4C4C4), RoundedCornerShape(5.dp))
                    .background(colorResource(R.color.color_F0F0F0))
                    .clickable { onUpload() },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Tapping the box uploads whether or not a PDF exists, so it also replaces one;
                // the delete badge appears only with a URL.
                if (pdfUrl.isNotBlank()) {
                    Image(painter = painterResource(R.drawable.pdf_icon), contentDescription = null, modifier = Modifier.size(55.dp))
                    Text(text = "已上传", modifier = Modifier.padding(top = 10.dp), fontSize = displayService.getFontSize(15f).sp, fontWeight = FontWeight.Bold, color = Color(0xFF00C400))
                    Text(text = "点击重新上传", modifier = Modifier.padding(top = 8.dp), fontSize = displayService.getFontSize(14f).sp, fontWeight = FontWeight.Bold, color = colorResource(R.color.color_000000))
                } else {
                    Image(painter = painterResource(R.drawable.add), contentDescription = null, modifier = Modifier.size(30.dp))
                    Text(text = "上传电池报告", modifier = Modifier.padding(top = 15.dp), fontSize = displayService.getFontSize(14f).sp, fontWeight = FontWeight.Bold, color = colorResource(R.color.color_000000))
                }
            }
            if (pdfUrl.isNotBlank()) {
                Box(modifier = Modifier.size(33.dp).clickable { onDelete() }, contentAlignment = Alignment.Center) {
                    Image(painter = painterResource(R.drawable.delete_red), contentDescription = null, modifier = Modifier.size(22.5.dp))
                }
            }
        }
    }
}

@Composable
private fun BatteryReportLinkEditor(
    link: String,
    onPaste: () -> Unit,
    modifier: Modifier = Modifier
) {
    LazyColumn(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        item {
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.88f)
                    .padding(start = 22.5.dp, top = 25.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(colorResource(R.color.color_F0F0F0))
                    .clickable(onClick = onPaste)
                    .padding(horizontal = 20.dp, vertical = 20.dp)
                    .heightIn(min = 190.dp),
                contentAlignment = Alignment.Center
            ) {
                // A blank link shows the hint in gray, larger and without a line cap; a stored
                // link is black and capped at six lines.
                Text(
                    text = link.ifBlank {
                        "把此车在其他软件里查到的电池报告，复制链接后粘贴到此处即可随时查看（但是有部分软件的电池报告链接有时效性，一定时间后会过期且打不开链接，此时请到对方软件重新复制链接或索要永久性链接）"
                    },
                    modifier = Modifier.fillMaxWidth(0.8f),
                    color = colorResource(if (link.isBlank()) R.color.color_A9A9A9 else R.color.color_000000),
                    fontSize = displayService.getFontSize(if (link.isBlank()) 19f else 18f).sp,
                    lineHeight = displayService.getFontSize(if (link.isBlank()) 27.5f else 26f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = if (link.isBlank()) Int.MAX_VALUE else 6
                )
            }
            Text(
                text = "温馨提示：由于微信、抖音、快手等平台和部分浏览器可能限制打开或不兼容链接形式打开，可能会造成您的链接仅能在车商记APP上查看；如果您需要客户全网无忧查看，强烈建议您上传图片或PDF文件。",
                modifier = Modifier
                    .fillMaxWidth(0.88f)
                    .padding(start = 22.5.dp, top = 20.dp),
                color = colorResource(R.color.color_C40000),
                fontSize = displayService.getFontSize(13f).sp,
                lineHeight = displayService.getFontSize(17f).sp
            )
        }
    }
}

@Composable
private fun BatteryReportBottomBar(
    showSingleSaveButton: Boolean,
    onCancel: () -> Unit,
    onSave: () -> Unit
) {
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .heightIn(min = 74.dp)
            .navigationBarsPadding()
    ) {
        // Single mode offers only save; otherwise cancel and save share the row evenly.
        if (showSingleSaveButton) {
            Text(
                text = "保存",
                modifier = Modifier
                    .align(Alignment.Center)
                    .clickable(onClick = onSave)
            )
        } else {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.Center),
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                Text(text = "取消", modifier = Modifier.clickable(onClick = onCancel))
                Text(text = "保存", modifier = Modifier.clickable(onClick = onSave))
            }
        }
    }
}

/**
 * Default type when the params carry none; it becomes part of the page cache key.
 */
internal const val BATTERY_REPORT_TYPE_QUERY = "查看"

@Composable
private fun BatteryReportButton(
    text: String,
    color: androidx.compose.ui.graphics.Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier
            .height(42.dp)
            .clip(RoundedCornerShape(21.dp))
            .background(color)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = colorResource(id = R.color.color_FFFFFF),
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Follows the theme: dark gray in dark mode, white otherwise; the update block calls it again when
 * the theme changes.
 */
private fun WebView.setBatteryReportBackground(isDarkMode: Boolean) {
    setBackgroundColor(
        if (isDarkMode) android.graphics.Color.rgb(39, 39, 39) else android.graphics.Color.WHITE
    )
}

private fun WebView.configureBatteryReportForceDark(isDarkMode: Boolean) {
    // forceDark is available from API 29 onward; older versions skip it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        settings.forceDark = if (isDarkMode) WebSettings.FORCE_DARK_ON else WebSettings.FORCE_DARK_OFF
    }
}

/**
 * Fallback selection whenever the selector returns nothing or no snapshot supplies items.
 */
private fun defaultShareItems(): List<String> = listOf("电池报告")

private fun shareSelectorItems(): List<ShareSelectorItem> = listOf(
    ShareSelectorItem("电池报告", true),
    ShareSelectorItem("出险记录"),
    ShareSelectorItem("维保记录"),
    ShareSelectorItem("里程记录"),
    ShareSelectorItem("检测报告")
)

private fun Map<String, Any?>.toBatteryReportRouteState(): BatteryReportRouteState {
    // Accepts params nested under data, under params, or flat. Example: {data:{billId:"12"}} reads
    // billId 12 through asLong.
    val params = get("data").asMap() ?: get("params").asMap() ?: this
    val target = params["target"].asMap()
    // Arguments are positional, so their order must match the BatteryReportRouteState constructor.
    return BatteryReportRouteState(
        params["type"].asString(BATTERY_REPORT_TYPE_QUERY),
        params["billId"].asLong(),
        params["bookId"].asLong(),
        params["carSystem"].asString(),
        params["isXny"].asBoolean(),
        resolveBatteryReport(
            params["batteryReport"] ?: params["battery_report"] ?: params["report"]
        ),
        if (params.containsKey("canModifyInfo")) {
            params["canModifyInfo"].asBoolean()
        } else {
            true
        },
        if (params.containsKey("modifyMaintenance")) {
            params["modifyMaintenance"].asBoolean()
        } else {
            true
        },
        params["event"].asString(params["callbackId"].asString()),
        target?.get("name").asString(),
        target != null,
        params["closed"].asBoolean()
    )
}

// Accepts a JSON string, a map with "name"/"value" entries or a plain http URL.
private fun resolveBatteryReport(rawValue: Any?): BatteryReportData {
    val normalizedRaw = when (rawValue) {
        null, JSONObject.NULL -> return BatteryReportData()
        is String -> {
            val text = rawValue.trim()
            if (text.isBlank()) return BatteryReportData()
            runCatching { JSONObject(text) }
                .recoverCatching { JSONArray(text) }
                .getOrElse { text }
        }

        else -> rawValue
    }
    val resolved = normalizedRaw.asMap()
    if (resolved != null) {
        // Any name other than link, a missing one included, becomes img.
        val type = if (resolved["name"].asString() == "link") "link" else "img"
        val values = resolved["value"].asStringList()
        val first = values.firstOrNull().orEmpty()
        // A blank first value empties the whole report, matching what hasRecordData treats as no
        // data.
        return if (first.isBlank()) BatteryReportData() else BatteryReportData(type, values)
    }
    val url = normalizedRaw.asString().trim()
    return if (url.isHttpUrl()) BatteryReportData("link", listOf(url)) else BatteryReportData()
}

// Top-level helpers of the battery report page: JSON and map conversion,
// share-info parsing and lenient value readers.

private fun BatteryReportData.toJsonString(): String {
    // Example: img with [a, b] gives {"name":"img","value":["a","b"]}.
    return JSONObject()
        .put("name", name)
        .put("value", JSONArray(value))
        .toString()
}

// Accepts a plain URL, a JSON string or a map and reads the share fields from it.
private fun Any?.toBatteryShareInfo(): BatteryShareInfo {
    // A plain http(s) string becomes the link alone; otherwise JSON text or a map supplies the
    // fields, and anything unparseable gives an empty info.
    val normalized = when (this) {
        is String -> {
            val text = this.trim()
            if (text.isHttpUrl()) {
                return BatteryShareInfo(href = text)
            }
            runCatching { JSONObject(text) }
                .getOrNull()
                ?: this
        }
        else -> this
    }
    val map = normalized.asMap() ?: return BatteryShareInfo()
    // Image URL fallback order is imageUrl, img, mpImageUrl; summary falls back to desc; showItems
    // is read leniently, so 1 or yes also count.
    val imageUrl = map["imageUrl"].asString().ifBlank { map["img"].asString() }.ifBlank { map["mpImageUrl"].asString() }
    return BatteryShareInfo(
        href = map["href"].asString().ifBlank { normalized.asString().takeIf { it.isHttpUrl() }.orEmpty() },
        title = map["title"].asString(),
        summary = map["summary"].asString().ifBlank { map["desc"].asString() },
        imageUrl = imageUrl,
        showItems = map["showItems"].asBoolean()
    )
}

// PDF links are opened through the web PDF viewer page.
private fun String.toBatteryReportLinkPath(): String {
    if (!contains(".pdf", ignoreCase = true)) return this
    val encoded = URLEncoder.encode(this, "UTF-8")
    return "https://www.report-viewer.example/pdf/pdf.html?url=$encoded"
}

private fun String.toThumbUrl(): String {
    // Links that already carry a query are returned unchanged; others get the image-processing
    // query appended.
    if (contains("?")) return this
    return "$this?x-oss-process=style/suoluetu"
}

private fun String.isHttpUrl(): Boolean {
    // Case-insensitive prefix test; the save and paste paths use it to accept links.
    return startsWith("http://", ignoreCase = true) ||
        startsWith("https://", ignoreCase = true)
}

private fun Map<String, Any?>.responseCode(): Int {
    // Example: {"status":"200"} gives 200; with neither key the result is 0, which every caller
    // treats as failure.
    return this["code"].asInt(this["status"].asInt())
}

private fun Map<String, Any?>.responseMessage(defaultValue: String): String {
    // Falls back to the given text when msg is missing or is not a string, number or boolean.
    return this["msg"].asString(defaultValue)
}

private fun Any?.asMap(): Map<String, Any?>? {
    // Converts maps, JSONObject and JSON object text into Kotlin maps with string keys and nested
    // JSON turned into maps and lists; everything else, JSON arrays included, gives null.
    return when (this) {
        null, JSONObject.NULL -> null
        is Map<*, *> -> this.entries.associate { (key, item) ->
            key.toString() to normalizeJsonValue(item)
        }
        is JSONObject -> this.toMapValue()
        is String -> runCatching { JSONObject(this.trim()).toMapValue() }.getOrNull()
        else -> null
    }
}

private fun JSONObject.toMapValue(): Map<String, Any?> {
    val result = mutableMapOf<String, Any?>()
    // Walks the keys in JSONObject iteration order; JSON null becomes Kotlin null.
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        result[key] = normalizeJsonValue(opt(key))
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> {
    return (0 until length()).map { index -> normalizeJsonValue(opt(index)) }
}

/**
 * Recurses through nested objects and arrays, so the result holds no JSONObject, JSONArray or
 * JSONObject.NULL.
 */
private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> value.toMapValue()
        is JSONArray -> value.toListValue()
        else -> value
    }
}

private fun Any?.asStringList(): List<String> {
    // Items are converted, trimmed and dropped when blank. Example: ["a", " ", 3] gives [a, 3];
    // text that is not a JSON array becomes a one-element list, so x gives [x].
    return when (this) {
        null, JSONObject.NULL -> emptyList()
        is List<*> -> this.mapNotNull { item ->
            item.asString().trim().takeIf { it.isNotBlank() }
        }
        is JSONArray -> (0 until this.length()).mapNotNull { index ->
            this.opt(index).asString().trim().takeIf { it.isNotBlank() }
        }
        is String -> {
            val text = this.trim()
            if (text.isBlank()) emptyList()
            else runCatching { JSONArray(text).asStringList() }.getOrElse { listOf(text) }
        }
        else -> emptyList()
    }
}

private fun Any?.asString(defaultValue: String = ""): String {
    // Only strings, numbers and booleans convert; maps, lists and other objects give the default.
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> this
        is Number, is Boolean -> this.toString()
        else -> defaultValue
    }
}

private fun Any?.asLong(defaultValue: Long = 0L): Long {
    // Example: "12.9" fails toLongOrNull, parses as a double and truncates to 12; true gives 1 and
    // an unreadable string gives the default.
    return when (this) {
        is Number -> this.toLong()
        is String -> this.toLongOrNull() ?: this.toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Same rules as asLong: numeric strings with a fraction are truncated, booleans map to 1 or 0.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> this.toInt()
        is String -> this.toIntOrNull() ?: this.toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    // Accepts true, 1 and yes in any case after trimming; false, on or an empty string give false,
    // and a number counts when its Int part is non-zero, so 0.5 is false.
    return when (this) {
        is Boolean -> this
        is Number -> this.toInt() != 0
        is String -> this.trim().lowercase(Locale.ROOT).let { it == "true" || it == "1" || it == "yes" }
        else -> defaultValue
    }
}
