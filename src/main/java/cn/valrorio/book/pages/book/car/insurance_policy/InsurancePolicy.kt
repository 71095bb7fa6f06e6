/*
 * Renders an editor and viewer for one vehicle insurance policy. A policy is either a single link
 * (a web page or a PDF URL) or a list of at most five photo URLs. Route parameters are parsed into
 * a route state, and the editor fields are seeded from it, or from a snapshot cached before
 * opening an image preview. The fields live in separate Compose states that the plain helper
 * functions below read and write directly. Every edit passes through the same permission checks.
 * Saving serializes the policy to JSON, sends it through requestPolicyModify when the route names
 * a bill, fires the route's callback event and closes the page after one second.
 */
package cn.valrorio.book.pages.book.car.insurance_policy

import cn.valrorio.common.services.getBookService
import androidx.compose.runtime.Composable
import cn.valrorio.core.utils.Logger
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import cn.valrorio.book.R
import cn.valrorio.book.services.CoordinatedImageUpload
import cn.valrorio.book.services.ReliableImageUploadCoordinator
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PromptBlockEffect
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.components.rememberPromptBlockOwner
import cn.valrorio.common.services.getDisplayService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlin.collections.listOf
import kotlin.collections.mapOf
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.utils.UniShowModalResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.systemShareService
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import cn.valrorio.book.components.CoordinatedImageUploadCell
import androidx.compose.foundation.lazy.itemsIndexed
import cn.valrorio.common.components.StandardTabItem
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebViewClient
import androidx.compose.runtime.setValue
import androidx.compose.ui.viewinterop.AndroidView
import cn.valrorio.common.utils.revealWebViewAfterFirstVisualFrame
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.ui.res.painterResource
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import android.os.Build
import java.net.URLEncoder
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.util.Locale

private const val ROUTE_IMAGE_PREVIEW = "pages/common/image-preview/image-preview"

private const val API_MODIFY_COMMERCIAL_POLICY = "bill/modify/commercialInsurance/policy"
private const val API_MODIFY_COMPULSORY_POLICY = "bill/modify/compulsoryInsurance/policy"
private const val API_SHARE_POLICY = "bill/get/insurancePolicyToken"
private const val PDF_VIEWER_PREFIX = "https://www.pdf-viewer.example/pdf/pdf.html?url="
/**
 * Caps the photo list in three places: when finished uploads are merged, when chooseImages
 * computes how many more may be picked, and when the image grid decides whether to offer the
 * upload tile.
 */
private const val MAX_IMAGE_COUNT = 5

/**
 * Tag for the failure logs written by the save, PDF upload and share paths.
 */
internal val logger = Logger("BookCarInsurancePolicy")

// Entry points that forward to the shared policy page, leaving its second parameter at its default.
@Composable
fun InsurancePolicy(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCarInsurancePolicyInsurancePolicyPage(params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Same forwarding as InsurancePolicy, under a second entry name.
 */
@Composable
fun InsurancePolicyPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCarInsurancePolicyInsurancePolicyPage(params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Holds the whole page state and switches between a read-only preview and a tabbed editor. All
 * editor states are remembered with pageKey as the key, so a route change that alters the key
 * resets every field together. The helpers receive the MutableState objects themselves instead of
 * values and callbacks. A tap therefore reads and writes whatever the states hold at tap time, not
 * the values from the composition that built the lambda.
 */
@Composable
fun BookCarInsurancePolicyInsurancePolicyPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val requestScope = rememberCoroutineScope()
    // Wrapped in State so that code running later, such as the delayed finish after a save, calls
    // the newest callback passed in rather than the one captured at first composition.
    val latestOnBack = rememberUpdatedState(onBack)
    val latestOnNavigate = rememberUpdatedState(onNavigate)
    val isDarkMode by getDisplayService().isDarkMode().collectAsState()
    // Parsed again only when params changes; remember compares keys with equals, so a new but
    // structurally equal map reuses the parsed state.
    val routeState = remember(params) { params.toInsurancePolicyRouteState() }
    // The key is built from bookId, billId, callbackId and type, so two routes that agree on all
    // four share cached snapshots and uploads.
    val pageKey = remember(routeState) { routeState.pageCacheKey() }
    // pageKey already starts with "insurance-policy:", so the prefix appears twice. For example,
    // bookId 3, billId 7, an empty callbackId and type "交强险" give
    // "insurance-policy:insurance-policy:3:7::交强险".
    val imageUploadKey = remember(pageKey) { "insurance-policy:$pageKey" }
    // Read on every composition. The result feeds both the merge effect below, as one of its keys,
    // and the pending cells in the image editor.
    val imageUploads = ReliableImageUploadCoordinator.items(imageUploadKey)
    // A snapshot for this key takes precedence over the route's policy, and it also supplies the
    // overview flag, which lets the lookup effect skip the network call.
    val snapshot = remember(pageKey) { InsurancePolicyPageStateCache.take(pageKey) }
    val editorState = remember(pageKey) {
        // Without a snapshot, the editor starts from the route's policy as converted by
        // toInitialEditorState.
        snapshot?.editorState ?: routeState.insurancePolicy.toInitialEditorState()
    }
    // Order of precedence: the snapshot's flag, then an overviewAuth value given in the route,
    // then true. The last value stays in place until the lookup effect replaces it.
    val overviewAuthorized = remember(pageKey) {
        mutableStateOf(
            if (snapshot != null) {
                snapshot.overviewAuthStore
            } else if (routeState.hasOverviewAuthOverride) {
                routeState.overviewAuthOverride
            } else {
                true
            }
        )
    }

    // Each editor field gets its own state, seeded from editorState and keyed on pageKey like the
    // rest.
    val currentTab = remember(pageKey) { mutableIntStateOf(editorState.currentTab) }
    val policyData = remember(pageKey) { mutableStateOf(editorState.policyData) }
    val link = remember(pageKey) { mutableStateOf(editorState.link) }
    val pdfUrl = remember(pageKey) { mutableStateOf(editorState.pdfUrl) }
    val imgList = remember(pageKey) { mutableStateOf(editorState.imgList) }
    // Appends finished uploads to the image list (at most 5) and consumes them.
    LaunchedEffect(imageUploadKey, imageUploads) {
        // Example: imgList holds four URLs and two uploads succeed with new URLs a and b. Both
        // pass the duplicate filter, the list briefly reaches six, and take keeps the first five,
        // so b is dropped.
        val confirmedUrls = imageUploads.filter { it.success }.map(CoordinatedImageUpload::url)
        // Skips URLs already in the list, so an upload that is seen again before it is consumed is
        // not added twice.
        val newUrls = confirmedUrls.filterNot(imgList.value::contains)
        if (newUrls.isNotEmpty()) {
            imgList.value = (imgList.value + newUrls).take(MAX_IMAGE_COUNT)
        }
        // Every successful upload is consumed, including ones skipped as duplicates or cut off by
        // the cap, so it leaves the pending list in every case.
        imageUploads.filter { it.success }.forEach {
            ReliableImageUploadCoordinator.consume(imageUploadKey, it.uploadId)
        }
    }
    // Controls whether the link tab is offered. The paste flow and the restore paths set it to
    // true.
    val showLink = remember(pageKey) { mutableStateOf(editorState.showLink) }
    val isSave = remember(pageKey) { mutableStateOf(editorState.isSave) }
    val isModify = remember(pageKey) { mutableStateOf(editorState.isModify) }
    // Not seeded from the snapshot or the route, so every page instance starts out idle.
    val isSaving = remember(pageKey) { mutableStateOf(false) }
    // Holds the latest WebView handed over by the preview. It is remembered without a key, so it
    // survives pageKey changes until disposal.
    val pendingWebAction = remember { mutableStateOf<Any?>(null) }

    // Keyed on routeState while the flag itself is keyed on pageKey. The early returns keep a
    // restored or route-given value in place.
    LaunchedEffect(routeState) {
        if (snapshot != null) return@LaunchedEffect
        if (routeState.hasOverviewAuthOverride) {
            overviewAuthorized.value = routeState.overviewAuthOverride
            return@LaunchedEffect
        }
        // The lookup runs on the IO dispatcher. Any exception turns into true, so a failed lookup
        // leaves overview permission granted.
        overviewAuthorized.value = runCatching {
            withContext(Dispatchers.IO) {
                loadOverviewAuth(routeState)
            }
        }.getOrDefault(true)
    }

    // Drops the WebView reference when the page leaves composition.
    DisposableEffect(Unit) {
        onDispose { pendingWebAction.value = null }
    }

    // The tracked values are the committed policy, the link text, the image list and the link-tab
    // flag. pdfUrl and the tab index are not in the list.
    val hasUnsavedChanges = rememberHasUnsavedChanges(
        listOf(
            policyData.value,
            link.value,
            imgList.value,
            showLink.value,
        ),
        resetKey = routeState,
    )
    // Passes the unsaved-changes result as the blocking condition, together with a fixed owner id
    // and a fixed reason text.
    PromptBlockEffect(
        owner = rememberPromptBlockOwner("car-insurance-policy"),
        blocked = hasUnsavedChanges,
        reason = "保险单编辑中",
    )

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
    ) {
        // A blank type becomes "保险", so the title reads "保险保单"; type "交强险" gives "交强险保单".
        val editorTitle = pageTitle(routeState)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.color_FFFFFF)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Back goes through finishPage, which also clears the cached snapshot. Saving from the
            // unsaved-changes prompt uses the same handleSaveTap as the bottom bar.
            NavBar(
                title = editorTitle,
                onBackClick = { finishPage(pageKey = pageKey, onFinish = latestOnBack) },
                rightButton = {
                    InsurancePolicyPageNavRight(
                        policyData = policyData,
                        isModify = isModify,
                        isSaving = isSaving,
                        routeState = routeState,
                        overviewAuthStore = overviewAuthorized,
                        currentTab = currentTab,
                        link = link,
                        pdfUrl = pdfUrl,
                        imgList = imgList,
                        isSave = isSave,
                        scope = requestScope,
                        pageKey = pageKey,
                        latestOnBack = latestOnBack,
                        showLink = showLink,
                    )
                },
                confirmUnsavedChanges = hasUnsavedChanges,
                onSaveUnsavedChanges = {
                    handleSaveTap(
                        scope = requestScope,
                        savingState = isSaving,
                        routeState = routeState,
                        canEdit = overviewAuthorized,
                        policyData = policyData,
                        pageStep = currentTab,
                        linkInput = link,
                        pdfPath = pdfUrl,
                        fileList = imgList,
                        isSave = isSave,
                        pageCacheKey = pageKey,
                        latestOnBack = latestOnBack,
                    )
                },
            )

            // Preview needs all three: a committed policy with a first value, no modify mode, and
            // isSave set.
            if (showPreviewMode(policy = policyData, editing = isModify, preview = isSave)) {
                // The preview takes the link field first and falls back to pdfUrl, which linkPath
                // wraps in the PDF viewer page.
                InsurancePolicyPreview(
                    policyName = policyData.value.name,
                    linkPath = linkPath(linkUrl = link, imagePath = pdfUrl),
                    imgList = imgList.value,
                    isDarkMode = isDarkMode,
                    onWebViewReady = { webView: WebView -> pendingWebAction.value = webView },
                    onPreview = { index ->
                        previewImage(
                            imgList = imgList,
                            pageKey = pageKey,
                            overviewAuthStore = overviewAuthorized,
                            policyData = policyData,
                            currentTab = currentTab,
                            link = link,
                            pdfUrl = pdfUrl,
                            showLink = showLink,
                            isSave = isSave,
                            isModify = isModify,
                            latestOnNavigate = latestOnNavigate,
                            index = index,
                        )
                    },
                    modifier = Modifier.weight(1f),
                )
            } else {
                // The editor area takes the remaining height between the nav bar and the bottom
                // bar.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .background(colorResource(R.color.color_FFFFFF)),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Tab changes go through switchTab, which also rewrites the policy name.
                    InsurancePolicyTabs(
                        currentTab = currentTab.intValue,
                        showLink = showLink.value,
                        onChange = { index ->
                            switchTab(
                                tabIndex = currentTab,
                                policy = policyData,
                                nextIndex = index,
                            )
                        },
                    )

                    // Tab 0 edits the PDF and tab 1 the photos. Any other index, in practice 2,
                    // shows the link editor.
                    when (currentTab.intValue) {
                        0 -> InsurancePolicyPdfEditor(
                            pdfUrl = pdfUrl.value,
                            onUpload = {
                                uploadPdf(
                                    routeState = routeState,
                                    canEdit = overviewAuthorized,
                                    scope = requestScope,
                                    pdfPath = pdfUrl,
                                )
                            },
                            onDelete = {
                                deletePdf(
                                    routeState = routeState,
                                    canEdit = overviewAuthorized,
                                    pdfPath = pdfUrl,
                                )
                            },
                            modifier = Modifier.weight(1f),
                        )

                        // pendingImages lists only unfinished or failed uploads. Successful ones
                        // appear in imgList once the merge effect has run.
                        1 -> InsurancePolicyImageEditor(
                            imgList = imgList.value,
                            pendingImages = imageUploads.filterNot { it.success },
                            onPreview = { index ->
                                previewImage(
                                    imgList = imgList,
                                    pageKey = pageKey,
                                    overviewAuthStore = overviewAuthorized,
                                    policyData = policyData,
                                    currentTab = currentTab,
                                    link = link,
                                    pdfUrl = pdfUrl,
                                    showLink = showLink,
                                    isSave = isSave,
                                    isModify = isModify,
                                    latestOnNavigate = latestOnNavigate,
                                    index = index,
                                )
                            },
                            onDelete = { index ->
                                deleteImage(
                                    routeState = routeState,
                                    isEditing = overviewAuthorized,
                                    imageUrls = imgList,
                                    index = index,
                                )
                            },
                            onChoose = {
                                chooseImages(
                                    uploading = imageUploads,
                                    routeState = routeState,
                                    isEditing = overviewAuthorized,
                                    imageUrls = imgList,
                                    uploadKey = imageUploadKey,
                                )
                            },
                            onRetry = { uploadId ->
                                retryImage(
                                    uploadKey = imageUploadKey,
                                    routeState = routeState,
                                    isEditing = overviewAuthorized,
                                    imageUri = uploadId,
                                )
                            },
                            modifier = Modifier.weight(1f),
                        )

                        else -> InsurancePolicyLinkEditor(
                            link = link.value,
                            type = routeState.type,
                            onPaste = {
                                pasteLink(
                                    routeState = routeState,
                                    canEdit = overviewAuthorized,
                                    linkInput = link,
                                    linkParsed = showLink,
                                    pageStep = currentTab,
                                    policyData = policyData,
                                )
                            },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }

            // The bottom bar is shown exactly when the preview is not, because both branches test
            // the same condition.
            if (!showPreviewMode(policy = policyData, editing = isModify, preview = isSave)) {
                InsurancePolicyBottomBar(
                    isModify = isModify.value,
                    onCancel = {
                        onCancelTap(
                            routeState = routeState,
                            isSave = isSave,
                            isEditing = isModify,
                            policyData = policyData,
                            fileList = imgList,
                            linkInput = link,
                            pdfPath = pdfUrl,
                            pageStep = currentTab,
                            linkParsed = showLink,
                        )
                    },
                    onSave = {
                        handleSaveTap(
                            scope = requestScope,
                            savingState = isSaving,
                            routeState = routeState,
                            canEdit = overviewAuthorized,
                            policyData = policyData,
                            pageStep = currentTab,
                            linkInput = link,
                            pdfPath = pdfUrl,
                            fileList = imgList,
                            isSave = isSave,
                            pageCacheKey = pageKey,
                            latestOnBack = latestOnBack,
                        )
                    },
                )
            }
        }
    }
}

/**
 * Do nothing and return Unit; they fit positions that expect a no-argument callback or a (path,
 * params) callback.
 */
internal fun noAction() = Unit

internal fun noOpCallback(path: String, params: Map<String, Any?>) = Unit

/**
 * Thin accessors over the Compose states. Each reads or writes value, or intValue for the tab
 * index, so reads made during composition are tracked just like direct reads.
 */
private fun readOverviewAuth(state: MutableState<Boolean>) = state.value

private fun writeOverviewAuth(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTabIndex(state: MutableIntState) = state.intValue

private fun readPolicy(state: MutableState<InsurancePolicyData>) = state.value

private fun readLink(state: MutableState<String>) = state.value

private fun readImage(state: MutableState<String>) = state.value

private fun readList(state: MutableState<List<String>>) = state.value

private fun readDirty(state: MutableState<Boolean>) = state.value

private fun writeDirty(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPreview(state: MutableState<Boolean>) = state.value

private fun writePreview(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readEditing(state: MutableState<Boolean>) = state.value

private fun writeEditing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLoaded(state: MutableState<Boolean>) = state.value

private fun writeLoaded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readWebView(state: MutableState<WebView?>) = state.value

/**
 * Copies every editor field into the page cache under pageKey. As called from previewImage, dirty
 * carries showLink, preview carries isSave, editing carries isModify, and imagePath carries
 * pdfUrl.
 */
private fun savePageSnapshot(
    pageKey: String,
    overviewAuth: MutableState<Boolean>,
    policy: MutableState<InsurancePolicyData>,
    tabIndex: MutableIntState,
    linkUrl: MutableState<String>,
    imagePath: MutableState<String>,
    imageList: MutableState<List<String>>,
    dirty: MutableState<Boolean>,
    preview: MutableState<Boolean>,
    editing: MutableState<Boolean>,
) {
    InsurancePolicyPageStateCache.save(
        key = pageKey,
        snapshot = InsurancePolicyPageSnapshot(
            overviewAuthStore = readOverviewAuth(overviewAuth),
            editorState = InsurancePolicyEditorState(
                policyData = readPolicy(policy),
                currentTab = readTabIndex(tabIndex),
                link = readLink(linkUrl),
                pdfUrl = readImage(imagePath),
                imgList = readList(imageList),
                showLink = readDirty(dirty),
                isSave = readPreview(preview),
                isModify = readEditing(editing),
            ),
        ),
    )
}

/**
 * Saves the snapshot before navigating. A page recreated later with the same key then restores the
 * fields through InsurancePolicyPageStateCache.take instead of starting over from the route's
 * policy.
 */
private fun navigateChild(
    pageKey: String,
    overviewAuth: MutableState<Boolean>,
    policy: MutableState<InsurancePolicyData>,
    tabIndex: MutableIntState,
    linkUrl: MutableState<String>,
    imagePath: MutableState<String>,
    imageList: MutableState<List<String>>,
    dirty: MutableState<Boolean>,
    preview: MutableState<Boolean>,
    editing: MutableState<Boolean>,
    onNavigate: State<(String, Map<String, Any?>) -> Unit>,
    path: String,
    params: Map<String, Any?>,
) {
    // The snapshot must be written before onNavigate runs, so it already exists when the child
    // page is shown.
    savePageSnapshot(
        pageKey = pageKey,
        overviewAuth = overviewAuth,
        policy = policy,
        tabIndex = tabIndex,
        linkUrl = linkUrl,
        imagePath = imagePath,
        imageList = imageList,
        dirty = dirty,
        preview = preview,
        editing = editing,
    )
    onNavigate.value(path, params)
}

// Overview permission of the route's book; a route without a book id asks about the current book.
private fun loadOverviewAuth(routeState: InsurancePolicyRouteState): Boolean =
    if (routeState.bookId > 0L) getBookService().overviewAuth(routeState.bookId) else getBookService().overviewAuth()

/**
 * Clears the snapshot first, so the next visit under this key starts from route data, then calls
 * the latest back callback.
 */
private fun finishPage(pageKey: String, onFinish: State<() -> Unit>) {
    InsurancePolicyPageStateCache.clear(pageKey)
    onFinish.value()
}

/**
 * Tests the committed policy, not the editor fields. Its value list changes only through the
 * initial state, onSaved and onCancelTap, so typing or choosing files does not flip this check.
 */
private fun hasPolicyData(policy: MutableState<InsurancePolicyData>) =
    readPolicy(policy).value.firstOrNull().orEmpty().trim().isNotBlank()

/**
 * Closed books and target views deny editing before anything else. A route-given flag comes next,
 * and the loaded flag is consulted last.
 */
private fun overviewAuth(state: InsurancePolicyRouteState, flag: MutableState<Boolean>) =
    when {
        state.closed || state.hasTarget -> false
        state.hasOverviewAuthOverride -> state.overviewAuthOverride
        else -> readOverviewAuth(flag)
    }

private fun pageTitle(state: InsurancePolicyRouteState) = "${state.type.ifBlank { "保险" }}保单"

/**
 * Shared by the preview branch, the bottom-bar check and the nav-bar text, so these three stay in
 * step.
 */
private fun showPreviewMode(
    policy: MutableState<InsurancePolicyData>,
    editing: MutableState<Boolean>,
    preview: MutableState<Boolean>,
) = hasPolicyData(policy) && !readEditing(editing) && readPreview(preview)

/**
 * "分享" (share) is shown for a committed policy outside modify mode, and "保存" (save) otherwise.
 * onPrimaryRightTap tests the same condition, so the label matches the action.
 */
private fun navPrimaryText(policy: MutableState<InsurancePolicyData>, editing: MutableState<Boolean>) =
    if (hasPolicyData(policy) && !readEditing(editing)) "分享"
    else "保存"

/**
 * The modify button appears under the same condition as the share label.
 */
private fun showNavModifyButton(policy: MutableState<InsurancePolicyData>, editing: MutableState<Boolean>) =
    hasPolicyData(policy) && !readEditing(editing)

/**
 * The link text wins over the PDF path. A PDF path is passed through toInsurancePolicyLinkPath,
 * which wraps URLs containing ".pdf" in the viewer page. Both blank gives an empty string, and the
 * preview shows its empty placeholder.
 */
private fun linkPath(linkUrl: MutableState<String>, imagePath: MutableState<String>) = when {
    readLink(linkUrl).isNotBlank() -> readLink(linkUrl)
    readImage(imagePath).isNotBlank() -> readImage(imagePath).toInsurancePolicyLinkPath()
    else -> ""
}

/**
 * The message is chosen in the same order that overviewAuth denies: closed first, then target (a
 * blank target name is shown as "目标成员"), then overview permission.
 */
private fun showReadOnlyTip(state: InsurancePolicyRouteState) {
    val message = when {
        state.closed -> "该车辆已封账！仅限查看无法修改；如需修改请联系账本管理员解封之后再操作。"
        state.hasTarget -> "您正在以${state.targetName.ifBlank { "目标成员" }}的身份查看车辆无法操作！"
        else -> "总览账本仅可查看信息！如需修改/删除/新增信息请切换到对应的账本里操作。"
    }
    Uni.showModal(content = message, showCancel = false, confirmText = "确定")
}

/**
 * Shows the read-only modal only when access is denied, and returns the result so callers can stop
 * early.
 */
private fun checkOverviewAuth(state: InsurancePolicyRouteState, flag: MutableState<Boolean>): Boolean {
    if (overviewAuth(state, flag)) {
        return true
    }
    showReadOnlyTip(state)
    return false
}

/**
 * Two stages: the overview check shows a modal, and a route without modifyAuth gets a toast
 * instead. Every edit action calls this first.
 */
private fun checkModifyPermission(state: InsurancePolicyRouteState, flag: MutableState<Boolean>): Boolean {
    if (!checkOverviewAuth(state, flag)) {
        return false
    }
    if (!state.modifyAuth) {
        Uni.showToast("您暂无权限修改")
        return false
    }
    return true
}

/**
 * The tab also decides the policy type: tab 1 sets name "img" and tabs 0 and 2 set "link".
 * currentPolicyValue later uses this name to choose between the image list and the link or PDF.
 */
private fun switchTab(tabIndex: MutableIntState, policy: MutableState<InsurancePolicyData>, nextIndex: Int) {
    tabIndex.intValue = nextIndex
    writePolicyData(
        state = policy,
        data = readPolicy(policy).copy(name = if (nextIndex == 1) "img" else "link"),
    )
}

/**
 * Called from the nav bar's modify button. The call passes pdfUrl as imagePath, showLink as dirty
 * and isSave as preview. It does nothing if already modifying or if permission is refused.
 */
internal fun enterModifyMode(
    editing: MutableState<Boolean>,
    routeState: InsurancePolicyRouteState,
    overviewAuth: MutableState<Boolean>,
    policy: MutableState<InsurancePolicyData>,
    imagePath: MutableState<String>,
    tabIndex: MutableIntState,
    linkUrl: MutableState<String>,
    dirty: MutableState<Boolean>,
    imageList: MutableState<List<String>>,
    preview: MutableState<Boolean>,
) {
    if (readEditing(editing) || !checkModifyPermission(routeState, overviewAuth)) {
        return
    }
    // For a link policy, a PDF selects tab 0 and a link then overrides it with tab 2 and shows the
    // link tab. With both set, the page opens on the link.
    val hasContent = if (readPolicy(policy).name == "link") {
        if (readImage(imagePath).isNotBlank()) {
            tabIndex.intValue = 0
        }
        if (readLink(linkUrl).isNotBlank()) {
            tabIndex.intValue = 2
            writeDirty(dirty, true)
        }
        readLink(linkUrl).isNotBlank() || readImage(imagePath).isNotBlank()
    } else {
        // Photo policies open on tab 1, and modify mode is entered only if the list holds at least
        // one URL.
        tabIndex.intValue = 1
        readList(imageList).isNotEmpty()
    }
    if (hasContent) {
        writePreview(preview, false)
        writeEditing(editing, true)
    }
}

/**
 * Builds the policy that would be saved, without changing any state.
 */
private fun currentPolicyValue(
    policy: MutableState<InsurancePolicyData>,
    tabIndex: MutableIntState,
    linkUrl: MutableState<String>,
    imagePath: MutableState<String>,
    imageList: MutableState<List<String>>,
): InsurancePolicyData {
    // Example for a link policy: on tab 2 with a blank link and a PDF set, the first two cases
    // fail, the third fails, and the fourth saves the PDF. On tab 0 with both set, the PDF wins
    // over the link.
    return if (readPolicy(policy).name == "link") {
        // The active tab's entry wins; otherwise fall back to whichever entry is filled in.
        val policyLink = when {
            readTabIndex(tabIndex) == 2 && readLink(linkUrl).isNotBlank() -> listOf(readLink(linkUrl))
            readTabIndex(tabIndex) == 0 && readImage(imagePath).isNotBlank() -> listOf(readImage(imagePath))
            readLink(linkUrl).isNotBlank() -> listOf(readLink(linkUrl))
            readImage(imagePath).isNotBlank() -> listOf(readImage(imagePath))
            else -> emptyList()
        }
        readPolicy(policy).copy(value = policyLink)
    } else {
        readPolicy(policy).copy(value = readList(imageList))
    }
}

/**
 * Sends nothing when the route has no callback id. Otherwise it fires that event with the type and
 * the policy JSON under both "insurancePolicy" and "value"; an emptied policy sends an empty
 * string.
 */
private fun triggerSaveCallback(state: InsurancePolicyRouteState, policyJson: String) {
    if (state.callbackId.isBlank()) {
        return
    }
    EventUtil.fire(
        state.callbackId,
        mapOf(
            "type" to state.type,
            "insurancePolicy" to policyJson,
            "value" to policyJson,
        ),
    )
}


private val localPdfWatermark = Color(0x16FF5C5C)

//region 读写辅助

private fun readPolicyData(state: MutableState<InsurancePolicyData>): InsurancePolicyData = state.value

private fun writePolicyData(state: MutableState<InsurancePolicyData>, data: InsurancePolicyData) { state.value = data }

private fun readFileList(state: MutableState<List<String>>): List<String> = state.value

private fun writeFileList(state: MutableState<List<String>>, values: List<String>) { state.value = values }

private fun readPdfPath(state: MutableState<String>): String = state.value

private fun writePdfPath(state: MutableState<String>, value: String) { state.value = value }

/**
 * handleSaveTap tests and sets this flag to reject a second tap while a save is running.
 */
private fun isSaving(state: MutableState<Boolean>): Boolean = state.value

private fun setSaving(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isLoaded(state: MutableState<Boolean>): Boolean = state.value

private fun setLoaded(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setDialogOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isSheetOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setSheetOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isLinkSheetOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setLinkSheetOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readLinkInput(state: MutableState<String>): String = state.value

private fun writeLinkInput(state: MutableState<String>, value: String) { state.value = value }

private fun readPageStep(state: MutableIntState): Int = state.intValue

private fun setPageStep(state: MutableIntState, value: Int) { state.intValue = value }

//endregion

//region 保存完成/返回回调

private fun responseCode(response: Map<String, Any>): Int =
    when (val value = (response["code"] as? Number)?.toInt() ?: (response["code"] as? String)?.toIntOrNull()) {
        // A missing or unparsable code becomes 0, which handleSaveTap treats as failure because
        // only 200 passes. A String "200" parses to 200, and a Double 200.0 becomes 200.
        null -> 0
        else -> value
    }

/**
 * Tries "msg", then "message", then the fallback. A non-String value is skipped, and a blank
 * result also falls back.
 */
private fun responseMessage(response: Map<String, Any>, fallback: String): String =
    (response["msg"] as? String ?: response["message"] as? String ?: fallback).ifBlank { fallback }

//endregion

private fun handleSaveTap(
    scope: CoroutineScope,
    savingState: MutableState<Boolean>,
    routeState: InsurancePolicyRouteState,
    canEdit: MutableState<Boolean>,
    policyData: MutableState<InsurancePolicyData>,
    pageStep: MutableIntState,
    linkInput: MutableState<String>,
    pdfPath: MutableState<String>,
    fileList: MutableState<List<String>>,
    isSave: MutableState<Boolean>,
    pageCacheKey: String,
    latestOnBack: State<() -> Unit>
) {
    // Permission failures show their own modal or toast, so this return needs no message of its
    // own.
    if (isSaving(savingState) || !checkModifyPermission(routeState, canEdit)) return

    val nextPolicy = currentPolicyValue(policyData, pageStep, linkInput, pdfPath, fileList)
    // A policy with no entries, such as a link policy with neither link nor PDF, saves as an empty
    // string instead of JSON.
    val value = if (nextPolicy.value.isEmpty()) "" else nextPolicy.toJsonString()

    // Runs after a successful request, or directly when there is no bill. Setting isSave with a
    // non-empty value returns the page to preview, and the callback carries the same string that
    // was sent.
    fun onSaved() {
        writePolicyData(policyData, nextPolicy)
        isSave.value = true
        triggerSaveCallback(routeState, value)
        Uni.showSuccessToast("保存成功")
    }

    // Set before launching, so a tap that arrives while the coroutine is starting is already
    // rejected.
    setSaving(savingState, true)
    scope.launch {
        // Without a bill the policy is only kept locally
        if (routeState.billId > 0L) {
            var saved = false
            try {
                Uni.showLoading("请稍候...")
                // True only when the type equals exactly "交强险". Any other type goes to
                // requestPolicyModify as non-compulsory.
                val isCompulsory = routeState.type == "交强险"
                val response = withContext(Dispatchers.IO) {
                    requestPolicyModify(isCompulsory, routeState, nextPolicy)
                }
                Uni.hideLoading()
                // Any code other than 200 shows the server message, or "保存失败", and the page stays
                // open for another attempt.
                if (responseCode(response) != 200) {
                    Uni.showFailToast(responseMessage(response, "保存失败"))
                    return@launch
                }
                saved = true
            } catch (e: Exception) {
                Uni.hideLoading()
                // The loading indicator is hidden before cancellation is rethrown, so a cancelled
                // save does not leave it on screen.
                if (e is CancellationException) throw e
                logger.error("[InsurancePolicy] save failed", e.message ?: "")
                Uni.showFailToast("网络异常，请稍后再试")
                return@launch
            } finally {
                // Runs even on the early returns, so the saving flag is cleared whenever the save
                // did not go through; a successful save keeps it set until the page closes.
                if (!saved) setSaving(savingState, false)
            }
        }
        // Both the successful request and the no-bill case end here: commit, callback, toast, then
        // close.
        onSaved()
        // The one-second pause keeps the page and its success toast on screen before finishPage
        // clears the cache and calls onBack.
        delay(1000L)
        finishPage(pageCacheKey, latestOnBack)
    }
}

private fun onCancelTap(
    routeState: InsurancePolicyRouteState,
    isSave: MutableState<Boolean>,
    isEditing: MutableState<Boolean>,
    policyData: MutableState<InsurancePolicyData>,
    fileList: MutableState<List<String>>,
    linkInput: MutableState<String>,
    pdfPath: MutableState<String>,
    pageStep: MutableIntState,
    linkParsed: MutableState<Boolean>
) {
    // Hides the keyboard first, before the fields are reset.
    Uni.hideKeyboard()
    // The edits are dropped: the editor goes back to the policy as saved (the route's; a save
    // closes the page), so the preview shows no unsaved images or link.
    val saved = routeState.insurancePolicy.toInitialEditorState()
    writePolicyData(policyData, saved.policyData)
    fileList.value = saved.imgList
    linkInput.value = saved.link
    pdfPath.value = saved.pdfUrl
    linkParsed.value = saved.showLink
    isSave.value = true
    writeEditing(isEditing, false)
    // A photo policy with no photos but a link or PDF is switched to the link type, so the branch
    // below selects a link tab.
    if (readPolicyData(policyData).name == "img" &&
        readFileList(fileList).isEmpty() &&
        (readLinkInput(linkInput).isNotBlank() || readPdfPath(pdfPath).isNotBlank())
    ) {
        writePolicyData(policyData, readPolicyData(policyData).copy(name = "link"))
    }
    // Restores the tab: link policies with link text go to tab 2 with the link tab shown, other
    // link policies to tab 0 (PDF), and photo policies to tab 1.
    if (readPolicyData(policyData).name == "link") {
        if (readLinkInput(linkInput).isNotBlank()) {
            setPageStep(pageStep, 2)
            linkParsed.value = true
            return
        }
        setPageStep(pageStep, 0)
        return
    }
    setPageStep(pageStep, 1)
}

/**
 * Picks one PDF and uploads it in the page scope. pdfUrl changes only if the upload returns, so a
 * failure keeps the previous file.
 */
private fun uploadPdf(
    routeState: InsurancePolicyRouteState,
    canEdit: MutableState<Boolean>,
    scope: CoroutineScope,
    pdfPath: MutableState<String>
) {
    if (!checkModifyPermission(routeState, canEdit)) return
    // Asks for a single file limited to the PDF MIME type. A cancelled pick yields no path and
    // returns early.
    Uni.chooseFile(1, "application/pdf") { files ->
        val path = files.firstOrNull() ?: ""
        if (path.isBlank()) return@chooseFile
        scope.launch {
            try {
                // The upload runs on the IO dispatcher, and only its url field is kept.
                val url = withContext(Dispatchers.IO) { uploadPolicyPdf(path).url }
                writePdfPath(pdfPath, url)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                logger.error("[InsurancePolicy] pdf upload failed", e.message ?: "")
                Uni.showFailToast("网络异常，请稍后再试")
            }
        }
    }
}

/**
 * Clears only the PDF path. The committed policy keeps its value until the next save.
 */
private fun deletePdf(
    routeState: InsurancePolicyRouteState,
    canEdit: MutableState<Boolean>,
    pdfPath: MutableState<String>
) {
    Uni.hideKeyboard()
    if (!checkModifyPermission(routeState, canEdit)) return
    // The path is cleared only on confirm, so dismissing the modal keeps the file.
    Uni.showModal(
        content = "确定删除PDF文件吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定"
    ) { result: UniShowModalResult ->
        if (result.confirm) {
            writePdfPath(pdfPath, "")
        }
    }
}

/**
 * Reads the clipboard and offers its text as the policy link, with separate outcomes for paste,
 * delete and dismissal.
 */
private fun pasteLink(
    routeState: InsurancePolicyRouteState,
    canEdit: MutableState<Boolean>,
    linkInput: MutableState<String>,
    linkParsed: MutableState<Boolean>,
    pageStep: MutableIntState,
    policyData: MutableState<InsurancePolicyData>
) {
    Uni.hideKeyboard()
    if (!checkModifyPermission(routeState, canEdit)) return
    // A clipboard read that throws counts as empty and shows the "暂无粘贴内容" toast.
    val text = runCatching { Uni.getClipboardData().trim() }.getOrDefault("")
    if (text.isBlank()) {
        Uni.showToast("暂无粘贴内容")
        return
    }
    Uni.showModal(
        content = "电子保单链接\n$text",
        showCancel = true,
        cancelText = "删除",
        confirmText = "粘贴"
    ) { result: UniShowModalResult ->
        if (result.confirm && text.isHttpUrl()) {
            // Accepting a URL fills the link, reveals the link tab, moves to it, and marks the
            // policy as a link policy. Text without an http or https prefix gets a toast instead.
            writeLinkInput(linkInput, text)
            linkParsed.value = true
            setPageStep(pageStep, 2)
            writePolicyData(policyData, readPolicyData(policyData).copy(name = "link"))
        } else if (result.confirm) {
            Uni.showToast("您粘贴的不是电子保单链接")
        } else if (result.cancel) {
            // The cancel button, labelled "删除", clears the link field. A dismissal that is neither
            // confirm nor cancel changes nothing.
            writeLinkInput(linkInput, "")
        }
    }
}

/**
 * take trims a selection to the remaining slots. For example, four album paths with maxCount 2
 * enqueue only the first two.
 */
private fun uploadImages(uploadKey: String, uris: List<String>, maxCount: Int) {
    if (uris.isEmpty() || maxCount <= 0) return
    ReliableImageUploadCoordinator.enqueue(uploadKey, uris.take(maxCount))
}

/**
 * Offers camera or album, limited by how many more photos fit. The uploading list passed in is the
 * full coordinator list, including finished uploads that are not yet consumed.
 */
private fun chooseImages(
    routeState: InsurancePolicyRouteState,
    imageUrls: MutableState<List<String>>,
    uploading: List<CoordinatedImageUpload>,
    uploadKey: String,
    isEditing: MutableState<Boolean>
) {
    Uni.hideKeyboard()
    if (!checkModifyPermission(routeState, isEditing)) return
    // At most 5 photos in total, counting those still uploading
    val remain = MAX_IMAGE_COUNT - imageUrls.value.size - uploading.size
    if (remain <= 0) return
    Uni.showActionSheet(
        listOf("拍摄", "从手机相册选择"),
        "取消",
        success = { result ->
            when (result.tapIndex) {
                // Index 0 is the camera; a blank path means no photo was taken. Index 1 opens the
                // album with the remaining count as its limit.
                0 -> Uni.takePhoto { path ->
                    if (path.isNotBlank()) uploadImages(uploadKey, listOf(path), remain)
                }
                1 -> Uni.chooseImage(
                    remain,
                    listOf("album")
                ) { paths ->
                    uploadImages(uploadKey, paths, remain)
                }
            }
        }
    )
}

/**
 * Receives the upload id from the cell's retry callback and re-queues it after the usual
 * permission check.
 */
private fun retryImage(
    routeState: InsurancePolicyRouteState,
    isEditing: MutableState<Boolean>,
    uploadKey: String,
    imageUri: String
) {
    if (!checkModifyPermission(routeState, isEditing)) return
    ReliableImageUploadCoordinator.retry(uploadKey, imageUri)
}

/**
 * Opens the shared image preview on the tapped photo. No permission check is made because nothing
 * is edited, and the child page is told not to offer deletion.
 */
private fun previewImage(
    imgList: MutableState<List<String>>,
    pageKey: String,
    overviewAuthStore: MutableState<Boolean>,
    policyData: MutableState<InsurancePolicyData>,
    currentTab: MutableIntState,
    link: MutableState<String>,
    pdfUrl: MutableState<String>,
    showLink: MutableState<Boolean>,
    isSave: MutableState<Boolean>,
    isModify: MutableState<Boolean>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
    index: Int
) {
    Uni.hideKeyboard()
    // An index outside the list is ignored, which guards against a stale tap after the list has
    // shrunk.
    if (index !in imgList.value.indices) return
    navigateChild(
        pageKey, overviewAuthStore, policyData, currentTab, link, pdfUrl, imgList, showLink, isSave, isModify,
        latestOnNavigate,
        "pages/common/image-preview/image-preview",
        mapOf(
            "urls" to imgList.value,
            "index" to index,
            "showDelete" to false,
            "delAuth" to false
        )
    )
}

/**
 * Asks for confirmation, then removes the photo at the tapped position.
 */
private fun deleteImage(
    routeState: InsurancePolicyRouteState,
    isEditing: MutableState<Boolean>,
    imageUrls: MutableState<List<String>>,
    index: Int
) {
    Uni.hideKeyboard()
    if (!checkModifyPermission(routeState, isEditing)) return
    if (index !in imageUrls.value.indices) return
    Uni.showModal(
        confirmText = "确定",
        cancelText = "取消",
        content = "确定删除这张照片吗？",
        showCancel = true
    ) { result ->
        if (result.confirm) {
            // Filters by position, not by URL, so an identical URL elsewhere in the list stays.
            imageUrls.value = imageUrls.value.filterIndexed { currentIndex, _ -> currentIndex != index }
        }
    }
}

/**
 * Requests a share token for the bill and hands the resulting link to the system share sheet.
 */
private fun sharePolicy(routeState: InsurancePolicyRouteState, scope: CoroutineScope) {
    // Only billId 0 is rejected here. Any other id goes on to the token request.
    if (routeState.billId == 0L) {
        Uni.showToast("未保存车辆无法分享")
        return
    }
    scope.launch {
        try {
            Uni.showLoading("请稍候...")
            val resp = withContext(Dispatchers.IO) {
                requestInsurancePolicyToken(routeState)
            }
            Uni.hideLoading()
            // Uses the map extension, which reads "code" and falls back to "status".
            if (resp.responseCode() != 200) {
                Uni.showFailToast(resp.responseMessage("分享失败"))
                return@launch
            }
            // "data" may be a URL string, a JSON string or a map; toInsurancePolicyShareData
            // handles each.
            val data = resp["data"].toInsurancePolicyShareData()
            if (data.href.isBlank()) {
                Uni.showToast("分享链接为空")
                return@launch
            }
            systemShareService.share(
                ShareContent(
                    type = ShareType.LINK,
                    title = data.title,
                    summary = data.summary,
                    href = data.href,
                    imageUrl = data.imageUrl
                )
            )
        } catch (error: Exception) {
            Uni.hideLoading()
            logger.error("[InsurancePolicy] share failed", error.message.orEmpty())
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}


/**
 * Share or save, depending on whether a committed policy exists outside modify mode.
 */
private fun onPrimaryRightTap(
    scope: CoroutineScope,
    isSaving: MutableState<Boolean>,
    routeState: InsurancePolicyRouteState,
    overviewAuthStore: MutableState<Boolean>,
    policyData: MutableState<InsurancePolicyData>,
    currentTab: MutableIntState,
    link: MutableState<String>,
    pdfUrl: MutableState<String>,
    imgList: MutableState<List<String>>,
    isSave: MutableState<Boolean>,
    isModify: MutableState<Boolean>,
    pageKey: String,
    latestOnBack: State<() -> Unit>
) {
    Uni.hideKeyboard()
    // Saved policy outside edit mode: the primary action shares it
    if (hasPolicyData(policyData) && !isModify.value) {
        sharePolicy(routeState, scope)
        return
    }
    handleSaveTap(
        scope,
        isSaving,
        routeState,
        overviewAuthStore,
        policyData,
        currentTab,
        link,
        pdfUrl,
        imgList,
        isSave,
        pageKey,
        latestOnBack
    )
}

/**
 * Adapts the page states to the plain text, flag and lambdas that InsurancePolicyNavRight takes.
 * The lambdas capture the state objects, so each tap reads current values.
 */
@Composable
private fun InsurancePolicyPageNavRight(
    policyData: MutableState<InsurancePolicyData>,
    isModify: MutableState<Boolean>,
    isSaving: MutableState<Boolean>,
    routeState: InsurancePolicyRouteState,
    overviewAuthStore: MutableState<Boolean>,
    currentTab: MutableIntState,
    link: MutableState<String>,
    pdfUrl: MutableState<String>,
    imgList: MutableState<List<String>>,
    isSave: MutableState<Boolean>,
    scope: CoroutineScope,
    pageKey: String,
    latestOnBack: State<() -> Unit>,
    showLink: MutableState<Boolean>
) {
    // The button text and whether the modify button shows both come from policyData and isModify.
    // They therefore switch along with the primary action's share/save choice.
    InsurancePolicyNavRight(
        navPrimaryText(policyData, isModify),
        showNavModifyButton(policyData, isModify),
        {
            onPrimaryRightTap(
                scope,
                isSaving,
                routeState,
                overviewAuthStore,
                policyData,
                currentTab,
                link,
                pdfUrl,
                imgList,
                isSave,
                isModify,
                pageKey,
                latestOnBack
            )
        },
        {
            // The argument order maps pdfUrl to imagePath, showLink to dirty and isSave to preview
            // in enterModifyMode.
            enterModifyMode(
                isModify,
                routeState,
                overviewAuthStore,
                policyData,
                pdfUrl,
                currentTab,
                link,
                showLink,
                imgList,
                isSave
            )
        }
    )
}

// Hands the created web view over to the page state.
fun onWebViewReady(
    state: MutableState<WebView>,
    view: WebView
) {
    state.value = view
}

// Navigation bar actions: the primary text and an optional "modify" action.
@Composable
private fun InsurancePolicyNavRight(
    primaryText: String,
    showModify: Boolean,
    onPrimaryClick: () -> Unit,
    onModifyClick: () -> Unit
) {
    // Font sizes go through the display service, so they follow its scaling instead of fixed sp
    // values.
    Row(
        modifier = Modifier.padding(end = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = primaryText,
            modifier = Modifier.clickable(onClick = onPrimaryClick),
            color = colorResource(R.color.color_333333),
            fontSize = getDisplayService().getFontSize(16.0F).sp,
            fontWeight = FontWeight.Bold
        )
        if (showModify) {
            Text(
                text = "修改",
                modifier = Modifier
                    .padding(start = 14.dp)
                    .clickable(onClick = onModifyClick),
                color = colorResource(R.color.color_333333),
                fontSize = getDisplayService().getFontSize(16.0F).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Tabs carry ids rather than positions: selection compares currentTab with the id, and onChange
 * receives the id.
 */
@Composable
private fun InsurancePolicyTabs(
    currentTab: Int,
    showLink: Boolean,
    onChange: (Int) -> Unit,
) {
    // Without showLink the link tab is hidden. currentTab can still be 2 after a restore, in which
    // case no tab is highlighted.
    val tabs = if (showLink) {
        listOf(Pair(0, "PDF文件"), Pair(1, "保单照片"), Pair(2, "保单链接"))
    } else {
        listOf(Pair(0, "PDF文件"), Pair(1, "保单照片"))
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = colorResource(id = R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(35.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The first tab is indented 15 dp and the others 5 dp.
            tabs.forEachIndexed { index, (type, title) ->
                StandardTabItem(
                    title = title,
                    selected = currentTab == type,
                    indicatorWidth = 55.dp,
                    startPadding = if (index == 0) 15.dp else 5.dp,
                    onClick = { onChange(type) },
                    first = index == 0
                )
            }
        }
        // A half-dp divider below the tab row.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(color = colorResource(id = R.color.color_F0F0F0))
        )
    }
}

/**
 * Link policies show a web page or an empty placeholder. Any other name shows the photo list, so
 * "img" and unknown names render alike.
 */
@Composable
private fun InsurancePolicyPreview(
    policyName: String,
    linkPath: String,
    imgList: List<String>,
    isDarkMode: Boolean,
    onWebViewReady: (WebView) -> Unit,
    onPreview: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    if (policyName == "link") {
        if (linkPath.isNotBlank()) {
            InsurancePolicyWebView(
                url = linkPath,
                isDarkMode = isDarkMode,
                onWebViewReady = onWebViewReady,
                modifier = modifier.fillMaxWidth()
            )
        } else {
            InsurancePolicyEmpty(modifier = modifier.fillMaxWidth())
        }
    } else {
        LazyColumn(
            modifier = modifier
                .fillMaxWidth()
                .background(color = colorResource(id = R.color.color_FFFFFF))
        ) {
            // The key function is handed a lambda that joins position and URL; for example,
            // position 0 and URL u give "0-u".
            items(imgList.size, key = InsurancePolicyPreviewKey({ index, imgUrl -> "$index-$imgUrl" }, imgList)) { index ->
                with(InsurancePolicyPreviewItem(items = imgList, onPreview = onPreview)) { invoke(index) }
            }
        }
    }
}

@Composable
private fun InsurancePolicyEmpty(
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "暂无保单信息",
            color = colorResource(R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(14f).sp
        )
    }
}

/**
 * Hosts a WebView that stays transparent until its first frame is drawn, with a loading text shown
 * behind it.
 */
@Composable
private fun InsurancePolicyWebView(
    url: String,
    isDarkMode: Boolean,
    onWebViewReady: (WebView) -> Unit,
    modifier: Modifier = Modifier
) {
    // Reset whenever the URL changes, so the loading text returns for each new page.
    var contentLoaded by remember(url) { mutableStateOf(false) }
    Box(
        modifier = modifier.background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center
    ) {
        // Hidden once the reveal callback sets contentLoaded.
        if (!contentLoaded) {
            Text(
                text = "加载中...",
                color = colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(14f).sp
            )
        }
        AndroidView(
        factory = { context ->
            WebView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                // 初始 alpha 设为 0，首个可见帧后再显示
                alpha = 0f
                // JavaScript and DOM storage are on, and the wide viewport with overview mode fits
                // pages to the view's width.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.cacheMode = WebSettings.LOAD_DEFAULT
                settings.useWideViewPort = true
                settings.loadWithOverviewMode = true
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                // Dark styling is applied at creation and again in update, so a theme switch
                // restyles the existing view without reloading it.
                setInsurancePolicyBackground(isDarkMode)
                configureInsurancePolicyForceDark(isDarkMode)
                // Each finished load triggers the reveal, which shows the view and marks the
                // content as loaded.
                webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView, loadedUrl: String?) {
                        super.onPageFinished(view, loadedUrl)
                        revealInsurancePolicyWebView(view) {
                            contentLoaded = true
                        }
                    }
                }
                // Loading starts before the view is handed to the caller.
                loadUrl(url)
                // 立即回调，让调用方在加载期间持有最新引用
                onWebViewReady(this)
            }
        },
        modifier = Modifier.fillMaxSize(),
        onRelease = { webView -> webView.destroy() },
        update = { webView ->
            webView.setInsurancePolicyBackground(isDarkMode)
            webView.configureInsurancePolicyForceDark(isDarkMode)
            if (webView.url != url) {
                // A new URL cancels any running view animation and hides the view again;
                // onPageFinished for the new page reveals it.
                webView.animate().cancel()
                webView.alpha = 0f
                webView.loadUrl(url)
            }
            onWebViewReady(webView)
        }
    )
    }
}

/**
 * Delegates to the shared first-frame reveal helper and passes the ready callback through.
 */
private fun revealInsurancePolicyWebView(
    view: WebView,
    onReady: () -> Unit
) {
    view.revealWebViewAfterFirstVisualFrame(
        onReady = onReady
    )
}

/**
 * Five-column grid: committed photos first, then pending uploads, then an upload tile while the
 * total is below five.
 */
@Composable
private fun InsurancePolicyImageEditor(
    imgList: List<String>,
    pendingImages: List<CoordinatedImageUpload>,
    onPreview: (Int) -> Unit,
    onDelete: (Int) -> Unit,
    onChoose: () -> Unit,
    onRetry: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The 10 dp start padding applies only when there are no committed photos, in which case the
    // pending cells or the upload tile come first.
    LazyVerticalGrid(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
        columns = GridCells.Fixed(5),
        contentPadding = PaddingValues(
            start = if (imgList.isEmpty()) 10.dp else 0.dp,
            top = 17.dp,
            bottom = 24.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // Keys combine position and URL, so a delete shifts the keys of later items.
        itemsIndexed(
            items = imgList,
            key = { index, item -> "$index-$item" },
        ) { index, item ->
            ImageEditorItemContent(imgList, onPreview, onDelete)(this, index)
        }

        // Pending cells are keyed by upload id, so each keeps its identity while others finish and
        // leave the list.
        itemsIndexed(
            items = pendingImages,
            key = { index, item -> "pending-${item.uploadId}" },
        ) { index, item ->
            CoordinatedImageUploadCell(item, Modifier.size(64.dp), onRetry)
        }

        // The upload tile is offered only while fewer than five images are present
        if (imgList.size + pendingImages.size < MAX_IMAGE_COUNT) {
            item(key = "upload") {
                Image(
                    painter = painterResource(id = R.drawable.upload_img),
                    contentDescription = null,
                    modifier = Modifier
                        .size(64.dp)
                        .clickable { onChoose() },
                )
            }
        }
    }
}

/**
 * Wraps the public overload in a LazyColumn so its content can scroll, and passes the route type
 * as the company name.
 */
@Composable
private fun InsurancePolicyLinkEditor(
    link: String,
    type: String,
    onPaste: () -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
    ) {
        item {
            InsurancePolicyLinkEditor(link = link, companyName = type, onClick = onPaste)
        }
    }
}

/**
 * A tap anywhere in the grey box starts the paste flow.
 */
@Composable
fun InsurancePolicyLinkEditor(link: String, companyName: String, onClick: () -> Unit) {
    Box(Modifier
        .fillMaxWidth()
        .padding(start = 22.dp, top = 25.dp, end = 22.dp, bottom = 0.dp)
        .clip(RoundedCornerShape(4.dp))
        .background(colorResource(id = R.color.color_F0F0F0))
        .clickable {
            onClick()
        }
        .padding(horizontal = 20.dp, vertical = 20.dp)
        .height((140.0).dp), contentAlignment = Alignment.CenterStart) {
        // While no link is set, a grey hint is shown instead of the link
        Text((if (link.isBlank()) "把此车的${if (companyName.isBlank()) "保险" else companyName}电子保单链接粘贴到此处即可随时查看哦。" else link), color = colorResource(id = if (link.isBlank()) R.color.color_A9A9A9 else R.color.color_000000), fontSize = getDisplayService().getFontSize(if (link.isBlank()) (18.0f) else (17.0f)).sp, lineHeight = getDisplayService().getFontSize(if (link.isBlank()) (27.0f) else (25.0f)).sp, overflow = TextOverflow.Ellipsis, maxLines = if (link.isBlank()) Int.MAX_VALUE else 6)
    }
    // The warning below the box is shown whether or not a link is set.
    Text("温馨提示：由于微信、抖音、快手等平台和部分浏览器可能限制打开或不兼容链接形式打开，可能会造成您的链接仅能在优驰本APP上查看；如果您需要客户全网无忧查看，强烈建议您上传图片或PDF文件。", Modifier.padding(start = 22.dp, top = 20.dp, end = 22.dp, bottom = 0.dp), color = colorResource(id = R.color.color_C40000), fontSize = getDisplayService().getFontSize(13.0f).sp, lineHeight = getDisplayService().getFontSize(17.0f).sp)
}

/**
 * In modify mode the bar shows a fixed-width cancel button and a save button that fills the rest.
 * Otherwise it shows only a save button at 88.3% width, centred.
 */
@Composable private fun InsurancePolicyBottomBar(isModify: Boolean, onCancel: () -> Unit, onSave: () -> Unit) {
    Row(Modifier.fillMaxWidth().background(colorResource(id = R.color.color_FFFFFF)).border(0.5.dp, colorResource(id = R.color.color_DCDCDC)).navigationBarsPadding().padding(top = 6.dp, bottom = 6.dp), horizontalArrangement = if (isModify) Arrangement.SpaceBetween else Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        if (isModify) {
            InsurancePolicyButton("取消", color = colorResource(id = R.color.color_A9A9A9), modifier = Modifier.padding(start = 20.dp).width(110.dp), onCancel)
            Spacer(modifier = Modifier.width(10.dp))
        }
        InsurancePolicyButton("保存", color = colorResource(id = R.color.color_C40000), modifier = (if (isModify) Modifier.weight(1f) else Modifier.fillMaxWidth(0.883f)).padding(start = 0.dp, top = 0.dp, end = if (isModify) 20.dp else 0.dp, bottom = 0.dp), onSave)
    }
}

/**
 * A pill button: 42 dp high with a 21 dp corner radius, so the ends are fully rounded.
 */
@Composable
private fun InsurancePolicyButton(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .height(42.dp)
            .clip(RoundedCornerShape(21.dp))
            .background(color)
            .clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_FFFFFF),
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Picks the starting tab and fields from the stored policy, using only its first value to classify
 * it.
 */
private fun InsurancePolicyData.toInitialEditorState(): InsurancePolicyEditorState {
    val link = value.firstOrNull().orEmpty().trim()
    return when {
        // An empty policy becomes an empty link policy on tab 0 with isSave false, so the editor
        // rather than the preview is shown.
        link.isBlank() -> InsurancePolicyEditorState(
            policyData = copy(name = "link", value = emptyList()),
            currentTab = 0,
            isSave = false,
        )
        // Any name other than "link" is treated as photos, and the whole value list becomes the
        // image list.
        name != "link" -> InsurancePolicyEditorState(
            policyData = this,
            currentTab = 1,
            imgList = value,
            showLink = false,
            isSave = true,
        )
        // The ".pdf" check matches anywhere in the string, including a query part, and ignores
        // case.
        link.contains(".pdf", ignoreCase = true) -> InsurancePolicyEditorState(
            policyData = this,
            currentTab = 0,
            pdfUrl = link,
            isSave = true,
        )
        else -> InsurancePolicyEditorState(
            policyData = this,
            currentTab = 2,
            link = link,
            showLink = true,
            isSave = true,
        )
    }
}

/**
 * Dark mode uses the colour rgb(39, 39, 39) behind the page, and light mode uses white.
 */
private fun WebView.setInsurancePolicyBackground(isDarkMode: Boolean) {
    setBackgroundColor(if (isDarkMode) android.graphics.Color.rgb(39, 39, 39) else android.graphics.Color.WHITE)
}

/**
 * forceDark exists only from API 29 (Q); below that, this call leaves the settings as they are.
 */
private fun WebView.configureInsurancePolicyForceDark(isDarkMode: Boolean) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        settings.forceDark = if (isDarkMode) {
            WebSettings.FORCE_DARK_ON
        } else {
            WebSettings.FORCE_DARK_OFF
        }
    }
}

/**
 * Accepts route data nested under "data" or "params", or given flat.
 */
private fun Map<String, Any?>.toInsurancePolicyRouteState(): InsurancePolicyRouteState {
    // The first of these that reads as a map is used.
    val data = get("data").asInsurancePolicyMap()
        ?: get("params").asInsurancePolicyMap()
        ?: this
    val target = data["target"].asInsurancePolicyMap()
    // Records whether the key is present, separately from its value. A present but unreadable
    // value still reads as true because of the default passed below.
    val nativeEditing = data.containsKey("overviewAuth")
    return InsurancePolicyRouteState(
        data["type"].asInsurancePolicyString(),
        data["billId"].asInsurancePolicyLong(),
        data["bookId"].asInsurancePolicyLong(),
        resolveInsurancePolicyData(
            rawValue = data["insurancePolicy"] ?: data["policy"],
        ),
        if (data.containsKey("modifyAuth")) {
            // An absent key grants modify permission, but a present value that is not true, "true"
            // or a non-zero number denies it; for example, null gives false.
            data["modifyAuth"].asInsurancePolicyBoolean()
        } else {
            true
        },
        data["event"].asInsurancePolicyString().ifBlank {
            // The callback id is read from "event" first and from "callbackId" when that is blank.
            data["callbackId"].asInsurancePolicyString()
        },
        target?.get("name").asInsurancePolicyString(),
        target != null,
        data["closed"].asInsurancePolicyBoolean(),
        nativeEditing,
        data["overviewAuth"].asInsurancePolicyBoolean(true),
    )
}

/**
 * For example, bookId 3, billId 7, callbackId "cb" and an empty type give
 * "insurance-policy:3:7:cb:".
 */
private fun InsurancePolicyRouteState.pageCacheKey(): String {
    return "insurance-policy:$bookId:$billId:$callbackId:$type"
}

/**
 * Turns whatever the route carries under "insurancePolicy" or "policy" into policy data. Null,
 * blank and unusable input all yield the default InsurancePolicyData().
 */
private fun resolveInsurancePolicyData(rawValue: Any?): InsurancePolicyData {
    if (rawValue == null || rawValue == JSONObject.NULL) {
        return InsurancePolicyData()
    }
    // A string is trimmed and parsed as JSON. If parsing throws or yields null, the string itself
    // is kept.
    val value = (rawValue as? String)?.trim()?.let { text ->
        if (text.isBlank()) {
            return InsurancePolicyData()
        }
        runCatching { JSONTokener(text).nextValue() }
            .getOrNull()
            ?: text
    } ?: rawValue
    // Map-shaped input keeps its "value" list, and its "name" is narrowed to two kinds.
    val rawMap = value.asInsurancePolicyMap()
    if (rawMap != null) {
        val typeField = rawMap["name"].asInsurancePolicyString().trim()
        // Any name except "link", including a missing one, becomes "img".
        val normalizedType = if (typeField == "link") "link" else "img"
        val rawUrl = rawMap["value"].asInsurancePolicyStringList()
        // The list reader already drops blank items, so this test rejects a policy whose "value"
        // list is empty.
        return if (rawUrl.firstOrNull().orEmpty().isBlank()) {
            InsurancePolicyData()
        } else {
            InsurancePolicyData(normalizedType, rawUrl)
        }
    }
    // Input that is not map-shaped is accepted only as a single http or https string.
    val string = value.asInsurancePolicyString().trim()
    return if (string.isHttpUrl()) {
        InsurancePolicyData("link", listOf(string))
    } else {
        InsurancePolicyData()
    }
}

/**
 * Reads the share response's "data" into link, title, summary and image URL, trying several key
 * names for the link and the summary.
 */
private fun Any?.toInsurancePolicyShareData(): InsurancePolicyShareData {
    // A string that already starts with http or https becomes the link directly, with every other
    // field left at its default.
    val payload = if (this is String) {
        val text = trim()
        if (text.isHttpUrl()) {
            return InsurancePolicyShareData(text)
        }
        // Any other string is parsed as JSON; if parsing fails, it stays a string, does not read
        // as a map, and yields empty share data.
        runCatching { JSONTokener(text).nextValue() }.getOrNull() ?: this
    } else {
        this
    }
    val map = payload.asInsurancePolicyMap() ?: return InsurancePolicyShareData()
    // For example, a map holding only "url" and "desc" gives href from "url" and summary from
    // "desc", with title and imageUrl blank.
    val url = map["href"].asInsurancePolicyString()
        .ifBlank { map["url"].asInsurancePolicyString() }
        .ifBlank { map["shareUrl"].asInsurancePolicyString() }
        .ifBlank { map["link"].asInsurancePolicyString() }
        .ifBlank { map["webUrl"].asInsurancePolicyString() }
    val summary = map["summary"].asInsurancePolicyString()
        .ifBlank { map["desc"].asInsurancePolicyString() }
        .ifBlank { map["content"].asInsurancePolicyString() }
    return InsurancePolicyShareData(
        url,
        map["title"].asInsurancePolicyString(),
        summary,
        map["imageUrl"].asInsurancePolicyString(),
    )
}

// PDF links are opened through the web PDF viewer page.
private fun String.toInsurancePolicyLinkPath(): String {
    // The whole string is URL-encoded as UTF-8 and passed as the viewer's url query parameter.
    // Links without ".pdf" are returned unchanged.
    return if (contains(".pdf", ignoreCase = true)) {
        "$INSURANCE_POLICY_PDF_VIEWER_URL?url=${URLEncoder.encode(this, Charsets.UTF_8.name())}"
    } else {
        this
    }
}

/**
 * Appends the thumbnail suffix only when the URL has no query yet; a URL that already contains "?"
 * is returned unchanged.
 */
fun String.toInsurancePolicyThumbUrl(): String {
    return if (contains("?")) {
        this
    } else {
        "$this$INSURANCE_POLICY_THUMB_SUFFIX"
    }
}

private fun String.isHttpUrl(): Boolean {
    return startsWith("http://", ignoreCase = true) || startsWith("https://", ignoreCase = true)
}

/**
 * For example, name "img" with values a and b serializes to a JSON object with "name": "img" and
 * "value": ["a", "b"].
 */
private fun InsurancePolicyData.toJsonString(): String {
    return JSONObject()
        .put("name", name)
        .put("value", JSONArray(value))
        .toString()
}

private const val INSURANCE_POLICY_THUMB_SUFFIX = "?x-oss-process=style/suoluetu"
private const val INSURANCE_POLICY_PDF_VIEWER_URL = "https://www.policy-viewer.example/pdf/pdf.html"

// Falls back to "status" when the response carries no usable "code".
@JvmName("responseCodeOf")
private fun Map<String, Any?>.responseCode() = asInsurancePolicyInt(this["code"], asInsurancePolicyInt(this["status"]))

/**
 * Reads only "msg". Numbers and booleans are turned into text, and a blank message is kept, not
 * replaced by the default.
 */
@JvmName("responseMessageOf")
private fun Map<String, Any?>.responseMessage(defaultValue: String) = asInsurancePolicyString(this["msg"], defaultValue)

// The same readers in receiver form, as most of the page calls them.
@JvmName("asInsurancePolicyMapOf")
private fun Any?.asInsurancePolicyMap(): Map<String, Any?>? = asInsurancePolicyMap(this)
/**
 * Each receiver form gets its own JVM name because it would otherwise compile to the same static
 * signature as the parameter form it calls, for example asInsurancePolicyString(Object, String).
 */
@JvmName("asInsurancePolicyStringOf")
private fun Any?.asInsurancePolicyString(defaultValue: String = ""): String = asInsurancePolicyString(this, defaultValue)
@JvmName("asInsurancePolicyLongOf")
private fun Any?.asInsurancePolicyLong(defaultValue: Long = 0L): Long = asInsurancePolicyLong(this, defaultValue)
@JvmName("asInsurancePolicyBooleanOf")
private fun Any?.asInsurancePolicyBoolean(defaultValue: Boolean = false): Boolean = asInsurancePolicyBoolean(this, defaultValue)
@JvmName("asInsurancePolicyStringListOf")
private fun Any?.asInsurancePolicyStringList(): List<String> = asInsurancePolicyStringList(this)

/**
 * Converts Maps, JSONObjects and JSON text into a Map with String keys and plain Kotlin values.
 * Map keys are stringified with toString, and unparsable text gives null.
 */
private fun asInsurancePolicyMap(value: Any?): Map<String, Any?>? {
	return when (value) {
		null -> null
		JSONObject.NULL -> null
		is Map<*, *> -> value.entries.associate { entry -> entry.key.toString() to normalizeInsurancePolicyJsonValue(entry.value) }
		is JSONObject -> value.toInsurancePolicyMapValue()
		is String -> runCatching { asInsurancePolicyMap(JSONTokener(value.trim()).nextValue()) }.getOrNull()
		else -> null
	}
}

/**
 * Walks the object's keys and normalizes each value, so nested objects and arrays become Maps and
 * Lists.
 */
private fun JSONObject.toInsurancePolicyMapValue(): Map<String, Any?> {
	return buildMap {
		val keys = keys()
		while (keys.hasNext()) {
			val key = keys.next()
			put(key, normalizeInsurancePolicyJsonValue(opt(key)))
		}
	}
}

private fun JSONArray.toInsurancePolicyListValue(): List<Any?> {
	return buildList {
		for (index in 0 until length()) add(normalizeInsurancePolicyJsonValue(opt(index)))
	}
}

/**
 * JSONObject.NULL becomes Kotlin null, and nested JSON containers are converted recursively; other
 * values pass through unchanged.
 */
private fun normalizeInsurancePolicyJsonValue(value: Any?): Any? {
	return when (value) {
		null -> null
		JSONObject.NULL -> null
		is JSONObject -> value.toInsurancePolicyMapValue()
		is JSONArray -> value.toInsurancePolicyListValue()
		else -> value
	}
}

/**
 * Strings pass through unchanged, and numbers and booleans use toString; for example, 12 gives
 * "12" and 1.5 gives "1.5". Maps, lists and other objects fall back to the default.
 */
private fun asInsurancePolicyString(value: Any?, defaultValue: String = ""): String {
	return when (value) {
		null -> defaultValue
		JSONObject.NULL -> defaultValue
		is String -> value
		is Number, is Boolean -> value.toString()
		else -> defaultValue
	}
}

/**
 * Numbers are truncated and strings go through Double, so "12.9" gives 12 and "abc" gives the
 * default. true gives 1.
 */
private fun asInsurancePolicyLong(value: Any?, defaultValue: Long = 0L): Long {
	return when (value) {
		is Number -> value.toLong()
		is String -> value.toDoubleOrNull()?.toLong() ?: defaultValue
		is Boolean -> if (value) 1L else 0L
		else -> defaultValue
	}
}

/**
 * Same rules as the Long reader, narrowed to Int; the response-code readers use it.
 */
private fun asInsurancePolicyInt(value: Any?, defaultValue: Int = 0): Int {
	return when (value) {
		is Number -> value.toInt()
		is String -> value.toDoubleOrNull()?.toInt() ?: defaultValue
		is Boolean -> if (value) 1 else 0
		else -> defaultValue
	}
}

/**
 * Any string gives true or false, never the default: "TRUE" and " 1 " give true, and "yes" gives
 * false. Non-zero numbers give true, and null or other types give the default.
 */
private fun asInsurancePolicyBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
	return when (value) {
		is Boolean -> value
		is Number -> value.toInt() != 0
		is String -> value.trim().lowercase(Locale.ROOT).let { it == "true" || it == "1" }
		else -> defaultValue
	}
}

/**
 * Lists and JSONArrays keep trimmed, non-blank items, and items that are maps or lists read as
 * blank and are dropped. Other single values such as 5 become a one-item list like ["5"].
 */
private fun asInsurancePolicyStringList(value: Any?): List<String> {
	return when (value) {
		null -> emptyList()
		JSONObject.NULL -> emptyList()
		is List<*> -> value.mapNotNull { item -> asInsurancePolicyString(item).trim().takeIf { it.isNotBlank() } }
		is JSONArray -> buildList {
			// Reads by index with opt, so JSON nulls read as blank and are skipped.
			for (index in 0 until value.length()) {
				val item = asInsurancePolicyString(value.opt(index)).trim()
				if (item.isNotBlank()) add(item)
			}
		}
		// A string may hold a JSON array; if it does not parse, the string itself is the single entry.
		is String -> value.trim().let { normalized ->
			if (normalized.isBlank()) {
				emptyList()
			} else {
				runCatching { asInsurancePolicyStringList(JSONTokener(normalized).nextValue()) }.getOrElse { listOf(normalized) }
			}
		}
		else -> listOf(asInsurancePolicyString(value)).filter { it.isNotBlank() }
	}
}
