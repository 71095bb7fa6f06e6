/*
 * Shows and edits a bill's claim-settlement record, which is either a list of image URLs or one
 * web or PDF link, and lets the user share it. ClaimSettlementScreen parses the route map with
 * toClaimSettlementPageParams, loads the record through resolveClaimSettlementForPage, merges
 * finished uploads from ReliableImageUploadCoordinator, and saves through saveClaimSettlement,
 * which sends a {"name","value"} JSON string and fires the opener's callback event. Before each
 * child page the editing state is stored in ClaimSettlementPageStateCache under pageCacheKey, and
 * the rebuilt screen starts from that snapshot instead of reloading. Sharing asks the server for a
 * link, opens the share drawer, and can pass through the multi-selector page, whose answer comes
 * back as an EventUtil event. The lower part holds lenient readers that turn maps, JSONObjects,
 * JSON text and plain strings into typed values.
 */
package cn.valrorio.book.pages.book.car.claim_settlement

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cn.valrorio.core.utils.Logger
import kotlin.text.Regex
import kotlin.text.RegexOption
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import cn.valrorio.book.R
import cn.valrorio.book.services.ReliableImageUploadCoordinator
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PromptBlockEffect
import cn.valrorio.common.components.ShareDrawer
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.components.rememberPromptBlockOwner
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.weChatService
import cn.valrorio.common.utils.Uni
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import cn.valrorio.common.components.ShareDrawerItem
import cn.valrorio.common.components.ShareDrawerOptions
import cn.valrorio.common.components.ShareDrawerTopSlot
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.SharePlatform
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.getShareService
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.book.services.CoordinatedImageUpload
import cn.valrorio.common.components.CarSystemHeader
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import cn.valrorio.book.components.CoordinatedImageUploadCell
import coil.compose.AsyncImage
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebViewClient
import androidx.compose.ui.viewinterop.AndroidView
import cn.valrorio.common.utils.rememberLongImageRequest
import cn.valrorio.book.services.BillService
import cn.valrorio.book.services.getServiceRegistry
import cn.valrorio.common.services.getBookService
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Route of the multi-selector page; openShareSelectorLater navigates to the same path written out
 * as a literal.
 */
private const val SHARE_SELECTOR_ROUTE = "pages/book/common/muti-selector/muti-selector"
private const val ROUTE_IMAGE_PREVIEW = "pages/common/image-preview/image-preview"
/**
 * Scene numbers for MessageConfig.shareType; the share drawer passes the same values, 0 and 1, as
 * literals to shareWechat.
 */
private const val WX_SCENE_SESSION = 0
private const val WX_SCENE_TIMELINE = 1

/**
 * Every log call in this file goes through this logger, with a bracketed tag such as
 * [ClaimSettlementChain] so the record-loading chain can be followed step by step.
 */
internal val logger = Logger("BookCarClaimSettlement")
/**
 * Fixed colors that ignore the color resources: red for the selected tab, the tip text and the
 * save buttons, green for the uploaded-PDF label, white for button text.
 */
private val ClaimRed = Color(0xFFC40000)
private val ClaimGreen = Color(0xFF00C400)
private val ClaimWhite = Color(0xFFFFFFFF)

// Page entry points that fill in default parameters and show the settlement screen.
@Composable
fun BookCarClaimSettlementClaimSettlementPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) = ClaimSettlementScreen(params, onBack, onNavigate)

/**
 * Second entry under another route name; it takes the same parameters and renders the same screen.
 */
@Composable
fun CarClaimSettlementClaimSettlementPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) = ClaimSettlementScreen(params, onBack, onNavigate)

private val CLAIM_URL_PATTERN = Regex("https?://[^\\s,\\]}>]+", RegexOption.IGNORE_CASE)

// Claim settlement page. The editing state is restored from ClaimSettlementPageStateCache
// when coming back from a child page; otherwise the record is loaded once. Finished image
// uploads are merged into the image list, and the page shows either the preview or the
// editor, with the bottom bar and the share drawer.
@Composable
private fun ClaimSettlementScreen(
    params: Map<String, Any>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any>) -> Unit
) {
    val scope = rememberCoroutineScope()
    val isDarkMode by displayService.isDarkMode.collectAsState()
    val controller = remember { ShareDrawerController() }
    // Parsed once per params map; pageKey and the upload namespace derive from it, so two opens
    // with the same book, bill, callback id and type share one cache slot and one upload queue.
    val pageParams = remember(params) { params.toClaimSettlementPageParams() }
    val pageKey = remember(pageParams) { pageParams.pageCacheKey() }
    val imageUploadNamespace = remember(pageKey) { "claim-settlement:$pageKey" }
    val uploads = ReliableImageUploadCoordinator.items(imageUploadNamespace)
    // Read once per key. A non-null snapshot means the page is being rebuilt after a child page,
    // and each state keyed on pageKey below starts from it instead of its default.
    val snapshot = remember(pageKey) { ClaimSettlementPageStateCache.take(pageKey) }

    // colorF0Line reads the same resource as colorF0 and is passed to the editor as the field
    // background.
    val colorF0  = colorResource(R.color.color_F0F0F0)
    val colorFFF = colorResource(R.color.color_FFFFFF)
    val color000 = colorResource(R.color.color_000000)
    val color8B8 = colorResource(R.color.color_8B8B8B)
    val color333 = colorResource(R.color.color_333333)
    val colorDCD = colorResource(R.color.color_DCDCDC)
    val colorF0Line = colorResource(R.color.color_F0F0F0)

    // Without a snapshot, the editor opens on tab 1 until a saved record picks its tab.
    var currentTab by remember(pageKey) { mutableIntStateOf(snapshot?.currentTab ?: 1) }
    var claimSettlement by remember(pageKey) {
        mutableStateOf(snapshot?.claimSettlement ?: pageParams.claimSettlement)
    }
    // Kept as a state object rather than only a delegate because pasteLink writes the pasted URL
    // into it from its dialog callback, outside this composable.
    val linkState = remember(pageKey) { mutableStateOf(snapshot?.link.orEmpty()) }
    var link by linkState
    var pdfUrl by remember(pageKey) { mutableStateOf(snapshot?.pdfUrl.orEmpty()) }
    var imgList by remember(pageKey) { mutableStateOf(snapshot?.imgList.orEmpty()) }
    // False until the first load finishes or the snapshot says it did; it gates the upload merge
    // and is handed to the unsaved-changes check.
    var formInitialized by remember(pageKey) {
        mutableStateOf(snapshot?.formInitialized ?: false)
    }

    // Move finished uploads into the image list (at most 30 images) and release them.
    LaunchedEffect(imageUploadNamespace, uploads, formInitialized) {
        // A merge before the first load would be lost, because initFromClaimSettlementData
        // replaces imgList with the loaded record.
        if (!formInitialized) return@LaunchedEffect
        val successUploads = uploads.filter { it.success }
        val successUrls = successUploads.map { it.url }
        // URLs already listed are skipped, so a second run of this effect over the same upload
        // list adds nothing twice.
        val newUrls = successUrls.filter { it !in imgList }
        if (newUrls.isNotEmpty()) {
            // Example: 28 images plus 5 new URLs makes 33, cut to the first 30; the 3 cut URLs are
            // still consumed below and so are dropped.
            imgList = (imgList + newUrls).take(30)
        }
        // Only successful uploads are released; the rest stay in the coordinator and appear in the
        // editor as cells that can be retried.
        successUploads.forEach {
            ReliableImageUploadCoordinator.consume(imageUploadNamespace, it.uploadId)
        }
    }

    // True once a record with content is loaded or restored; together with isModify it decides
    // between preview and editor.
    var isSave by remember(pageKey) { mutableStateOf(snapshot?.isSave ?: false) }
    var isModify by remember(pageKey) { mutableStateOf(snapshot?.isModify ?: false) }
    // Holds the preview WebView so the dispose effect can destroy it; it is not keyed or put in
    // the snapshot because a view cannot outlive the page.
    var previewWebView by remember { mutableStateOf<WebView?>(null) }
    // Passed as a state object to shareClaimSettlement and openShareDrawer, which read and replace
    // the selected items from coroutines and drawer callbacks.
    val shareItemsState = remember(pageKey) {
        mutableStateOf(snapshot?.shareItems ?: defaultShareItems())
    }
    var shareItems by shareItemsState
    // Id of the listener waiting for the selector's answer; it goes into the snapshot so the
    // answer can be claimed after returning from the selector page.
    val shareSelectorCallbackIdState = remember(pageKey) {
        mutableStateOf(snapshot?.shareSelectorCallbackId.orEmpty())
    }
    var shareSelectorCallbackId by shareSelectorCallbackIdState
    // Turning this true starts a share through the effect below; shareClaimSettlement sets it back
    // to false once its token request ends, so the next selection is a change again.
    val shareSelectorConfirmedState = remember(pageKey) {
        mutableStateOf(snapshot?.shareSelectorConfirmed ?: false)
    }
    var shareSelectorConfirmed by shareSelectorConfirmedState
    // Starts true; the load effect sets the real value. pasteLink reads it as the owner flag,
    // which skips the permission prompts when true.
    val overviewAuthState = remember(pageKey) { mutableStateOf(snapshot?.overviewAuth ?: true) }
    var overviewAuth by overviewAuthState

    fun initFromClaimSettlementData(data: ClaimSettlementData?) {
        val d = data ?: return
        // As initFromClaimSettlementData below: a "link" record holds one PDF or web link, any other
        // holds images; an empty record becomes an empty "img" record, and one with content opens
        // saved (previewed) on its tab: a PDF 2, a link 3, pictures 1 (an empty one keeps the tab picked).
        val first = d.value.firstOrNull().orEmpty().trim()
        claimSettlement = if (first.isNotBlank()) d else ClaimSettlementData(name = "img")
        isSave = first.isNotBlank()
        imgList = if (d.name == "link") emptyList() else d.value
        link = if (d.name == "link" && !first.contains(".pdf", ignoreCase = true)) first else ""
        pdfUrl = if (d.name == "link" && first.contains(".pdf", ignoreCase = true)) first else ""
        if (isSave) currentTab = if (pdfUrl.isNotBlank()) 2 else if (link.isNotBlank()) 3 else 1
    }

    // Calls take on this key and ignores the result before going back; navigateChild is the only
    // place in this screen that stores a snapshot.
    fun finishPage() {
        ClaimSettlementPageStateCache.take(pageKey)
        onBack()
    }

    // Feeds pdfUrl, or link when pdfUrl is blank, as the only input of the state-based linkPath,
    // so a PDF wins here and gets the PDF viewer wrapping.
    fun linkPath(): String = linkPath(mutableStateOf(""), mutableStateOf(pdfUrl.ifBlank { link }))

    // Preview shows only for a saved record that is not being modified; a new or empty record
    // always opens in the editor.
    fun showPreviewMode(): Boolean = isSave && !isModify

    fun showBottomBar(): Boolean = !showPreviewMode()

    // After 修改 sets isModify the bar shows cancel and save side by side; otherwise it shows one
    // save button.
    fun showSingleSaveButton(): Boolean = !isModify

    // Keeps the current editing state so it can be restored when the child page returns.
    fun navigateChild(route: String, routeParams: Map<String, Any>) {
        // The snapshot holds the tab, the record, the three content fields, the save and modify
        // flags, and the share state, so the screen rebuilt after the child page looks the same.
        ClaimSettlementPageStateCache.save(
            pageKey,
            ClaimSettlementPageSnapshot(
                currentTab = currentTab,
                claimSettlement = claimSettlement,
                imgList = imgList,
                link = link,
                pdfUrl = pdfUrl,
                isSave = isSave,
                isModify = isModify,
                shareItems = shareItems,
                shareSelectorCallbackId = shareSelectorCallbackId,
                shareSelectorConfirmed = shareSelectorConfirmed,
                overviewAuth = overviewAuth,
                formInitialized = formInitialized
            )
        )
        // Navigation comes after the save so the snapshot is already in the cache when this page
        // is composed again on return.
        onNavigate(route, routeParams)
    }

    fun handleSaveTap() {
        // The type defaults to 查看 when the route gives none, so saving needs an explicit other
        // type from the opener.
        if (pageParams.type == "查看") {
            Uni.showToast("预览模式下不可保存")
            return
        }
        scope.launch {
            // The save runs on the IO dispatcher, and the result is handled back on the
            // composition scope.
            // The record is rebuilt from the current tab, so the edits are what is saved.
            claimSettlement = when (currentTab) {
                // Blank values are filtered out, so an empty PDF or link tab saves an empty list,
                // which saveClaimSettlement writes as an empty string. Tab 0 falls into the else
                // branch and saves the image list.
                2 -> ClaimSettlementData("link", listOf(pdfUrl).filter { it.isNotBlank() })
                3 -> ClaimSettlementData("link", listOf(link).filter { it.isNotBlank() })
                else -> ClaimSettlementData("img", imgList)
            }
            val success = withContext(Dispatchers.IO) {
                saveClaimSettlement(pageParams, claimSettlement)
            }
            if (success) {
                Uni.showSuccessToast("保存出险记录成功")
                onBack()
            } else {
                Uni.showFailToast("保存出险记录失败")
            }
        }
    }

    // Refused silently on a closed vehicle or without overview rights, the same gate the delete,
    // choose, PDF and paste actions use.
    fun retryImage(uploadId: String) {
        if (pageParams.closed || !overviewAuth) return
        ReliableImageUploadCoordinator.retry(imageUploadNamespace, uploadId)
    }

    // The server gives the record's share link (its token request); the share sheet opens on its
    // answer, with 选择项目 (the multi-selector) where the answer asks for it.
    fun share() {
        shareClaimSettlement(pageParams, scope, shareItemsState, shareSelectorConfirmedState, controller, ::navigateChild, shareSelectorCallbackIdState)
    }

    // Keyed on pageParams, so new route params load again; a restored snapshot already holds
    // everything and stops the load.
    LaunchedEffect(pageParams) {
        if (snapshot != null) return@LaunchedEffect
        // Closed vehicles and views as another member are read-only without asking; an
        // overviewAuth value in the route comes next; otherwise the server check decides, and a
        // check that throws leaves editing allowed.
        overviewAuth = if (pageParams.closed || pageParams.hasTarget) {
            false
        } else if (pageParams.hasOverviewAuthOverride) {
            pageParams.overviewAuthOverride
        } else {
            try {
                withContext(Dispatchers.IO) {
                    checkOverviewAuth(pageParams)
                }
            } catch (_: Throwable) {
                true
            }
        }
        // Runs after overviewAuth is set, so the record load waits for the permission check to
        // finish.
        initFromClaimSettlementData(resolveClaimSettlementForPage(pageParams))
        shareItems = defaultShareItems()
        // Set last, so the upload merge and the unsaved-changes tracking start only after imgList
        // holds the loaded record.
        formInitialized = true
    }

    // Keyed on the snapshot's callback id, so it runs when a restored page enters composition; a
    // fresh page has no id and returns at once.
    LaunchedEffect(snapshot?.shareSelectorCallbackId) {
        val callbackId = snapshot?.shareSelectorCallbackId.orEmpty()
        if (callbackId.isBlank()) return@LaunchedEffect
        // Reads the answer the selector left under this id, then unregisters the listener and
        // clears the stored id so a later snapshot carries none.
        val result = EventUtil.consumeSticky(callbackId)
        EventUtil.off(callbackId)
        shareSelectorCallbackId = ""
        if (result != null) {
            // An empty answer falls back to the default single item; setting confirmed then
            // triggers the share effect, which requests a new link with these items.
            shareItems = asStringList(result).ifEmpty { defaultShareItems() }
            shareSelectorConfirmed = true
        }
    }

    LaunchedEffect(shareSelectorConfirmed) {
        if (shareSelectorConfirmed) {
            share()
        }
    }

    DisposableEffect(Unit) {
        onDispose {
            // Releases the WebView when the screen leaves composition; ClaimSettlementWebView
            // creates it, but the screen holds and destroys it.
            previewWebView?.destroy()
            previewWebView = null
        }
    }

    // Only the record and the image list are in the compared list, and the record changes only on
    // load or save, so link and PDF edits are not among the compared values.
    val unsaved = rememberHasUnsavedChanges(
        listOf(claimSettlement, imgList),
        formInitialized,
        pageParams
    )
    PromptBlockEffect(
        rememberPromptBlockOwner("car-claim-settlement"),
        unsaved,
        "出险记录编辑中"
    )

    // White behind the preview, light gray behind the editor, whose white column sits on top of
    // it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(if (showPreviewMode()) colorFFF else colorF0)
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            NavBar(
                title = "出险记录",
                showBottomBorder = false,
                navBackgroundColor = colorFFF,
                titleColor = color000,
                backIconColor = color000,
                onBackClick = ::finishPage,
                rightButton = {
                    if (showPreviewMode()) {
                        // Preview shows 分享 and 修改; 修改 sets isModify, which switches to the editor
                        // with cancel and save.
                        ClaimSettlementRightButtons("分享", true, color333, ::share) { isModify = true }
                    }
                },
                confirmUnsavedChanges = unsaved,
                onSaveUnsavedChanges = ::handleSaveTap
            )
            if (showPreviewMode()) {
                ClaimSettlementPreviewContent(
                    claimSettlement.name,
                    linkPath(),
                    imgList,
                    isDarkMode,
                    { webView -> previewWebView = webView },
                    { url ->
                        navigateChild(
                            "pages/common/image_preview/image_preview",
                            mapOf("urls" to imgList, "index" to imgList.indexOf(url))
                        )
                    },
                    Modifier.fillMaxWidth().weight(1f)
                )
            } else {
                // Uploads not marked success are shown as extra cells after the saved images,
                // where they can be retried.
                val failedUploads = uploads.filter { !it.success }
                // showLink is passed as true here, so the editor always has the fourth, link tab.
                ClaimSettlementEditorContent(
                    pageParams,
                    true,
                    currentTab,
                    imgList,
                    failedUploads,
                    pdfUrl,
                    link,
                    colorFFF,
                    color000,
                    color8B8,
                    colorDCD,
                    colorF0Line,
                    { tab -> currentTab = tab },
                    ::navigateChild,
                    ::finishPage,
                    { url ->
                        navigateChild(
                            "pages/common/image_preview/image_preview",
                            mapOf("urls" to imgList, "index" to imgList.indexOf(url))
                        )
                    },
                    { index ->
                        if (!pageParams.closed && overviewAuth) {
                            // Removes by position; the index is the cell's place in imgList, since
                            // saved images come first in the grid.
                            imgList = imgList.filterIndexed { i, _ -> i != index }
                        }
                    },
                    {
                        if (!pageParams.closed && overviewAuth) {
                            // Requests only the room left below 30, counting uploads in every
                            // state; for example 12 images and 3 uploads allow 15 more.
                            Uni.chooseImage(30 - imgList.size - uploads.size) { uris ->
                                ReliableImageUploadCoordinator.enqueue(imageUploadNamespace, uris)
                            }
                        }
                    },
                    ::retryImage,
                    {
                        if (!pageParams.closed && overviewAuth) {
                            // Takes one PDF; the uploaded URL replaces pdfUrl when
                            // uploadPdfAndGetUrl returns in the page scope, and a blank path does
                            // nothing.
                            Uni.chooseFile(1, "application/pdf") { files ->
                                val path = files.firstOrNull().orEmpty()
                                if (path.isNotBlank()) scope.launch { pdfUrl = uploadPdfAndGetUrl(path) }
                            }
                        }
                    },
                    {
                        if (!pageParams.closed && overviewAuth) {
                            pdfUrl = ""
                        }
                    },
                    {
                        if (!pageParams.closed && overviewAuth) {
                            // Passes the state objects so pasteLink can check rights and write the
                            // link after its confirm dialog closes.
                            pasteLink(pageParams, overviewAuthState, linkState)
                        }
                    },
                    Modifier.fillMaxWidth().weight(1f)
                )
            }
            if (showBottomBar()) {
                ClaimSettlementBottomBar(
                    showSingleSaveButton(),
                    colorFFF,
                    colorDCD,
                    { handleSaveTap() },
                    { isModify = false }
                )
            }
        }
        // Drawn last inside the Box so the drawer lies over the page content.
        ShareDrawer(controller = controller)
    }
}


/**
 * Accessors over state holders, used by the state-based helpers below, which take the states
 * themselves rather than plain values.
 */
private fun readTab(state: MutableIntState): Int = state.intValue

private fun readRecord(state: MutableState<ClaimSettlementData>): ClaimSettlementData = state.value

private fun readLinkText(state: MutableState<String>): String = state.value

private fun readPdfUrl(state: MutableState<String>): String = state.value

private fun readImageList(state: MutableState<List<String>>): List<String> = state.value

private fun readEditable(state: MutableState<Boolean>): Boolean = state.value

private fun setEditable(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPreviewAllowed(state: MutableState<Boolean>): Boolean = state.value

private fun setPreviewAllowed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readEditing(state: MutableState<Boolean>): Boolean = state.value

private fun setEditing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readWebView(state: MutableState<WebView?>): WebView? = state.value

internal fun readFileList(state: MutableState<List<String>>): List<String> = state.value

private fun readSaving(state: MutableState<Boolean>): Boolean = state.value

private fun setSaving(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readOwner(state: MutableState<Boolean>): Boolean = state.value

private fun setOwner(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShareCallbackId(state: MutableState<String>): String = state.value

/**
 * Clears this key's cached snapshot before calling the finishing callback, so the next open of the
 * same key starts from a fresh load.
 */
internal fun finishPage(pageKey: String, onFinish: () -> Unit) {
    ClaimSettlementPageStateCache.clear(pageKey)
    onFinish()
}

/**
 * Only the first value is checked, after trimming; ["", "u"] counts as no data.
 */
private fun hasRecordData(recordState: MutableState<ClaimSettlementData>): Boolean {
    val value = readRecord(recordState).value.firstOrNull().orEmpty().trim()
    return value.isNotBlank()
}

/**
 * Preview needs all three at once: content in the record, no edit in progress, and preview
 * allowed.
 */
private fun showPreviewMode(
    recordState: MutableState<ClaimSettlementData>,
    editingState: MutableState<Boolean>,
    previewAllowedState: MutableState<Boolean>
): Boolean {
    return hasRecordData(recordState) && !readEditing(editingState) && readPreviewAllowed(previewAllowedState)
}

/**
 * Tab 0 hides the bar just as preview mode does; any other tab shows it while editing.
 */
private fun showBottomBar(
    recordState: MutableState<ClaimSettlementData>,
    editingState: MutableState<Boolean>,
    previewAllowedState: MutableState<Boolean>,
    tabState: MutableIntState
): Boolean {
    return !showPreviewMode(recordState, editingState, previewAllowedState) && readTab(tabState) > 0
}

private fun showSingleSaveButton(
    editingState: MutableState<Boolean>,
    tabState: MutableIntState,
    imageListState: MutableState<List<String>>,
    pdfUrlState: MutableState<String>,
    linkTextState: MutableState<String>
): Boolean {
    // Outside editing there is one save button. While editing, one button shows only when the open
    // tab has nothing yet; e.g. tab 2 with a PDF set gives false, so cancel and save both show.
    if (!readEditing(editingState)) return true
    return when (readTab(tabState)) {
        1 -> readImageList(imageListState).isEmpty()
        2 -> readPdfUrl(pdfUrlState).isBlank()
        3 -> readLinkText(linkTextState).isBlank()
        else -> true
    }
}

private fun linkPath(
    linkTextState: MutableState<String>,
    pdfUrlState: MutableState<String>
): String {
    val raw = readLinkText(linkTextState).ifBlank { readPdfUrl(pdfUrlState) }
    // Nothing to show gives an empty path, and the preview then shows its empty note instead of a
    // WebView.
    if (raw.isBlank()) return ""
    // PDF links are opened through the web PDF viewer page
    return if (raw.contains(".pdf", ignoreCase = true)) {
        "https://www.pdfviewer.example/pdf/pdf.html?url=" + URLEncoder.encode(raw, "UTF-8")
    } else raw
}

private fun initFromClaimSettlementData(
    linkTextState: MutableState<String>,
    pdfUrlState: MutableState<String>,
    imageListState: MutableState<List<String>>,
    editingState: MutableState<Boolean>,
    recordState: MutableState<ClaimSettlementData>,
    previewAllowedState: MutableState<Boolean>,
    tabState: MutableIntState,
    data: ClaimSettlementData
) {
    // The three content fields and the editing flag are cleared first, so nothing from an earlier
    // record survives the switch.
    linkTextState.value = ""
    pdfUrlState.value = ""
    imageListState.value = emptyList()
    setEditing(editingState, false)
    recordState.value = data
    // Emptiness is judged on the untrimmed first value, while the link or PDF URL stored below is
    // trimmed.
    if (data.value.firstOrNull().orEmpty().isNotBlank()) {
        setPreviewAllowed(previewAllowedState, true)
        if (data.name == "link") {
            val normalized = data.value.firstOrNull().orEmpty().trim()
            if (normalized.contains(".pdf", ignoreCase = true)) {
                pdfUrlState.value = normalized
                tabState.intValue = 2
            } else {
                linkTextState.value = normalized
                tabState.intValue = 3
            }
        } else {
            // Any name other than link loads every value as an image on tab 1.
            imageListState.value = data.value
            tabState.intValue = 1
        }
    } else {
        setPreviewAllowed(previewAllowedState, false)
        tabState.intValue = 1
        // An empty record is swapped for an empty img record, so a later save defaults to images.
        recordState.value = ClaimSettlementData(name = "img")
    }
}

private fun checkOverviewAuth(
    params: ClaimSettlementPageParams,
    ownerState: MutableState<Boolean>
): Boolean {
    // A true owner state skips every prompt. Otherwise one modal explains the refusal, picked in
    // order: closed vehicle, viewing as another member, then overview book; the result is then
    // false.
    if (readOwner(ownerState)) return true
    when {
        params.closed -> {
            Uni.showModal(
                content = "该车辆已封账！仅限查看无法修改；如需修改请联系账本管理员解封之后再操作。",
                showCancel = false,
                confirmText = "确定"
            )
        }
        params.hasTarget -> {
            // A blank target name falls back to a generic label inside the message.
            val targetName = params.targetName.ifBlank { "目标成员" }
            Uni.showModal(
                content = "您正在以${targetName}的身份查看车辆无法操作！",
                showCancel = false,
                confirmText = "确定"
            )
        }
        else -> {
            Uni.showModal(
                content = "总览账本仅可查看信息！如需修改/删除/新增信息请切换到对应的账本里操作。",
                showCancel = false,
                confirmText = "确定"
            )
        }
    }
    return false
}

internal fun checkModifyPermission(
    params: ClaimSettlementPageParams,
    ownerState: MutableState<Boolean>
): Boolean {
    // Three gates in order, each with its own modal: overview rights, the general right to modify
    // vehicle info, then the right to modify this record; the first to fail ends the check with
    // false.
    if (!checkOverviewAuth(params, ownerState)) return false
    if (!params.canModifyInfo) {
        Uni.showModal(
            content = "您暂无权限修改车辆信息，请联系账本创建人开通权限",
            showCancel = false,
            confirmText = "确定"
        )
        return false
    }
    if (!params.modifyClaimSettlement) {
        Uni.showModal(
            content = "您暂无修改权限",
            showCancel = false,
            confirmText = "确定"
        )
        return false
    }
    return true
}

private fun syncRecordValueByCurrentTab(
    recordState: MutableState<ClaimSettlementData>,
    tabState: MutableIntState,
    linkTextState: MutableState<String>,
    pdfUrlState: MutableState<String>,
    imageListState: MutableState<List<String>>
): ClaimSettlementData {
    // The record's name, not the tab, picks the kind: a record not named link returns the image
    // list whatever tab is open.
    return if (readRecord(recordState).name == "link") {
        val value = when {
            readTab(tabState) == 3 && readLinkText(linkTextState).isNotBlank() -> listOf(readLinkText(linkTextState))
            readTab(tabState) == 2 && readPdfUrl(pdfUrlState).isNotBlank() -> listOf(readPdfUrl(pdfUrlState))
            readLinkText(linkTextState).isNotBlank() -> listOf(readLinkText(linkTextState))
            readPdfUrl(pdfUrlState).isNotBlank() -> listOf(readPdfUrl(pdfUrlState))
            else -> emptyList()
        }
        ClaimSettlementData(name = "link", value = value)
    } else {
        ClaimSettlementData(name = "img", value = readImageList(imageListState))
    }
}

internal fun unregisterShareSelectorCallback(
    shareCallbackIdState: MutableState<String>
) {
    // A blank id means no listener is registered, so there is nothing to remove.
    val id = readShareCallbackId(shareCallbackIdState)
    if (id.isBlank()) return
    EventUtil.off(id)
    shareCallbackIdState.value = ""
}

private fun copyShareLink(link: String) {
    // The link is trimmed before copying; clipboard errors are logged and shown as a failure toast
    // rather than thrown.
    val text = link.trim()
    if (text.isBlank()) {
        Uni.showToast("分享链接为空")
        return
    }
    runCatching {
        Uni.setClipboardData(text)
        Uni.showToast("已复制到剪贴板")
    }.onFailure {
        logger.error("[ClaimSettlement] copy link failed", it.message ?: "")
        Uni.showFailToast("复制失败，请稍后再试")
    }
}

@Composable
private fun ClaimSettlementRightButtons(
  primaryLabel: String,
  showSecondaryAction: Boolean,
  themeColor: Color,
  onPrimaryClick: () -> Unit,
  onSecondaryClick: () -> Unit,
) {
  Row(
    modifier = Modifier.padding(end = 10.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      text = primaryLabel,
      color = themeColor,
      fontSize = getDisplayService().getFontSize(16f).sp,
      fontWeight = FontWeight.Bold,
      modifier = Modifier.clickable(onClick = onPrimaryClick),
    )
    // The second label 修改 sits 14dp after the first and has its own click target.
    if (showSecondaryAction) {
      Text(
        text = "修改",
        color = themeColor,
        fontSize = getDisplayService().getFontSize(16f).sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier
          .padding(start = 14.dp)
          .clickable(onClick = onSecondaryClick),
      )
    }
  }
}

/**
 * Tab ids shared by the tab bar and the content switch; any other id, including 3 for the link
 * tab, shows the link editor.
 */
private const val ClaimSettlementLaborTab = 0
private const val ClaimSettlementImageTab = 1
private const val ClaimSettlementPdfTab = 2

// 编辑区：车系头部、tab 栏，以及按当前 tab 切换的内容区。
@Composable
private fun ClaimSettlementEditorContent(
    pageParams: ClaimSettlementPageParams,
    showLink: Boolean,
    currentTab: Int,
    imgList: List<String>,
    pendingImages: List<CoordinatedImageUpload>,
    pdfUrl: String,
    link: String,
    cardBackground: Color,
    primaryText: Color,
    secondaryText: Color,
    borderColor: Color,
    fieldBackground: Color,
    onBarTap: (Int) -> Unit,
    onNavigate: (String, Map<String, Any>) -> Unit,
    onBack: () -> Unit,
    onPreviewImageTap: (String) -> Unit,
    onDeleteImageTap: (Int) -> Unit,
    onChooseImageTap: () -> Unit,
    onRetryImageTap: (String) -> Unit,
    onUploadPdfTap: () -> Unit,
    onDeletePdfTap: () -> Unit,
    onPasteLinkTap: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.background(cardBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The car header appears only when the route, bill map or bill service supplied a car
        // system name.
        if (pageParams.carSystem.isNotBlank()) {
            CarSystemHeader(
                text = pageParams.carSystem,
                closed = pageParams.closed,
                billType = pageParams.billType,
                firstLicenceDate = pageParams.firstLicenceDate,
                departureDate = pageParams.departureDate,
                carType = pageParams.carType,
                truckType = pageParams.truckType,
                seatCount = pageParams.seatCount,
                price = pageParams.headerPrice
            )
        }
        ClaimSettlementTabs(
            currentTab = currentTab,
            showLink = showLink,
            borderColor = borderColor,
            cardBackground = cardBackground,
            primaryText = primaryText,
            onBarTap = onBarTap
        )
        when (currentTab) {
            // 工时 tab 以嵌入模式复用 CarMaintain 页面。
            ClaimSettlementLaborTab -> Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) { CarMaintainCarMaintainCarMaintainPage(mapOf("embedded" to true, "bookId" to pageParams.bookId), onBack, onNavigate) }
            ClaimSettlementImageTab -> ClaimSettlementImageEditor(imgList = imgList, pendingImages = pendingImages, onPreviewImageTap = onPreviewImageTap, onDeleteImageTap = onDeleteImageTap, onChooseImageTap = onChooseImageTap, onRetryImageTap = onRetryImageTap, modifier = Modifier.weight(1f))
            ClaimSettlementPdfTab -> ClaimSettlementPdfEditor(pdfUrl = pdfUrl, primaryText = primaryText, fieldBackground = fieldBackground, borderColor = borderColor, onUploadTap = onUploadPdfTap, onDeletePdfTap = onDeletePdfTap, modifier = Modifier.weight(1f))
            else -> ClaimSettlementLinkEditor(link = link, primaryText = primaryText, secondaryText = secondaryText, fieldBackground = fieldBackground, onPasteLinkTap = onPasteLinkTap, modifier = Modifier.weight(1f))
        }
    }
}


@Composable
private fun ClaimSettlementTabs(
    currentTab: Int,
    showLink: Boolean,
    borderColor: Color,
    cardBackground: Color,
    primaryText: Color,
    onBarTap: (tab: Int) -> Unit,
) {
    // Each label's number is its tab id and is what onBarTap receives; the link tab is added only
    // when showLink is true.
    val labels = buildList {
        add(0 to "出险查询")
        add(1 to "出险图片")
        add(2 to "PDF文件")
        if (showLink) add(3 to "出险链接")
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(cardBackground)
    ) {
        Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
            // Each tab is a fixed 88dp box; the selected one is drawn red with a 68dp rounded
            // underline at its bottom.
            labels.forEach { (index, label) ->
                Box(
                    modifier = Modifier
                        .width(88.dp)
                        .height(50.dp)
                        .clickable { onBarTap(index) },
                    contentAlignment = Alignment.BottomCenter
                ) {
                    Text(
                        label,
                        color = if (currentTab == index) ClaimRed else primaryText,
                        fontSize = getDisplayService().getFontSize(17f).sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        modifier = Modifier.align(Alignment.Center)
                    )
                    if (currentTab == index) {
                        Box(
                            modifier = Modifier
                                .width(68.dp)
                                .height(3.dp)
                                .clip(RoundedCornerShape(4.dp))
                                .background(ClaimRed)
                        )
                    }
                }
            }
        }
        // Hairline divider laid over the bottom edge of the bar.
        HorizontalDivider(Modifier.align(Alignment.BottomCenter), 0.5.dp, borderColor)
    }
}

// Image editor that lays out existing, pending and upload cells in rows of five.
@Composable
private fun ClaimSettlementImageEditor(
    imgList: List<String>,
    pendingImages: List<CoordinatedImageUpload>,
    onPreviewImageTap: (String) -> Unit,
    onDeleteImageTap: (Int) -> Unit,
    onChooseImageTap: () -> Unit,
    onRetryImageTap: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Cells come in order: saved images, then uploads not yet merged, then one add cell while
        // the total is under 30.
        val imageCells = buildList {
            imgList.forEachIndexed { index, imageUrl ->
                add(ClaimImageCell.Existing(index, imageUrl))
            }
            addAll(pendingImages.map { ClaimImageCell.Pending(it) })
            if (imgList.size + pendingImages.size < 30) {
                add(ClaimImageCell.Upload)
            }
        }

        // Example: 7 images and 2 uploads make 9 cells plus the add cell, which chunk into two
        // rows of five.
        val imageCellRows = imageCells.chunked(5)
        imageCellRows.forEachIndexed { rowIndex, rowCells ->
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
                modifier = Modifier
                    .fillMaxWidth(0.88f)
                    .padding(top = if (rowIndex == 0) 17.dp else 5.dp)
            ) {
                rowCells.forEachIndexed { cellIndex, cell ->
                    Box(
                        contentAlignment = Alignment.TopEnd,
                        modifier = Modifier
                            .padding(start = if (cellIndex == 0) 0.dp else 5.dp)
                            .size(62.dp)
                    ) {
                        when (cell) {
                            is ClaimImageCell.Existing -> {
                                // The thumbnail style query is added only for display; preview and
                                // delete receive the plain URL and the list index.
                                AsyncImage(
                                    model = cell.url + "?x-oss-process=style/suoluetu",
                                    contentDescription = null,
                                    contentScale = ContentScale.Crop,
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .clip(RoundedCornerShape(4.dp))
                                        .clickable { onPreviewImageTap(cell.url) }
                                )
                                // The delete icon sits in the cell's top-end corner because the
                                // Box aligns its children TopEnd.
                                Image(
                                    painter = painterResource(id = R.drawable.delete_red),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .size(17.5.dp)
                                        .clickable { onDeleteImageTap(cell.index) }
                                )
                            }

                            is ClaimImageCell.Pending -> {
                                // Upload cells draw their own state and send a retry tap with the
                                // upload id to onRetryImageTap.
                                CoordinatedImageUploadCell(
                                    upload = cell.upload,
                                    modifier = Modifier.fillMaxSize(),
                                    onRetry = onRetryImageTap
                                )
                            }

                            ClaimImageCell.Upload -> {
                                Image(
                                    painter = painterResource(id = R.drawable.upload_img),
                                    contentDescription = null,
                                    contentScale = ContentScale.Fit,
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .clickable { onChooseImageTap() }
                                )
                            }
                        }
                    }
                }
            }
        }
        Spacer(modifier = Modifier.height(20.dp))
    }
}


// Upload area for the claim PDF: shows the uploaded state or an add prompt,
// plus a delete button in the top-end corner once a PDF is set.
@Composable
private fun ClaimSettlementPdfEditor(
    pdfUrl: String,
    primaryText: Color,
    fieldBackground: Color,
    borderColor: Color,
    onUploadTap: () -> Unit,
    onDeletePdfTap: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier.padding(top = 38.dp)
        ) {
            // The whole card is clickable, so with a PDF already set a tap uploads a replacement.
            Column(
                modifier = Modifier
                    .fillMaxWidth(0.47f)
                    .height(175.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .border(0.5.dp, borderColor, RoundedCornerShape(5.dp))
                    .background(fieldBackground)
                    .clickable { onUploadTap() },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                if (!pdfUrl.isBlank()) {
                    Image(
                        painter = painterResource(R.drawable.pdf_icon),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(bottom = 10.dp)
                            .size(55.dp),
                        contentScale = ContentScale.Fit
                    )
                    Text(
                        text = "已上传",
                        color = ClaimGreen,
                        fontSize = displayService.getFontSize(15f).sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "点击重新上传",
                        modifier = Modifier.padding(top = 8.dp),
                        color = primaryText,
                        fontSize = displayService.getFontSize(14f).sp,
                        fontWeight = FontWeight.Bold
                    )
                } else {
                    Image(
                        painter = painterResource(R.drawable.add),
                        contentDescription = null,
                        modifier = Modifier.size(30.dp)
                    )
                    Text(
                        text = "上传出险记录",
                        modifier = Modifier.padding(top = 15.dp),
                        color = primaryText,
                        fontSize = displayService.getFontSize(14f).sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            // Drawn after the card inside the same Box, so the delete icon lies on top and takes
            // taps in that corner.
            if (!pdfUrl.isBlank()) {
                Image(
                    painter = painterResource(R.drawable.delete_red),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(33.dp)
                        .padding(5.dp)
                        .clickable { onDeletePdfTap() }
                )
            }
        }
    }
}


@Composable
private fun ClaimSettlementLinkEditor(
    link: String,
    primaryText: Color,
    secondaryText: Color,
    fieldBackground: Color,
    onPasteLinkTap: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(0.88f)
                .padding(top = 25.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(fieldBackground)
                .clickable { onPasteLinkTap() }
                .heightIn(min = 180.dp)
                .padding(horizontal = 20.dp, vertical = 20.dp),
            contentAlignment = Alignment.Center
        ) {
            // A blank link shows grey instructions in a larger font; once set, the link itself is
            // shown. The whole box is the paste target.
            Text(
                text = if (link.isBlank())
                    "把此车在其他软件里查到的出险理赔记录，" +
                        "复制链接后粘贴到此处即可随时查看" +
                        "（但是有部分软件的出险理赔链接有时效性，" +
                        "一定时间之后会过期且打不开，" +
                        "此时请到对方软件重新复制链接或索要永久性链接）"
                else
                    link,
                modifier = Modifier.fillMaxWidth(),
                color = if (link.isBlank()) Color(0xFFA9A9A9) else primaryText,
                fontSize = getDisplayService().getFontSize(if (link.isBlank()) 18f else 17f).sp,
                lineHeight = if (link.isBlank()) 27.sp else 25.sp
            )
        }
        Text(
            modifier = Modifier
                .fillMaxWidth(0.88f)
                .padding(top = 20.dp),
            text = "温馨提示：由于微信、抖音、快手等平台和部分浏览器可能限制打开或不兼容链接形式打开，可能会造成您的链接仅能在车商记APP上查看；如果您需要客户全网无忧查看，强烈建议您上传图片或PDF文件。",
            color = ClaimRed,
            fontSize = getDisplayService().getFontSize(13f).sp,
            lineHeight = 17.sp
        )
        Spacer(Modifier.height(20.dp))
    }
}

@Composable
private fun ClaimSettlementBottomBar(
    showSingleSaveButton: Boolean,
    cardBackground: Color,
    borderColor: Color,
    onSaveTap: () -> Unit,
    onCancelTap: () -> Unit
) {
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .background(cardBackground)
            .heightIn(min = 74.dp)
            .navigationBarsPadding()
    ) {
        // Each button takes 38% of the bar width; at 360dp that is 136.8dp, so two buttons and the
        // 36dp gap use about 310dp.
        val buttonWidth = maxWidth * 0.38f
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 74.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (showSingleSaveButton) {
                ClaimButton("保存", ClaimRed, Modifier.width(buttonWidth).height(42.dp), onSaveTap)
            } else {
                ClaimButton("取消", colorResource(R.color.color_A9A9A9), Modifier.width(buttonWidth).height(42.dp), onCancelTap)
                Spacer(Modifier.width(36.dp))
                ClaimButton("保存", ClaimRed, Modifier.width(buttonWidth).height(42.dp), onSaveTap)
            }
        }
    }
}


@Composable
private fun ClaimButton(text: String, background: Color, modifier: Modifier, onClick: () -> Unit) {
    // The 21dp corner radius is half of the 42dp height the bar gives, so the buttons are
    // pill-shaped.
    Box(modifier.clip(RoundedCornerShape(21.dp)).background(background).clickable { onClick() }, contentAlignment = Alignment.Center) {
        Text(text, color = ClaimWhite, fontSize = displayService.getFontSize(16f).sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun ClaimSettlementPreviewContent(
    claimSettlementName: String,
    linkPath: String,
    imgList: List<String>,
    isDarkMode: Boolean,
    onWebViewReady: (WebView) -> Unit,
    onPreviewImageTap: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // A link record shows the web page, or a note when the path is empty, and returns; any other
    // record shows its images stacked at full width.
    if (claimSettlementName == "link") {
        if (linkPath.isNotBlank()) {
            ClaimSettlementWebView(
                url = linkPath,
                isDarkMode = isDarkMode,
                onWebViewReady = onWebViewReady,
                modifier = modifier
            )
        } else {
            Box(modifier = modifier, contentAlignment = Alignment.Center) {
                Text(
                    text = "暂无出险记录",
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = displayService.getFontSize(14f).sp
                )
            }
        }
        return
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Each image is loaded through the request from rememberLongImageRequest, scaled to the
        // full width; a tap opens the image preview for that URL.
        imgList.forEach { imgUrl ->
            val request = rememberLongImageRequest(imgUrl, true)
            AsyncImage(
                model = request,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onPreviewImageTap(imgUrl) },
                contentScale = ContentScale.FillWidth
            )
        }
    }
}

@Composable
private fun ClaimSettlementWebView(
    url: String,
    isDarkMode: Boolean,
    onWebViewReady: (WebView) -> Unit,
    modifier: Modifier = Modifier
) {
    // A one-slot array holds the last loaded URL; writing it does not recompose, and it lets
    // update reload only when the URL really changed.
    val loadedUrl = remember { arrayOf(url) }
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT
                )
                setClaimSettlementBackground(isDarkMode)
                // JavaScript and DOM storage are on for the linked pages; wide viewport with
                // overview mode fits the page to the view width; mixed content is always allowed.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.cacheMode = WebSettings.LOAD_DEFAULT
                settings.useWideViewPort = true
                settings.loadWithOverviewMode = true
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                configureClaimSettlementForceDark(isDarkMode)
                // With a plain WebViewClient, followed links load inside this WebView instead of
                // being handed to another app.
                webViewClient = object : WebViewClient() {}
                loadUrl(url)
                // Reported both on creation and on every update, so the screen's holder always
                // points at the live view.
                onWebViewReady(this)
            }
        },
        modifier = modifier,
        update = { view ->
            view.setClaimSettlementBackground(isDarkMode)
            view.configureClaimSettlementForceDark(isDarkMode)
            // Only reload when the requested link changed
            if (loadedUrl[0] != url) {
                loadedUrl[0] = url
                view.loadUrl(url)
            }
            onWebViewReady(view)
        }
    )
}

/**
 * The default and fallback share selection: the claim record alone.
 */
internal fun defaultShareItems(): List<String> = listOf("出险记录")

private fun shareWechat(scope: CoroutineScope, info: ClaimSettlementShareInfo, scene: Int) {
    // A blank link stops before any coroutine starts; the behavior report runs on IO only after
    // the share call returns true.
    val href = info.href.trim()
    if (href.isBlank()) {
        Uni.showToast("分享链接为空")
        return
    }
    scope.launch {
        try {
            val config = MessageConfig(
                title = info.title,
                description = info.summary,
                thumb = info.imageUrl,
                shareType = scene
            )
            val shared = weChatService.shareWeb(
                url = href,
                config = config
            )
            if (!shared) {
                Uni.showFailToast("分享失败，请稍后再试")
                return@launch
            }
            withContext(Dispatchers.IO) {
                reportWechatShareBehavior()
            }
        } catch (error: Exception) {
            // Cancellation is rethrown so a leaving page stops the coroutine instead of showing a
            // failure toast.
            if (error is CancellationException) throw error
            logger.error("[ClaimSettlement] share wechat failed", error.message.orEmpty())
            Uni.showFailToast("分享失败，请稍后再试")
        }
    }
}

private fun doSystemShare(scope: CoroutineScope, info: ClaimSettlementShareInfo) {
    // The system share runs at once on the calling thread; only the behavior report moves to IO,
    // and its failure is ignored.
    val link = info.href.trim()
    if (link.isBlank()) {
        Uni.showToast("分享链接为空")
        return
    }
    // 调用分享服务（系统分享）
    getShareService().share(
        SharePlatform.SYSTEM,
        ShareContent(
            type = ShareType.LINK,
            title = info.title,
            summary = info.summary,
            href = link,
            imageUrl = info.imageUrl
        )
    )
    scope.launch {
        runCatching {
            withContext(Dispatchers.IO) {
                reportSystemShareBehavior()
            }
        }
    }
}

private fun openShareDrawer(
    controller: ShareDrawerController,
    shareItems: MutableState<List<String>>,
    params: ClaimSettlementPageParams,
    onNavigate: (String, Map<String, Any>) -> Unit,
    callbackIdState: MutableState<String>,
    confirmed: MutableState<Boolean>,
    scope: CoroutineScope,
    info: ClaimSettlementShareInfo,
    showItems: Boolean
) {
    if (info.href.isBlank()) {
        Uni.showToast("分享链接为空")
        return
    }

    // The item-picker row appears only when the share info asks for it; its description lists the
    // current items joined with 、, or the default when empty.
    val topSlot = if (showItems) {
        val selected = shareItems.value.ifEmpty { defaultShareItems() }.joinToString("、")
        // Choosing items closes the drawer and opens the selector page; its answer sets confirmed,
        // which makes the screen request a new link with the new items.
        ShareDrawerTopSlot(
            title = "选择项目",
            description = selected,
            onClick = {
                controller.close()
                openShareSelectorLater(
                    currentItems = shareItems.value,
                    isXny = params.isXny,
                    onNavigate = onNavigate,
                    onSelected = { newList ->
                        shareItems.value = newList.ifEmpty { defaultShareItems() }
                        confirmed.value = true
                    },
                    setCallbackId = { callbackId ->
                        callbackIdState.value = callbackId
                    },
                    unregister = { unregisterShareSelectorCallback(callbackIdState) }
                )
            },
            contentHeightDp = 280f
        )
    } else {
        null
    }

    // Four targets: the first two go through shareWechat with scenes 0 and 1, the third through
    // the system share sheet, the last copies the link.
    controller.open(
        ShareDrawerOptions(
            topSlot = topSlot,
            items = listOf(
                ShareDrawerItem(
                    id = "wechat_friend",
                    label = "微信好友",
                    iconRes = R.drawable.wx,
                    onClick = { shareWechat(scope, info, 0) }
                ),
                ShareDrawerItem(
                    id = "wechat_moments",
                    label = "朋友圈",
                    iconRes = R.drawable.pyq,
                    onClick = { shareWechat(scope, info, 1) }
                ),
                ShareDrawerItem(
                    id = "wechat_work",
                    label = "企业微信",
                    iconRes = R.drawable.wxwork,
                    onClick = { doSystemShare(scope, info) }
                ),
                ShareDrawerItem(
                    id = "copy",
                    label = "复制链接",
                    iconRes = R.drawable.copy,
                    onClick = { copyShareLink(info.href) }
                )
            )
        )
    )
}

private fun shareClaimSettlement(
    params: ClaimSettlementPageParams,
    scope: CoroutineScope,
    shareItems: MutableState<List<String>>,
    confirmed: MutableState<Boolean>,
    controller: ShareDrawerController,
    onNavigate: (String, Map<String, Any>) -> Unit,
    callbackIdState: MutableState<String>
) {
    // Without a bill id no link can be requested; the function returns without touching the
    // confirmed flag.
    if (params.billId <= 0L) return
    scope.launch {
        try {
            Uni.showLoading("请稍候...")
            // The current item state goes with the token request, which runs on the IO dispatcher.
            val response = withContext(Dispatchers.IO) { fetchShareToken(params, shareItems) }
            Uni.hideLoading()

            // The code is read from code, or status when code is missing; anything but 200 shows
            // the server's msg, or a generic failure text when msg is absent.
            if (response.responseCode() != 200) {
                confirmed.value = false
                Uni.showFailToast(response["msg"].asString("分享失败"))
                return@launch
            }

            val info = response["data"].toClaimSettlementShareInfo()
            // Reset before opening the drawer, so a later selection turns the flag true again and
            // triggers a new share.
            confirmed.value = false
            openShareDrawer(
                controller = controller,
                shareItems = shareItems,
                params = params,
                onNavigate = onNavigate,
                callbackIdState = callbackIdState,
                confirmed = confirmed,
                scope = scope,
                info = info,
                showItems = info.showItems
            )
        } catch (e: Exception) {
            // Any exception hides the loading dialog, resets the flag and shows a network failure
            // toast.
            Uni.hideLoading()
            confirmed.value = false
            logger.error("[ClaimSettlement] share failed", e.message ?: "")
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

private fun openShareSelectorLater(
    currentItems: List<String>,
    isXny: Boolean,
    onNavigate: (String, Map<String, Any>) -> Unit,
    onSelected: (List<String>) -> Unit,
    setCallbackId: (String) -> Unit,
    unregister: () -> Unit
) {
    // Any earlier listener is removed first, so only one selector answer is awaited at a time.
    unregister()
    // The time in milliseconds plus a random number from 0 to 9999 keeps ids distinct across
    // repeated opens of the selector.
    val callbackId = "claim-settlement-share-items-${System.currentTimeMillis()}-${(0..9999).random()}"
    EventUtil.on(callbackId) { selected ->
        onSelected(selected.asStringList())
    }
    // The id is stored before navigating, so the snapshot taken by navigateChild carries it to the
    // rebuilt screen.
    setCallbackId(callbackId)
    onNavigate(
        "pages/book/common/muti-selector/muti-selector",
        mapOf(
            "title" to "选择项目",
            "event" to callbackId,
            "hideNoLimit" to true,
            "item" to currentItems,
            "list" to shareSelectorList(isXny).map { it.toRouteMap() }
        )
    )
}

private fun shareSelectorList(isXny: Boolean): List<ClaimSettlementShareSelectorItem> {
  // 出险记录 is marked always; 电池报告 is offered only when isXny is true; 检测报告 always comes last.
  val list = mutableListOf(
    ClaimSettlementShareSelectorItem(label = "出险记录", always = true),
    ClaimSettlementShareSelectorItem(label = "维保记录"),
    ClaimSettlementShareSelectorItem(label = "里程记录"),
  )
  if (isXny) {
    list.add(ClaimSettlementShareSelectorItem(label = "电池报告"))
  }
  list.add(ClaimSettlementShareSelectorItem(label = "检测报告"))
  return list
}

private fun Any?.toClaimSettlementShareInfo(): ClaimSettlementShareInfo {
    val map = asMap(this).orEmpty()
    // Each field accepts two key names, the first present one winning; showItems is false unless
    // the answer sets it.
    return ClaimSettlementShareInfo(
        asString(map["href"], asString(map["url"])),
        asString(map["title"]),
        asString(map["summary"], asString(map["description"])),
        asString(map["imageUrl"], asString(map["img"])),
        map["showItems"].asBoolean()
    )
}

private fun pasteLink(
    params: ClaimSettlementPageParams,
    permissionLoading: MutableState<Boolean>,
    linkUrl: MutableState<String>,
) {
    // With overviewAuth true the owner check passes without prompts, leaving only the two modify
    // rights to check.
    if (!checkModifyPermission(params, permissionLoading)) return
    // A clipboard read that throws counts as empty.
    val clipboardText = runCatching { Uni.getClipboardData().trim() }.getOrDefault("")
    if (clipboardText.isBlank()) {
        Uni.showToast("暂无粘贴内容")
        return
    }
    Uni.showModal(
        content = "出险理赔记录链接\n$clipboardText",
        showCancel = true,
        cancelText = "删除",
        confirmText = "粘贴",
    ) { result ->
        if (result.confirm) {
            if (clipboardText.isHttpUrl()) {
                linkUrl.value = clipboardText
            } else {
                Uni.showToast(if (clipboardText.isBlank()) "暂无粘贴内容" else "您粘贴的不是出险理赔记录链接")
            }
        }
    }
}


// Uses the route data first, then the cached bill of a bill service, then the bill detail API.
private suspend fun resolveClaimSettlementForPage(
  pageParams: ClaimSettlementPageParams,
): ClaimSettlementData {
  val settlementModel = pageParams.claimSettlement
  logger.warn(
    "[ClaimSettlementChain] page init",
    "billId=${pageParams.billId}, raw=${pageParams.rawClaimSettlement.claimRawSummary()}, parsed=${settlementModel.claimSummary()}",
  )
  // Route data wins when it holds any non-blank value; with no bill id there is nothing else to
  // ask, so route data is returned even when empty.
  if (settlementModel.hasClaimData() || pageParams.billId <= 0L) {
    logger.warn("[ClaimSettlementChain] render branch", settlementModel.claimSummary())
    return settlementModel
  }

  val registeredBillService = getServiceRegistry().getBillService(pageParams.billId)
  // The singleton service is used only when its current bill is this same bill.
  val singletonService = BillService.getInstance().takeIf { it.getBill().billId == pageParams.billId }
  val billService = registeredBillService ?: singletonService
  val bill = billService?.getBill()
  val serviceRaw = bill?.claimSettlement
  val serviceResolved = resolveClaimSettlement(serviceRaw)
  logger.warn(
    "[ClaimSettlementChain] service fallback",
    "registered=${registeredBillService != null}, singleton=${singletonService != null}, raw=${serviceRaw.claimRawSummary()}, parsed=${serviceResolved.claimSummary()}",
  )
  if (serviceResolved.hasClaimData()) {
    logger.warn("[ClaimSettlementChain] render branch", serviceResolved.claimSummary())
    return serviceResolved
  }

  // The detail request falls back to the singleton service and, without a positive route book id,
  // to the current book id.
  val service = billService ?: BillService.getInstance()
  val bookId = pageParams.bookId.takeIf { it > 0L } ?: getBookService().getBookId()
  // A failed request gives null, which resolves to an empty record, so the page opens empty rather
  // than failing.
  val rawBillDetail = runCatching {
    withContext(Dispatchers.IO) {
      service.getRawBillDetail(
        billId = pageParams.billId,
        bookId = bookId,
      )
    }
  }.getOrNull()
  val apiRaw = findClaimSettlementRaw(rawBillDetail)
  val apiResolved = resolveClaimSettlement(apiRaw)
  logger.warn(
    "[ClaimSettlementChain] api fallback",
    "detail=${rawBillDetail != null}, raw=${apiRaw.claimRawSummary()}, parsed=${apiResolved.claimSummary()}",
  )
  logger.warn("[ClaimSettlementChain] render branch", apiResolved.claimSummary())
  return apiResolved
}

// Saves the record as {"name","value"} text ("" when empty) for a bill, and hands it back to the
// opening page under the callback id.
private suspend fun saveClaimSettlement(pageParams: ClaimSettlementPageParams, data: ClaimSettlementData): Boolean {
  // Example: an img record ["u1","u2"] gives {"name":"img","value":["u1","u2"]}; an empty value
  // list saves an empty string.
  val payload = if (data.value.isEmpty()) "" else JSONObject(linkedMapOf("name" to data.name, "value" to JSONArray(data.value))).toString()
  // Without a bill id nothing is sent to the server, and the save counts as done once the callback
  // has fired.
  if (pageParams.billId > 0L) {
    val raw = runCatching { fetchClaimSettlementResponse(pageParams, payload) }.getOrNull() ?: return false
    if (raw.responseCode() != 200) return false
  }
  // The same payload goes under both keys, and only after a successful send when a bill id is set.
  if (pageParams.callbackId.isNotBlank()) {
    EventUtil.fire(pageParams.callbackId, mapOf("claimSettlement" to payload, "value" to payload))
  }
  return true
}

private fun Map<String, Any?>.toClaimSettlementPageParams(): ClaimSettlementPageParams {
  val params = this
  // A nested data or params map becomes the payload only if it carries route fields, data checked
  // first; otherwise the top-level map is used.
  val payload = listOfNotNull(
    params["data"].asMap(),
    params["params"].asMap(),
  ).firstOrNull { it.hasClaimRouteFields() } ?: params
  val target = payload["target"].asMap()
  // The raw record is searched in the payload first, then in the top-level map when that is a
  // different object.
  val selectorRaw = findClaimSettlementRaw(payload)
    ?: params.takeIf { it !== payload }?.let { findClaimSettlementRaw(it) }
  val resolvedSettlement = resolveClaimSettlement(selectorRaw)
  val bill = payload["bill"].asMap().orEmpty()
  // The bill id is read from the payload, then the top-level params, then the nested bill map; 0
  // when none parse.
  val rawBillId = payload["billId"].asLong(
    defaultValue = params["billId"].asLong(defaultValue = bill["billId"].asLong()),
  )
  val billId = rawBillId.takeIf { it > 0L }
  // With a positive id the registered bill service, if any, supplies last-resort values for the
  // header fields.
  val billService = billId?.let { getServiceRegistry().getBillService(it) }
  val currentBill = billService?.getBill()
  // externalBiddingPrice, or hallPrice when that is blank, is the price used when no route key
  // gives one.
  val fallbackClaimCarPrice = (currentBill?.externalBiddingPrice ?: "").ifBlank { currentBill?.hallPrice ?: "" }
  logger.warn(
    "[ClaimSettlementChain] route parse",
    "keys=${payload.keys.sorted().joinToString(",")}, raw=${selectorRaw.claimRawSummary()}, parsed=${resolvedSettlement.claimSummary()}",
  )
  // Text fields fall back from the payload to the bill map to the service's bill. The price tries
  // each key in order, payload then bill map, taking the first non-blank. Missing canModifyInfo or
  // modify keys allow; present ones are read leniently, and modifyMaintenance is read before
  // modifyClaimSettlement. Any target that reads as a map marks a view as another member. The
  // overviewAuth override counts only when the key exists, even if false.
  return ClaimSettlementPageParams(
    type = payload["type"].asString(defaultValue = "查看"),
    billId = rawBillId,
    bookId = payload["bookId"].asLong(
      defaultValue = params["bookId"].asLong(defaultValue = bill["bookId"].asLong(defaultValue = getBookService().getBookId())),
    ),
    carSystem = payload["carSystem"].asString(
      defaultValue = bill["carSystem"].asString(
        defaultValue = currentBill?.carSystem ?: "",
      ),
    ),
    billType = payload["billType"].asString(
      defaultValue = bill["billType"].asString(
        defaultValue = currentBill?.billType ?: "",
      ),
    ),
    firstLicenceDate = payload["firstLicenceDate"].asString(
      defaultValue = bill["firstLicenceDate"].asString(
        defaultValue = bill["firstLicenseDate"].asString(defaultValue = currentBill?.firstLicenceDate ?: ""),
      ),
    ),
    departureDate = payload["departureDate"].asString(
      defaultValue = bill["departureDate"].asString(defaultValue = currentBill?.departureDate ?: ""),
    ),
    carType = payload["carType"].asString(
      defaultValue = bill["carType"].asString(defaultValue = currentBill?.carType ?: ""),
    ),
    truckType = payload["truckType"].asString(
      defaultValue = bill["truckType"].asString(defaultValue = currentBill?.truckType ?: ""),
    ),
    seatCount = payload["zuoweishu"].asString(
      defaultValue = payload["zuowei"].asString(
        defaultValue = bill["zuoweishu"].asString(
          defaultValue = bill["zuowei"].asString(defaultValue = currentBill?.zuoweishu ?: ""),
        ),
      ),
    ),
    headerPrice = listOf("carPrice", "zhidaojia", "price", "externalBiddingPrice", "hallPrice")
      .firstNotNullOfOrNull { key -> payload[key].asString(defaultValue = bill[key].asString()).takeIf(String::isNotBlank) }
      ?: fallbackClaimCarPrice,
    isXny = payload["isXny"].asBoolean(),
    claimSettlement = resolvedSettlement,
    rawClaimSettlement = selectorRaw,
    canModifyInfo = payload["canModifyInfo"]?.asBoolean() ?: true,
    modifyClaimSettlement = (payload["modifyMaintenance"] ?: payload["modifyClaimSettlement"])?.asBoolean() ?: true,
    callbackId = payload["callbackId"].asString(defaultValue = payload["event"].asString()),
    closed = payload["closed"].asBoolean(default = bill["closed"].asBoolean(default = currentBill?.closed ?: false)),
    targetName = target?.get("name").asString(),
    hasTarget = target != null,
    hasOverviewAuthOverride = payload.containsKey("overviewAuth"),
    overviewAuthOverride = payload["overviewAuth"].asBoolean(default = true),
  )
}

/**
 * Example: bookId 5, billId 12, no callback id and type 查看 give claim-settlement:5:12::查看.
 */
private fun ClaimSettlementPageParams.pageCacheKey(): String =
  "claim-settlement:$bookId:$billId:$callbackId:$type"


/**
 * A nested map counts as the route payload when it names a claim record, a bill id or a bill.
 */
private fun Map<String, Any?>.hasClaimRouteFields(): Boolean {
    return containsKey("claimSettlement") || containsKey("claim_settlement") || containsKey("billId") || containsKey("bill")
}

// Turns a raw claim value (map, JSON text, list or plain text) into a typed list of images or links.
private fun resolveClaimSettlement(raw: Any?, depth: Int = 0): ClaimSettlementData {
    var value = raw
    // A map, or text that parses as a JSON object, whose value-like keys hold resources is typed
    // by its name or type: link stays link, an unnamed single non-image URL becomes link, anything
    // else is img.
    asMap(value)?.let { map ->
        val nested = findClaimSettlementRaw(map, false)
        val mapRaw = map["value"] ?: map["values"] ?: map["urls"] ?: map["images"] ?: map["imgList"] ?: map["list"]
        val resources = asClaimResourceList(mapRaw, depth + 1)
        if (resources.isNotEmpty()) {
            val declared = asString(map["name"] ?: map["type"]).trim().lowercase()
            val declaredType = when {
                declared == "link" -> "link"
                declared.isBlank() && resources.size == 1 && resources.first().looksLikeClaimLink() -> "link"
                else -> "img"
            }
            return ClaimSettlementData(declaredType, resources)
        }
        // A map with no resources is searched for a nested record, up to depth 5, unless the
        // search found the input itself.
        if (nested != null && nested !== raw && depth < 5) {
            return resolveClaimSettlement(nested, depth + 1)
        }
    }
    // A bare list or JSON array is always read as images.
    if (value is JSONArray || value is List<*>) {
        return ClaimSettlementData("img", asClaimResourceList(value, depth + 1))
    }
    val text = asString(value).trim()
    if (text.isBlank()) return ClaimSettlementData()
    // JSON-looking text is parsed and resolved again, up to depth 3; text that fails to parse
    // falls through to the URL checks.
    if (depth < 3 && text.firstOrNull() in setOf('{', '[', '"')) {
        value = runCatching { JSONTokener(text).nextValue() }.getOrNull()
        if (value !== null && value != text) return resolveClaimSettlement(value, depth + 1)
    }
    if (text.isHttpUrl()) return ClaimSettlementData("link", listOf(text))
    val linksInText = CLAIM_URL_PATTERN.findAll(text)
        .map { it.value.trimEnd('\\', '"', '\'', '}', ']') }
        .map { it.replace("\\/", "/") }
        .distinct()
        .toList()
    return if (linksInText.isNotEmpty()) {
        ClaimSettlementData(
            if (linksInText.size == 1 && linksInText.first().looksLikeClaimLink()) "link" else "img",
            linksInText
        )
    } else {
        ClaimSettlementData()
    }
}

// Nested "bill", "data" and "params" maps are searched with their direct "value" included.
private fun findClaimSettlementRaw(source: Map<String, Any?>?, includeDirectValue: Boolean = true): Any? {
    // Direct keys claimSettlement, claim_settlement and report come first, then the nested bill,
    // data and params maps, each searched with its own value key, then this map's value when
    // allowed.
    if (source == null) return null
    return source["claimSettlement"]
        ?: source["claim_settlement"]
        ?: source["report"]
        ?: findClaimSettlementRaw(asMap(source["bill"]))
        ?: findClaimSettlementRaw(asMap(source["data"]))
        ?: findClaimSettlementRaw(asMap(source["params"]))
        ?: if (includeDirectValue) source["value"] else null
}

private fun asClaimResourceList(value: Any?, depth: Int = 0): List<String> {
    // Depth above 6 stops the walk and contributes nothing.
    if (value === null || depth > 6) return emptyList()
    // Results are trimmed, blanks removed and duplicates dropped at every level, e.g. ["a", "a", "
    // "] gives ["a"].
    return when (value) {
        is List<*> -> value.flatMap { asClaimResourceList(it, depth + 1) }
        is JSONArray -> (0 until value.length()).flatMap { asClaimResourceList(value.opt(it), depth + 1) }
        is Map<*, *>, is JSONObject -> {
            // A map contributes only the first present of url, src, path, img, image and value.
            val map = asMap(value).orEmpty()
            asClaimResourceList(
                map["url"] ?: map["src"] ?: map["path"] ?: map["img"] ?: map["image"] ?: map["value"],
                depth + 1
            )
        }
        is String -> {
            val text = value.trim()
            if (text.isBlank()) emptyList()
            else if (text.firstOrNull() in setOf('[', '{', '"')) {
                // JSON-looking text is parsed and walked; text that fails to parse is kept as one
                // entry with \/ unescaped.
                val nestedValue = runCatching { JSONTokener(text).nextValue() }.getOrNull()
                if (nestedValue !== null && nestedValue != text) {
                    asClaimResourceList(nestedValue, depth + 1)
                } else {
                    listOf(text.replace("\\/", "/"))
                }
            } else {
                listOf(text.replace("\\/", "/"))
            }
        }
        else -> emptyList()
    }.map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()
}

/**
 * Any non-blank value counts, unlike hasRecordData, which looks at the first value only.
 */
private fun ClaimSettlementData.hasClaimData(): Boolean {
    return value.any { it.isNotBlank() }
}

/**
 * Log summary with the type, the count and a reduced form of the first value, never the whole URL.
 */
private fun ClaimSettlementData.claimSummary(): String {
    return "type=$name, count=${value.size}, first=${value.firstOrNull().claimResourceSummary()}"
}

/**
 * Logs only the kind with its key names or size, never the content.
 */
private fun Any?.claimRawSummary(): String {
    return when (this) {
        null -> "null"
        is String -> "String(length=${length})"
        is Map<*, *> -> "Map(keys=${keys.map { it.toString() }.sorted().joinToString(",")})"
        is List<*> -> "List(size=${size})"
        is JSONObject -> "JSONObject(keys=${keys().asSequence().toList().sorted().joinToString(",")})"
        is JSONArray -> "JSONArray(size=${length()})"
        else -> this::class.java.simpleName
    }
}

private fun String?.claimResourceSummary(): String {
    val text = this.orEmpty().trim()
    if (text.isBlank()) return "empty"
    val host = text.indexOf("://").takeIf { it >= 0 }
        ?.let { text.substring(it + 3).substringBefore('/') }
        ?: "relative"
    return "$host(length=${text.length})"
}

private fun WebView.setClaimSettlementBackground(isDark: Boolean) {
    // Background behind and before the page content: rgb(39, 39, 39) in dark mode, white
    // otherwise.
    setBackgroundColor(if (isDark) android.graphics.Color.rgb(39, 39, 39) else android.graphics.Color.WHITE)
}

private fun WebView.configureClaimSettlementForceDark(isDark: Boolean) {
    // forceDark is set only from API 29 (Q); older devices keep the page's own colors.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        settings.forceDark = if (isDark) WebSettings.FORCE_DARK_ON else WebSettings.FORCE_DARK_OFF
    }
}

private fun String.isHttpUrl(): Boolean {
    return startsWith("http://", ignoreCase = true) || startsWith("https://", ignoreCase = true)
}

private fun String.looksLikeClaimLink(): Boolean {
    val text = lowercase()
    val path = text.substringBefore('?')
    return text.contains(".pdf") || !path.matches(Regex(""".*\.(jpg|jpeg|png|gif|webp|bmp)$"""))
}

private fun Map<String, Any?>.responseCode(): Int {
    // Reads code, falling back to status, then 0, so a response with neither never equals 200.
    return asInt(this["code"], asInt(this["status"]))
}

// The same readers in receiver form, as most of the page calls them.
@JvmName("asMapOf")
internal fun Any?.asMap(): Map<String, Any?>? = asMap(this)
/**
 * Each receiver form takes its own JVM name because it would otherwise compile to the same static
 * signature as the top-level function it calls.
 */
@JvmName("asStringListOf")
private fun Any?.asStringList(): List<String> = asStringList(this)
@JvmName("asStringOf")
private fun Any?.asString(defaultValue: String = ""): String = asString(this, defaultValue)
@JvmName("asLongOf")
internal fun Any?.asLong(defaultValue: Long = 0L): Long = asLong(this, defaultValue)

/**
 * JSON text is parsed as an object; text that isn't one gives null. Map keys are cast, not
 * checked, to strings.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value as Map<String, Any?>
        is JSONObject -> value.toMap()
        is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Items are read with asString, so nested maps or lists become blank and are dropped; only text
 * starting with [ is parsed as a JSON array.
 */
private fun asStringList(value: Any?): List<String> {
    return when (value) {
        is List<*> -> value.mapNotNull { item -> asString(item).trim().takeIf { it.isNotBlank() } }
        is JSONArray -> {
            val list = ArrayList<String>()
            for (index in 0 until value.length()) {
                val text = asString(value.opt(index)).trim().takeIf { it.isNotBlank() }
                if (text != null) {
                    list.add(text)
                }
            }
            list
        }
        is String -> {
            val text = value.trim()
            if (text.startsWith("[")) {
                runCatching { asStringList(JSONArray(text)) }.getOrDefault(emptyList())
            } else {
                listOf(text).filter { it.isNotBlank() }
            }
        }
        else -> emptyList()
    }
}

/**
 * Only strings, numbers and booleans are read; JSON null, maps and lists give the default.
 */
internal fun asString(value: Any?, defaultValue: String = ""): String {
    if (value != null && value != JSONObject.NULL) {
        if (value is String) return value
        if (value is Number || value is Boolean) return value.toString()
    }
    return defaultValue
}

/**
 * Numbers are truncated (12.9 gives 12); text must be a whole number after trimming, so 12.5 gives
 * the default; booleans map to 1 and 0.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Same rules as asLong with Int: truncated numbers, trimmed whole-number text, booleans as 1 and
 * 0.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

// JSON-to-map conversion helpers and a lenient boolean reader.

// Reads booleans, non-zero numbers and "true"/"1"/"yes" strings; anything else yields the default.
internal fun Any?.asBoolean(default: Boolean = false): Boolean {
    // A string other than true, 1 or yes, in any case after trimming, gives false rather than the
    // default; numbers are truncated first, so 0.5 is false.
    return when (this) {
        is Boolean -> this
        is Number -> this.toInt() != 0
        is String -> {
            val v = this.trim().lowercase()
            v == "true" || v == "1" || v == "yes"
        }
        else -> default
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    // The JSON key order is kept, and nested values are converted as well.
    val m = linkedMapOf<String, Any?>()
    keys().forEach { k -> m[k] = normalizeJsonValue(opt(k)) }
    return m
}

private fun normalizeJsonValue(v: Any?): Any? {
    return when (v) {
        // JSON null becomes Kotlin null, and nested objects and arrays become maps and lists all
        // the way down.
        null, JSONObject.NULL -> null
        is JSONObject -> v.toMap()
        is JSONArray -> {
            val l = arrayListOf<Any?>()
            for (i in 0 until v.length()) l.add(normalizeJsonValue(v.opt(i)))
            l
        }
        else -> v
    }
}
