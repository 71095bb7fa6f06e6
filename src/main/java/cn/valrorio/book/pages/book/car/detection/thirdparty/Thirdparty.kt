/*
 * Builds the screen for one bill's third-party inspection report, which can be images, a web link
 * or a PDF link, and lets the user view, edit, save, bind, delete and share it. Route parameters
 * are parsed into a route state, and that state seeds a set of remembered state holders in
 * ThirdpartyPage. Those holders are passed by reference into top-level functions, which check
 * permissions, show dialogs and launch coroutines on the page scope. The page shows a preview once
 * a saved report exists and editing is off; otherwise it shows a three-tab editor, and
 * buildSyncedPdf folds the tabs back into one report value on save. Coercion helpers at the end
 * turn maps, JSON objects and JSON text from routes and responses into typed values with
 * fallbacks.
 */
package cn.valrorio.book.pages.book.car.detection.thirdparty

import androidx.compose.runtime.Composable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.pages.book.car.detection.isZhongyunchuangDetection
import cn.valrorio.book.services.ReliableImageUploadCoordinator
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PromptBlockEffect
import cn.valrorio.common.components.ShareDrawer
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.components.rememberPromptBlockOwner
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import java.net.URLEncoder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.State
import kotlinx.coroutines.delay
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.ShareDrawerItem
import cn.valrorio.common.components.ShareDrawerOptions
import cn.valrorio.common.components.ShareDrawerTopSlot
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.layout.ContentScale
import cn.valrorio.common.utils.rememberLongImageRequest
import coil.compose.AsyncImage
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import cn.valrorio.book.services.CoordinatedImageUpload
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.book.components.CoordinatedImageUploadCell
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.HorizontalDivider
import android.annotation.SuppressLint
import android.os.Build
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.viewinterop.AndroidView
import cn.valrorio.common.utils.revealWebViewAfterFirstVisualFrame
import org.json.JSONArray
import org.json.JSONObject

    private const val API_BIND_REPORT = "bill/bind/detectionReport"
    private const val API_GET_REPORT = "bill/get/detectionReport"
    private const val API_UPLOAD_REPORT = "bill/upload/detectionReport"
    private const val API_SHARE_TOKEN = "bill/get/share/detectionToken"
    private const val PDF_VIEWER_PREFIX = "https://viewer.example/pdf/pdf.html?url="
    private const val ROUTE_IMAGE_PREVIEW = "pages/common/image-preview/image-preview"
    private const val ROUTE_SHARE_SELECTOR = "pages/book/common/muti-selector/muti-selector"
    /**
     * Cap on report images. The upload merge truncates the list to this many URLs, and the image
     * tab drops its upload tile once chosen plus pending images reach it.
     */
    private const val MAX_IMAGE_COUNT = 20

    // 微信场景值：0=session, 1=timeline
    private const val WX_SCENE_SESSION = 0
    private const val WX_SCENE_TIMELINE = 1

    /**
     * Each of the three route entry points forwards its params and callbacks unchanged, and all of
     * them end in Thirdparty.
     */
    @Composable
    fun CashbookCarDetectionThirdpartyPageBuilder(
        params: Map<String, Any> = emptyMap(),
        onBack: () -> Unit = {},
        onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
    ) { BookCarDetectionThirdpartyThirdpartyPage(params, onBack, onNavigate) }

    @Composable
    fun BookCarDetectionThirdpartyThirdpartyPage(
        params: Map<String, Any> = emptyMap(),
        onBack: () -> Unit = {},
        onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
    ) { Thirdparty(params, onBack, onNavigate) }

    @Composable
    fun BookCarDetectionThirdpartyPage(
        params: Map<String, Any> = emptyMap(),
        onBack: () -> Unit = {},
        onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
    ) { Thirdparty(params, onBack, onNavigate) }

    /**
     * Common target of the entry points above. The Map<String, Any> it receives is accepted where
     * ThirdpartyPage expects Map<String, Any?> because Kotlin's read-only Map is covariant in its
     * value type.
     */
    @Composable
    fun Thirdparty(
        params: Map<String, Any> = emptyMap(),
        onBack: () -> Unit = {},
        onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
    ) {
        ThirdpartyPage(params, onBack, onNavigate)
}

/**
 * Owns all state of the report page. Route state is parsed once per params, and every editable
 * value lives in a remembered holder keyed on that route state. The holders are handed by
 * reference to the top-level handlers below, which read and write them when the user acts. New
 * params rebuild every keyed holder. The logger, the share drawer controller, overviewAuthStore
 * and the two local path holders are remembered without keys, so they survive a route change.
 */
@Composable
private fun ThirdpartyPage(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    val logger = remember { Logger("ThirdpartyReport") }
    // Evaluated again only when params change. It is passed to the load and save requests, and to
    // the primary-button handler in its disableMonitorEnabled position.
    val isZhongyunchuang = remember(params) { params.isZhongyunchuangDetection() }
    val scope = rememberCoroutineScope()
    // rememberUpdatedState lets coroutines and dialog callbacks that started earlier still call
    // the newest onBack and onNavigate the caller supplied.
    val latestOnBack = rememberUpdatedState(onBack)
    val latestOnNavigate = rememberUpdatedState(onNavigate)
    val routeState = remember(params) { params.toThirdpartyRouteState() }
    // Upload queue key built from the book and bill ids: book 7 and bill 42 give
    // "detection-thirdparty:7:42", so uploads of different bills never share a queue. The key is
    // rebuilt only when either id changes.
    val imageUploadKey = remember(routeState.billId, routeState.bookId) {
        "detection-thirdparty:" + routeState.bookId + ":" + routeState.billId
    }
    // Read on every composition. The merge effect below and the edit panel's pending cells both
    // work from this list.
    val imageUploads = ReliableImageUploadCoordinator.items(imageUploadKey)
    val shareDrawerController = remember { ShareDrawerController() }
    // This holder and the ones after it are keyed on routeState, so new route params recreate
    // them. The route effect below then writes the route values into them again.
    val billId = remember(routeState) { mutableStateOf(routeState.billId) }
    val bookId = remember(routeState) { mutableStateOf(routeState.bookId) }
    val info = remember(routeState) { mutableStateOf(ThirdpartyInfo()) }
    val report = remember(routeState) { mutableStateOf(routeState.report) }
    val pdf = remember(routeState) { mutableStateOf(routeState.pdf.normalized()) }
    // Starts on tab 2, the PDF tab, until applyPdf picks the tab that matches the loaded report.
    val currentTabIndex = remember(routeState) { mutableIntStateOf(2) }
    val link = remember(routeState) { mutableStateOf("") }
    val pdfUrl = remember(routeState) { mutableStateOf("") }
    val imgList = remember(routeState) { mutableStateOf(emptyList<String>()) }
    // Stays false until the route effect has filled the form. Both the upload merge and the
    // unsaved-changes snapshot wait on it.
    val formInitialized = remember(routeState) { mutableStateOf(false) }

    // Move finished uploads into the image list (at most 20 images), then mark them consumed.
    LaunchedEffect(imageUploadKey, imageUploads, formInitialized.value) {
        // Waiting matters because applyPdf empties imgList, so URLs merged before it ran would be
        // wiped out.
        if (!formInitialized.value) {
            return@LaunchedEffect
        }
        val succeeded = imageUploads.filter { it.success }
        // Only URLs not already in the list are appended, so an upload seen again on a later run
        // of the effect is not added twice.
        val newUrls = succeeded.map { it.url }.filter { !imgList.value.contains(it) }
        if (newUrls.isNotEmpty()) {
            // Example: 18 images plus 3 new URLs make 21, and take keeps the first 20, so the last
            // new URL is left out.
            imgList.value = (imgList.value + newUrls).take(MAX_IMAGE_COUNT)
        }
        // Every succeeded upload is consumed here, including any that the cap left out of the
        // list.
        succeeded.forEach { ReliableImageUploadCoordinator.consume(imageUploadKey, it.uploadId) }
    }

    val status = remember(routeState) {
        val routeStatus = routeState.pdf.status
        // A blank route status starts as "非", the "no" answer to the accident question. The route
        // effect later writes the route status through applyPdf as it is, which may be blank; the
        // editor still shows blank as "非".
        mutableStateOf(if (routeStatus.isBlank()) "非" else routeStatus)
    }
    val isSave = remember(routeState) { mutableStateOf(false) }
    val isEditing = remember(routeState) { mutableStateOf(false) }
    // Initial bind flag from the route. The modify-mode bottom save uses it to choose save type 1
    // or 0.
    val isBind = remember(routeState) { mutableStateOf(routeState.isBind) }
    val shareTypes = remember(routeState) { mutableStateOf(listOf("检测报告")) }
    val modifyAuthority = remember(routeState) { mutableStateOf(routeState.modifyAuthority) }
    val closed = remember(routeState) { mutableStateOf(routeState.closed) }
    val hasTarget = remember(routeState) { mutableStateOf(routeState.hasTarget) }
    val targetName = remember(routeState) { mutableStateOf(routeState.target.name) }
    // hasOverviewAuthOverride records whether the route carried an overviewAuth key at all.
    // overviewAuthOverride holds its value, which overviewAuth then uses in place of
    // overviewAuthStore.
    val hasOverviewAuthOverride = remember(routeState) { mutableStateOf(routeState.hasOverviewAuthOverride) }
    val overviewAuthOverride = remember(routeState) { mutableStateOf(routeState.overviewAuthOverride) }
    // Not keyed on the route. The route effect resets it to true whenever no override is given,
    // and checkOverviewAuth falls back to it when no override exists.
    val overviewAuthStore = remember { mutableStateOf(true) }
    // The cancel point for modify mode. cancelModify restores from it, saveReport replaces it
    // after a successful save, and entering modify mode overwrites it with the current report.
    val savedPdfSnapshot = remember(routeState) { mutableStateOf(routeState.pdf.normalized()) }
    // These two holders go to the share selector and to the page's disposer. They live for the
    // whole page, not per route.
    val localPdfPath = remember { mutableStateOf("") }
    val localSharePath = remember { mutableStateOf("") }

    LaunchedEffect(routeState) {
        // Invalid params show the route's error and leave at once. No state is filled and
        // formInitialized stays false, so the upload merge never runs.
        if (!routeState.valid) {
            Uni.showFailToast(routeState.errorMessage)
            latestOnBack.value()
            return@LaunchedEffect
        }
        billId.value = routeState.billId
        bookId.value = routeState.bookId
        report.value = routeState.report
        pdf.value = routeState.pdf.normalized()
        isBind.value = routeState.isBind
        modifyAuthority.value = routeState.modifyAuthority
        closed.value = routeState.closed
        hasTarget.value = routeState.hasTarget
        targetName.value = routeState.target.name
        hasOverviewAuthOverride.value = routeState.hasOverviewAuthOverride
        overviewAuthOverride.value = routeState.overviewAuthOverride
        // Without an override the fallback store goes back to true, so a store value from an
        // earlier route does not carry over.
        if (!routeState.hasOverviewAuthOverride) {
            overviewAuthStore.value = true
        }
        // Clears the tab fields and picks a tab from the route report. Because of the argument
        // order, link takes applyPdf's web-link slot, pdfUrl its PDF-link slot and isSave its
        // visible flag.
        applyPdf(link, pdfUrl, imgList, status, isSave, currentTabIndex, pdf, routeState.pdf)
        savedPdfSnapshot.value = routeState.pdf.normalized()
        // Launches the detail load on the page scope and returns at once. formInitialized is
        // therefore set before the response arrives.
        loadReportInfo(scope, report, info, logger, isZhongyunchuang, latestOnBack)
        // Set only after applyPdf has run. The next composition then snapshots the route-filled
        // values as the unsaved-changes baseline.
        formInitialized.value = true
        reportBehavior(scope, "查看", "外部检测报告")
    }

    // Keyed on Unit, so it is set up once per page. The result ShareSelectorDisposer builds from
    // the two local path holders is what gets disposed when the page leaves composition.
    DisposableEffect(Unit) {
        ShareSelectorDisposer(localPdfPath, localSharePath)
    }

    // Watches the four editable values. The list is compared element by element, so undoing a
    // change clears the flag again.
    val hasUnsavedChanges = rememberHasUnsavedChanges(
        listOf(report.value, pdf.value, imgList.value, status.value),
        formInitialized.value,
        routeState,
    )
    PromptBlockEffect(
        rememberPromptBlockOwner("car-thirdparty-report"),
        hasUnsavedChanges,
        "外部检测报告编辑中",
    )

    Box(
        modifier = Modifier.fillMaxSize().background(colorResource(cn.valrorio.book.R.color.color_FFFFFF)),
    ) {
        Column(
            modifier = Modifier.fillMaxSize().background(colorResource(cn.valrorio.book.R.color.color_FFFFFF)),
        ) {
            // The save offered for unsaved changes runs the same handler as the primary title-bar
            // button. That handler saves in modify mode, shares when a report is saved, and
            // otherwise saves and binds.
            NavBar(
                title = "外部检测报告",
                onBackClick = latestOnBack.value,
                rightButton = {
                    ThirdpartyPageRightButtonContent(
                        isEditing, closed, hasTarget, hasOverviewAuthOverride, overviewAuthOverride, targetName,
                        modifyAuthority, currentTabIndex, link, pdfUrl, imgList, status, pdf, scope,
                        isZhongyunchuang, billId, bookId, savedPdfSnapshot, report, latestOnBack, logger,
                        shareTypes, shareDrawerController, latestOnNavigate, isSave, overviewAuthStore,
                        localPdfPath, localSharePath,
                    )
                },
                confirmUnsavedChanges = hasUnsavedChanges,
                onSaveUnsavedChanges = {
                    thirdpartyPageOnPrimaryRightClick(
                        isEditing, scope, closed, hasTarget, hasOverviewAuthOverride, overviewAuthOverride,
                        overviewAuthStore, targetName, modifyAuthority, currentTabIndex, link, pdfUrl, imgList,
                        status, pdf, logger, isZhongyunchuang, billId, bookId, savedPdfSnapshot, report,
                        latestOnBack, shareDrawerController, shareTypes, localPdfPath, localSharePath,
                        latestOnNavigate,
                    )
                },
            )
            // Preview needs a saved first value, editing off and isSave on. Any other case shows
            // the tabbed editor.
            if (showPreviewMode(pdf, isEditing, isSave)) {
                ThirdpartyPreviewContent(
                    pdf.value,
                    shareUrl(link, pdfUrl),
                    imgList.value,
                    { url -> previewImage(imgList, latestOnNavigate, url) },
                    Modifier.weight(1f),
                )
            } else {
                // Pending cells show only uploads that have not succeeded. Succeeded uploads reach
                // imgList through the merge effect instead.
                ThirdpartyEditContent(
                    currentTabIndex.intValue,
                    status.value,
                    link.value,
                    pdfUrl.value,
                    imgList.value,
                    imageUploads.filter { !it.success },
                    { index -> thirdpartyPageSelectSourceType(currentTabIndex, pdf, index) },
                    {
                        thirdpartyPageToggleReportResult(
                            closed, hasTarget, hasOverviewAuthOverride, overviewAuthOverride, overviewAuthStore,
                            targetName, status,
                        )
                    },
                    {
                        chooseImages(
                            imageUploads, closed, hasTarget, hasOverviewAuthOverride, overviewAuthOverride,
                            overviewAuthStore, targetName, modifyAuthority, imgList, imageUploadKey,
                        )
                    },
                    { uploadId -> retryImage(imageUploadKey, uploadId) },
                    { url -> previewImage(imgList, latestOnNavigate, url) },
                    { index ->
                        deleteImage(
                            closed, hasTarget, hasOverviewAuthOverride, overviewAuthOverride, overviewAuthStore,
                            targetName, imgList, index,
                        )
                    },
                    {
                        pasteReportLink(
                            closed, hasTarget, hasOverviewAuthOverride, overviewAuthOverride, overviewAuthStore,
                            targetName, modifyAuthority, link,
                        )
                    },
                    {
                        choosePdf(
                            closed, hasTarget, hasOverviewAuthOverride, overviewAuthOverride, overviewAuthStore,
                            targetName, modifyAuthority, scope, logger, pdfUrl,
                        )
                    },
                    {
                        deletePdf(
                            closed, hasTarget, hasOverviewAuthOverride, overviewAuthOverride, overviewAuthStore,
                            targetName, modifyAuthority, pdfUrl,
                        )
                    },
                    Modifier.weight(1f),
                )
            }
            // The bar is driven by the same preview test as the body, in the same composition, so
            // its buttons match what is shown above.
            ThirdpartyBottomBar(
                showPreviewMode(pdf, isEditing, isSave),
                modifyAuthority.value,
                isEditing.value,
                bindButtonText(report),
                isBind.value,
                {
                    deleteReport(
                        closed, hasTarget, hasOverviewAuthOverride, overviewAuthOverride, overviewAuthStore,
                        targetName, modifyAuthority, scope, logger, isZhongyunchuang, billId, bookId, latestOnBack,
                    )
                },
                {
                    bindReport(
                        closed, hasTarget, hasOverviewAuthOverride, overviewAuthOverride, overviewAuthStore,
                        targetName, report, scope, logger, billId, latestOnBack,
                    )
                },
                {
                    // Save only: saveReport gets type 0 and sends no report-change event unless a
                    // bound report was saved empty.
                    saveReport(
                        scope, closed, hasTarget, hasOverviewAuthOverride, overviewAuthOverride, overviewAuthStore,
                        targetName, modifyAuthority, currentTabIndex, link, pdfUrl, imgList, status, pdf, isEditing,
                        logger, isZhongyunchuang, billId, bookId, savedPdfSnapshot, report, latestOnBack, 0,
                    )
                },
                {
                    // Save and bind: type 1, after which saveReport fires the report-change event
                    // with the bill id.
                    saveReport(
                        scope, closed, hasTarget, hasOverviewAuthOverride, overviewAuthOverride, overviewAuthStore,
                        targetName, modifyAuthority, currentTabIndex, link, pdfUrl, imgList, status, pdf, isEditing,
                        logger, isZhongyunchuang, billId, bookId, savedPdfSnapshot, report, latestOnBack, 1,
                    )
                },
                {
                    // Cancel copies the last saved report back into the tab fields and leaves
                    // modify mode.
                    cancelModify(
                        savedPdfSnapshot, link, pdfUrl, imgList, status, isSave, currentTabIndex, pdf, isEditing,
                    )
                },
                {
                    // A modified report that is bound stays bound (save type 1).
                    saveReport(
                        scope, closed, hasTarget, hasOverviewAuthOverride, overviewAuthOverride,
                        overviewAuthStore, targetName, modifyAuthority, currentTabIndex, link, pdfUrl, imgList,
                        status, pdf, isEditing, logger, isZhongyunchuang, billId, bookId, savedPdfSnapshot, report,
                        latestOnBack, if (isBind.value) 1 else 0,
                    )
                },
            )
        }
        // Placed after the Column inside the Box, so the drawer draws above the page content.
        ShareDrawer(shareDrawerController)
    }
}

// Unsaved once the form is filled from the route and the watched values differ from how they stood then; a new route
// takes a new snapshot.
@Composable
private fun rememberHasUnsavedChanges(values: List<Any?>, initialized: Boolean, routeKey: Any?): Boolean {
    // The remember key includes initialized, so the snapshot is the list from the first
    // composition after initialized turns true. Before that the function returns false. Example:
    // toggling status from "非" to "是" makes the lists differ, and toggling back makes them equal
    // again.
    val initialValues = remember(routeKey, initialized) { values }
    return initialized && values != initialValues
}

/**
 * Plain accessors that read or write a state value directly. Their names only hint at the caller's
 * field: showPreviewMode, for example, passes isEditing to getLockedFlag and isSave to
 * getVisibleFlag.
 */
private fun getLongState(state: MutableState<Long>): Long = state.value

private fun setLongState(state: MutableState<Long>, value: Long) {
  state.value = value
}

private fun getSecondLongState(state: MutableState<Long>): Long = state.value

private fun setSecondLongState(state: MutableState<Long>, value: Long) {
  state.value = value
}

private fun getInfoState(state: MutableState<ThirdpartyInfo>): ThirdpartyInfo = state.value

private fun getReportState(state: MutableState<ThirdpartyReport>): ThirdpartyReport = state.value

private fun getPdfState(state: MutableState<ThirdpartyPdf>): ThirdpartyPdf = state.value

private fun getIntState(state: MutableIntState): Int = state.intValue

private fun getUrlState(state: MutableState<String>): String = state.value

private fun getLinkState(state: MutableState<String>): String = state.value

private fun getListState(state: MutableState<List<String>>): List<String> = state.value

private fun getEditingFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setEditingFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun getTextState(state: MutableState<String>): String = state.value

private fun getVisibleFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setVisibleFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun getLockedFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setLockedFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun getSavingFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setSavingFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun getPhotoListState(state: MutableState<List<String>>): List<String> = state.value

private fun getModifyFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setModifyFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun getClosedFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setClosedFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun getOtherUserFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setOtherUserFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun getOwnerNameState(state: MutableState<String>): String = state.value

private fun getOverviewFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setOverviewFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun getPreviewFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setPreviewFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun getSyncFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setSyncFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun getSyncedPdfState(state: MutableState<ThirdpartyPdf>): ThirdpartyPdf = state.value

private fun getFileNameState(state: MutableState<String>): String = state.value

private fun getDisplayNameState(state: MutableState<String>): String = state.value

/**
 * Reads the runtime user id from the user service each time it is called.
 */
internal fun currentUserId(): Long = getUserService().runtimeUserId

/**
 * A report counts as saved only if its first value is non-blank. An empty list or a blank first
 * entry both give false.
 */
private fun hasSavedReport(state: MutableState<ThirdpartyPdf>): Boolean = getPdfState(state).value.firstOrNull().orEmpty().isNotBlank()

private fun showPreviewMode(pdfState: MutableState<ThirdpartyPdf>, editingState: MutableState<Boolean>, visibleState: MutableState<Boolean>): Boolean = hasSavedReport(pdfState) && !getLockedFlag(editingState) && getVisibleFlag(visibleState)

/**
 * The page passes isEditing as savingState, so the text is "保存" while editing, "分享" once a report
 * is saved, and "保存并绑定" otherwise.
 */
private fun primaryRightText(savingState: MutableState<Boolean>, pdfState: MutableState<ThirdpartyPdf>): String = when {
        getLockedFlag(savingState) -> "保存"
        hasSavedReport(pdfState) -> "分享"
        else -> "保存并绑定"
    }

/**
 * The modify button appears only for a saved report, when editing is off and the user may modify.
 */
private fun showSecondaryRightButton(pdfState: MutableState<ThirdpartyPdf>, editingState: MutableState<Boolean>, modifyState: MutableState<Boolean>): Boolean = hasSavedReport(pdfState) && !getLockedFlag(editingState) && getModifyFlag(modifyState)

/**
 * Bound means bindId equals reportId. Two zero ids are equal as well, so a report with neither id
 * shows "取消绑定".
 */
private fun bindButtonText(reportState: MutableState<ThirdpartyReport>): String = if (getReportState(reportState).bindId == getReportState(reportState).reportId) "取消绑定" else "绑定此报告"

/**
 * Picks the link the preview shows. The page passes link first, so a set web link is returned
 * unchanged. Otherwise a set PDF link is URL-encoded as UTF-8 into a viewer page address. With
 * neither set the result is empty, and the preview then shows its no-report notice.
 */
private fun shareUrl(urlState: MutableState<String>, linkState: MutableState<String>): String = when {
        getUrlState(urlState).isNotBlank() -> getUrlState(urlState)
        getLinkState(linkState).isNotBlank() -> "https://www.vehicle-ledger.example/pdf/pdf.html?url=${URLEncoder.encode(getLinkState(linkState), "UTF-8")}"
        else -> ""
    }

/**
 * Order decides the result: a closed vehicle beats everything, then viewing as another member,
 * then an explicit route override. The fallback store counts only when there is no override.
 * Example: closed false, no target and an override of false give false, even when the store is
 * true.
 */
private fun overviewAuth(closedState: MutableState<Boolean>, otherUserState: MutableState<Boolean>, overviewState: MutableState<Boolean>, previewState: MutableState<Boolean>, syncState: MutableState<Boolean>): Boolean = when {
        getClosedFlag(closedState) -> false
        getOtherUserFlag(otherUserState) -> false
        getOverviewFlag(overviewState) -> getPreviewFlag(previewState)
        else -> getSyncFlag(syncState)
    }

/**
 * The title is always "提示". Callers set only the content, the button labels and whether a cancel
 * button appears.
 */
internal fun showAlertDialog(content: String, confirmText: String = "确定", cancelText: String = "取消", showCancel: Boolean = false, confirmCallback: () -> Unit = {}, cancelCallback: () -> Unit = {}) {
    // The dialog has no cancel button by default, and any result other than confirm runs cancelCallback.
    Uni.showModal("提示", content, confirmText = confirmText, cancelText = cancelText, showCancel = showCancel) {
        if (it.confirm) confirmCallback() else cancelCallback()
    }
}

/**
 * Checks the same conditions in the same order as overviewAuth to choose its alert. When the
 * override or the store is what refused, the alert tells the user that the overview ledger is
 * view-only. Callers must stop when it returns false, since the alert does not block.
 */
internal fun checkOverviewAuth(closedState: MutableState<Boolean>, otherUserState: MutableState<Boolean>, overviewState: MutableState<Boolean>, previewState: MutableState<Boolean>, syncState: MutableState<Boolean>, ownerNameState: MutableState<String>): Boolean {
    if (overviewAuth(closedState, otherUserState, overviewState, previewState, syncState)) return true
    val message = when {
        getClosedFlag(closedState) -> "该车辆已封账！仅限查看无法修改；如需修改请联系账本管理员解封之后再操作。"
        getOtherUserFlag(otherUserState) -> "您正在以${getOwnerNameState(ownerNameState).ifBlank { "目标成员" }}的身份查看车辆无法操作！"
        else -> "总览账本仅可查看信息！如需修改/删除/新增信息请切换到对应的账本里操作。"
    }
    showAlertDialog(message)
    return false
}

/**
 * The permission name is appended to the toast, for example "修改检测报告" after the fixed prefix.
 */
internal fun checkModifyPermission(modifyState: MutableState<Boolean>, permissionName: String): Boolean {
    if (getModifyFlag(modifyState)) return true
    Uni.showToast("您暂无权限$permissionName")
    return false
}

// Display mode in intState: 0 = image list, 1 = web link, 2 = PDF link
private fun applyPdf(urlState: MutableState<String>, linkState: MutableState<String>, listState: MutableState<List<String>>, textState: MutableState<String>, visibleState: MutableState<Boolean>, intState: MutableIntState, pdfState: MutableState<ThirdpartyPdf>, pdf: ThirdpartyPdf) {
    // The report is normalized first. Every tab field is cleared before one is filled, so a value
    // from another tab never stays behind.
    var safePdf = pdf.normalized()
    urlState.value = ""
    linkState.value = ""
    listState.value = emptyList()
    textState.value = safePdf.status
    // A non-empty report also turns the visible flag on, which allows preview. An empty report
    // leaves that flag as it was.
    if (safePdf.value.isNotEmpty()) {
        setVisibleFlag(visibleState, true)
        if (safePdf.name == "link") {
            val url = safePdf.value.firstOrNull().orEmpty()
            // Any URL containing ".pdf", in any letter case and at any position, counts as a PDF
            // link. A path ending in "/report.PDF?v=2" goes to the PDF slot and tab 2; a page URL
            // without it goes to the web slot and tab 1.
            if (!url.contains(".pdf", ignoreCase = true)) {
                urlState.value = url
                intState.intValue = 1
            } else {
                linkState.value = url
                intState.intValue = 2
            }
        } else {
            // Any kind other than "link", such as the default "img", is shown as an image list on
            // tab 0.
            listState.value = safePdf.value
            intState.intValue = 0
        }
    } else {
        // An empty report becomes an empty link report on the PDF tab, so a new form opens on PDF
        // upload.
        safePdf = safePdf.copy(name = "link", value = emptyList())
        intState.intValue = 2
    }
    pdfState.value = safePdf
}

private fun buildSyncedPdf(intState: MutableIntState, urlState: MutableState<String>, linkState: MutableState<String>, listState: MutableState<List<String>>, textState: MutableState<String>): ThirdpartyPdf {
    // Reverse of applyPdf. Tab 0 gives an "img" report holding the image list, tab 1 a "link"
    // report holding the web link, and tab 2 a "link" report holding the PDF link. A blank link
    // gives an empty value rather than a blank entry.
    val syncName = if (getIntState(intState) == 0) "img" else "link"
    val value = if (syncName == "link") {
        when {
            getIntState(intState) == 1 -> getUrlState(urlState).takeIf(String::isNotBlank)?.let(::listOf) ?: emptyList()
            getIntState(intState) == 2 -> getLinkState(linkState).takeIf(String::isNotBlank)?.let(::listOf) ?: emptyList()
            // Reached only for a tab index outside 0 to 2. It takes whichever link is set,
            // checking the web link first.
            getUrlState(urlState).isNotBlank() -> listOf(getUrlState(urlState))
            getLinkState(linkState).isNotBlank() -> listOf(getLinkState(linkState))
            else -> emptyList()
        }
    } else {
        getListState(listState)
    }
    return ThirdpartyPdf(name = syncName, value = value, status = getTextState(textState)).normalized()
}

internal fun emitDetectionReportChange(reportId: Long) {
    // Fires the event with the id in a single-entry map. saveReport sends the bill id after save
    // and bind, and -1 after a bound report was saved empty.
    EventUtil.fire("car-create.updateDetectionReport", mapOf("reportId" to reportId))
}

internal fun reportBehavior(scope: CoroutineScope, type: String, content: String) {
    // Fire and forget: the call runs on the IO dispatcher and runCatching swallows any failure, so
    // behavior reporting never interrupts the caller.
    scope.launch {
        runCatching {
            withContext(Dispatchers.IO) {
                reportBehaviorOnService(type, content)
            }
        }
    }
}

/**
 * Loads the report's details by token. On success info is replaced with the parsed data; on
 * failure an alert is shown whose only button leads back.
 */
private fun loadReportInfo(
    scope: CoroutineScope,
    report: MutableState<ThirdpartyReport>,
    info: MutableState<ThirdpartyInfo>,
    logger: Logger,
    isZhongyunchuang: Boolean,
    latestOnBack: State<() -> Unit>,
) {
    val token = report.value.token
    // No token means there is nothing to load, and info keeps its default value.
    if (token.isBlank()) {
        return
    }
    // The token is stored before the request, so info carries it even when the request fails.
    info.value = info.value.copy(token = token)
    scope.launch {
        try {
            Uni.showLoading("\u52a0\u8f7d\u4e2d...")
            val response = withContext(Dispatchers.IO) { fetchReportInfo(isZhongyunchuang, token) }
            Uni.hideLoading()
            // Only code 200 counts as success. A response with none of the code keys reads as 0
            // and shows the alert.
            if (responseCode(response) == 200) {
                info.value = toThirdpartyInfo(response["data"])
            } else {
                showAlertDialog(
                    content = responseMessage(response, "\u62a5\u544a\u52a0\u8f7d\u5931\u8d25"),
                    confirmCallback = latestOnBack.value,
                )
            }
        } catch (e: Throwable) {
            // Loading is hidden before the cancellation check, so a cancelled load does not leave
            // the spinner up. Cancellation is then rethrown so the coroutine ends as cancelled
            // rather than showing an alert.
            Uni.hideLoading()
            if (e is CancellationException) throw e
            logger.error("[ThirdpartyReport] init failed", e.message ?: "")
            showAlertDialog(
                content = "\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5",
                confirmCallback = latestOnBack.value,
            )
        }
    }
}

/**
 * Checks the guards, folds the tab fields into one report, saves it through requestSaveReport on
 * the IO dispatcher, and goes back after a success. pageType is passed through as the save type.
 */
private fun saveReport(
    scope: CoroutineScope,
    closed: MutableState<Boolean>,
    hasTarget: MutableState<Boolean>,
    hasOverviewAuthOverride: MutableState<Boolean>,
    overviewAuthOverride: MutableState<Boolean>,
    overviewAuthStore: MutableState<Boolean>,
    targetName: MutableState<String>,
    canModify: MutableState<Boolean>,
    pdfIndex: MutableIntState,
    pdfName: MutableState<String>,
    pdfPath: MutableState<String>,
    pdfPages: MutableState<List<String>>,
    pdfLink: MutableState<String>,
    pdfState: MutableState<ThirdpartyPdf>,
    modifying: MutableState<Boolean>,
    logger: Logger,
    isZhongyunchuang: Boolean,
    billId: MutableState<Long>,
    bookId: MutableState<Long>,
    savedPdf: MutableState<ThirdpartyPdf>,
    report: MutableState<ThirdpartyReport>,
    latestOnBack: State<() -> Unit>,
    pageType: Int,
) {
    // Both guards must pass. checkOverviewAuth runs first and shows its own alert, so the
    // permission toast appears only when overview auth has passed.
    if (!checkOverviewAuth(closed, hasTarget, hasOverviewAuthOverride, overviewAuthOverride, overviewAuthStore, targetName) ||
        !checkModifyPermission(canModify, "修改检测报告")
    ) {
        return
    }
    // The synced report is written back to pdfState before any request, even when the empty check
    // below then stops the save.
    val pdf = buildSyncedPdf(pdfIndex, pdfName, pdfPath, pdfPages, pdfLink)
    pdfState.value = pdf
    // An empty report is refused only outside modify mode. In modify mode it is sent, which lets a
    // saved report be cleared.
    if (!modifying.value && pdf.value.isEmpty()) {
        Uni.showToast("请上传第三方检测报告")
        return
    }
    scope.launch {
        try {
            Uni.showLoading("请稍候...")
            val response =
                withContext(Dispatchers.IO) {
                    // pageType goes to the request unchanged: 0 saves only and 1 saves and binds.
                    requestSaveReport(isZhongyunchuang, pdf, pageType, billId, bookId)
                }
            Uni.hideLoading()
            if (responseCode(response) != 200) {
                Uni.showFailToast(responseMessage(response, "保存失败"))
                return@launch
            }
            Uni.showSuccessToast("保存成功")
            savedPdf.value = pdf
            // Save type 1 announces the bill id. Otherwise a report that was bound and is now
            // saved empty announces -1. In any other case no event is sent.
            when {
                pageType == 1 -> emitDetectionReportChange(billId.value)
                report.value.reportId != 0L &&
                    report.value.bindId == report.value.reportId &&
                    pdf.value.isEmpty() -> emitDetectionReportChange(-1L)
            }
            reportBehavior(scope, "上传", "外部检测报告")
            // A one-second pause lets the success toast show before the page goes back.
            // Cancellation during the pause is rethrown by the catch below.
            delay(1000L)
            latestOnBack.value()
        } catch (e: Throwable) {
            Uni.hideLoading()
            if (e is CancellationException) throw e
            logger.error("[ThirdpartyReport] save failed", e.message ?: "")
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

/**
 * Restores the last saved report into the tab fields, then sets the visible flag and leaves modify
 * mode, so a non-empty saved report shows as a preview again. The page passes link, pdfUrl,
 * imgList, status and isSave in the second to sixth places, which is the order applyPdf expects.
 */
private fun cancelModify(
    savedPdf: MutableState<ThirdpartyPdf>,
    pdfName: MutableState<String>,
    pdfPath: MutableState<String>,
    pdfPages: MutableState<List<String>>,
    pdfLink: MutableState<String>,
    editing: MutableState<Boolean>,
    pdfIndex: MutableIntState,
    pdfState: MutableState<ThirdpartyPdf>,
    modifying: MutableState<Boolean>,
) {
    applyPdf(pdfName, pdfPath, pdfPages, pdfLink, editing, pdfIndex, pdfState, savedPdf.value)
    // Sets the visible flag true again, which matters when the saved report is empty, since
    // applyPdf leaves the flag unchanged for an empty report.
    editing.value = true
    modifying.value = false
}

/**
 * Asks before switching the bind state. willBind is true when the two ids differ; on confirm, the
 * overload of the same name is launched with that choice, its label and the page's state.
 */
private fun bindReport(
    closed: MutableState<Boolean>,
    hasTarget: MutableState<Boolean>,
    hasOverviewAuthOverride: MutableState<Boolean>,
    overviewAuthOverride: MutableState<Boolean>,
    overviewAuthStore: MutableState<Boolean>,
    targetName: MutableState<String>,
    report: MutableState<ThirdpartyReport>,
    scope: CoroutineScope,
    logger: Logger,
    billId: MutableState<Long>,
    latestOnBack: State<() -> Unit>,
) {
    if (!checkOverviewAuth(closed, hasTarget, hasOverviewAuthOverride, overviewAuthOverride, overviewAuthStore, targetName)) {
        return
    }
    val willBind = report.value.bindId != report.value.reportId
    val actionText = if (willBind) "绑定此报告" else "取消绑定"
    // The cancel button is shown, so only a confirm launches the request.
    showAlertDialog(
        content = "确定" + actionText + "吗？\n" + if (willBind) {
            "（绑定此报告之后外网客户在店铺中车辆里可以看到此检测报告）"
        } else {
            "（取消绑定此报告之后外网客户看不到此检测报告）"
        },
        showCancel = true,
        confirmCallback = {
            scope.launch {
                bindReport(willBind, actionText, logger, billId, report, scope, latestOnBack)
            }
        },
    )
}

/**
 * Runs the overview and permission guards, then shows a confirm dialog. The deletion itself runs
 * in the overload of the same name, launched on the page scope.
 */
private fun deleteReport(
    closed: MutableState<Boolean>,
    hasTarget: MutableState<Boolean>,
    hasOverviewAuthOverride: MutableState<Boolean>,
    overviewAuthOverride: MutableState<Boolean>,
    overviewAuthStore: MutableState<Boolean>,
    targetName: MutableState<String>,
    canModify: MutableState<Boolean>,
    scope: CoroutineScope,
    logger: Logger,
    isZhongyunchuang: Boolean,
    billId: MutableState<Long>,
    bookId: MutableState<Long>,
    latestOnBack: State<() -> Unit>,
) {
    if (!checkOverviewAuth(closed, hasTarget, hasOverviewAuthOverride, overviewAuthOverride, overviewAuthStore, targetName) ||
        !checkModifyPermission(canModify, "删除检测报告")
    ) {
        return
    }
    showAlertDialog(
        content = "确定删除此报告吗？",
        showCancel = true,
        confirmCallback = {
            scope.launch {
                deleteReport(logger, isZhongyunchuang, billId, bookId, scope, latestOnBack)
            }
        },
    )
}

/**
 * Lets the user pick a PDF after the usual guards. The path is stored as the PDF link only, and
 * nothing is uploaded or saved until the form is saved.
 */
private fun choosePdf(
    closed: MutableState<Boolean>,
    hasTarget: MutableState<Boolean>,
    hasOverviewAuthOverride: MutableState<Boolean>,
    overviewAuthOverride: MutableState<Boolean>,
    overviewAuthStore: MutableState<Boolean>,
    targetName: MutableState<String>,
    canModify: MutableState<Boolean>,
    scope: CoroutineScope,
    logger: Logger,
    pdfPath: MutableState<String>,
) {
    if (!checkOverviewAuth(closed, hasTarget, hasOverviewAuthOverride, overviewAuthOverride, overviewAuthStore, targetName) ||
        !checkModifyPermission(canModify, "修改检测报告")
    ) {
        return
    }
    // Only the first returned path is used. An empty result or blank path leaves pdfUrl unchanged;
    // otherwise the path is stored through choosePdfAction.
    Uni.chooseFile(1, "application/pdf") { files ->
        val path = files.firstOrNull() ?: ""
        if (path.isBlank()) {
            return@chooseFile
        }
        scope.launch {
            choosePdfAction(logger, path, pdfPath)
        }
    }
}

private fun deletePdf(
    closed: MutableState<Boolean>,
    hasTarget: MutableState<Boolean>,
    hasOverviewAuthOverride: MutableState<Boolean>,
    overviewAuthOverride: MutableState<Boolean>,
    overviewAuthStore: MutableState<Boolean>,
    targetName: MutableState<String>,
    canModify: MutableState<Boolean>,
    pdfPath: MutableState<String>,
) {
    if (!checkOverviewAuth(closed, hasTarget, hasOverviewAuthOverride, overviewAuthOverride, overviewAuthStore, targetName) ||
        !checkModifyPermission(canModify, "修改检测报告")
    ) {
        return
    }
    // On confirm only the PDF link field is cleared. The saved report changes only when the form
    // is saved.
    showAlertDialog(
        content = "确定删除PDF文件吗？",
        showCancel = true,
        confirmCallback = {
            pdfPath.value = ""
        },
    )
}

/**
 * Offers the trimmed clipboard text as the report link, after the usual guards.
 */
private fun pasteReportLink(
    closed: MutableState<Boolean>,
    hasTarget: MutableState<Boolean>,
    hasOverviewAuthOverride: MutableState<Boolean>,
    overviewAuthOverride: MutableState<Boolean>,
    overviewAuthStore: MutableState<Boolean>,
    targetName: MutableState<String>,
    canModify: MutableState<Boolean>,
    pdfPath: MutableState<String>,
) {
    if (!checkOverviewAuth(closed, hasTarget, hasOverviewAuthOverride, overviewAuthOverride, overviewAuthStore, targetName) ||
        !checkModifyPermission(canModify, "修改检测报告")
    ) {
        return
    }
    // A clipboard read that throws counts as empty, and nothing is offered for empty text.
    val shareInfo = runCatching { Uni.getClipboardData().trim() }.getOrDefault("")
    if (shareInfo.isBlank()) {
        return
    }
    // The cancel button is labelled "删除". Since any result other than confirm runs cancelCallback,
    // closing the dialog without pasting also clears the link.
    showAlertDialog(
        "报告链接\n$shareInfo",
        "粘贴",
        "删除",
        true,
        {
            pasteReportLinkAccept(shareInfo, pdfPath)
        },
        {
            pasteReportLinkClear(pdfPath)
        },
    )
}

/**
 * Stores the chosen local path as the PDF link. A throw while writing is logged and shown as an
 * upload failure toast.
 */
private fun choosePdfAction(
    logger: Logger,
    filePath: String,
    pdfPath: MutableState<String>,
) {
    try {
        pdfPath.value = filePath
    } catch (e: Throwable) {
        logger.error("[ThirdpartyReport] choose pdf failed", e.message ?: "")
        Uni.showToast("上传失败")
    }
}

/**
 * Fetches share data on the IO dispatcher, then opens the drawer with the current share items and
 * handlers for item selection, WeChat scenes, system share and copying. A non-200 code shows the
 * server's message. Other failures hide loading and toast a network error, except cancellation,
 * which is rethrown from onFailure.
 */
internal fun thirdpartyPageShareReport(
    scope: CoroutineScope,
    shareDrawerController: ShareDrawerController,
    logger: Logger,
    billId: MutableState<Long>,
    report: MutableState<ThirdpartyReport>,
    shareItemOptions: MutableState<List<String>>,
    shareSelectorCallbackId: MutableState<String>,
    shareSelectorSubscriptionId: MutableState<String>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) {
    scope.launch {
        runCatching {
            Uni.showLoading("请稍候...")
            val response = withContext(Dispatchers.IO) {
                fetchShareToken(billId, report, shareItemOptions)
            }
            Uni.hideLoading()
            val code = responseCode(response)
            if (code != 200) {
                Uni.showFailToast(responseMessage(response, "分享失败"))
                // return@runCatching ends the block as a success, so onFailure does not run for a
                // rejected share.
                return@runCatching
            }
            val shareData = toThirdpartyShareData(response["data"])
            val shareItems = shareItemOptions.value
            shareDrawerController.openShareDrawer(
                shareData,
                shareItems,
                {
                    openShareItemSelector(
                        shareSelectorCallbackId,
                        shareSelectorSubscriptionId,
                        scope,
                        shareItemOptions,
                        shareDrawerController,
                        logger,
                        billId,
                        report,
                        latestOnNavigate
                    )
                },
                { data: ThirdpartyShareData, scene: Int ->
                    shareWechat(scope, logger, data, scene)
                },
                { data: ThirdpartyShareData ->
                    doSystemShare(scope, logger, data)
                },
                { shareLink: String ->
                    copyShareLink(logger, shareLink)
                }
            )
        }.onFailure { error ->
            Uni.hideLoading()
            if (error is CancellationException) throw error
            logger.error("[ThirdpartyReport] share failed", error.message.orEmpty())
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

/**
 * Enters modify mode only when overview auth passes, the user may modify and the page is not
 * already editing. For a link report the tab becomes 2 for a PDF link and then 1 if a web link is
 * also set. An image report selects tab 0. Modify mode starts only if that kind has content; first
 * the current report is kept as the cancel point and the visible flag is turned off.
 */
private fun thirdpartyPageEnterModifyMode(
    loading: MutableState<Boolean>,
    templatePreviewing: MutableState<Boolean>,
    editorGenerating: MutableState<Boolean>,
    templateOpenedFromOverview: MutableState<Boolean>,
    returnToOverviewAfterSave: MutableState<Boolean>,
    returnToOverviewTimestamp: MutableState<String>,
    canModify: MutableState<Boolean>,
    isModifyMode: MutableState<Boolean>,
    pdf: MutableState<ThirdpartyPdf>,
    reportLink: MutableState<String>,
    reportPdfUrl: MutableState<String>,
    sourceType: MutableIntState,
    imageUrls: MutableState<List<String>>,
    pdfBeforeModify: MutableState<ThirdpartyPdf>,
    showPdfEditorDialog: MutableState<Boolean>
) {
    // The six guard arguments are the page's closed, target, override flag, override value, store
    // and target name holders, in checkOverviewAuth's order.
    if (checkOverviewAuth(
            loading,
            templatePreviewing,
            editorGenerating,
            templateOpenedFromOverview,
            returnToOverviewAfterSave,
            returnToOverviewTimestamp
        ) && canModify.value && !isModifyMode.value
    ) {
        val shouldOpenDialog = if (pdf.value.name == "link") {
            val hasLink = !(reportLink.value.isBlank() && reportPdfUrl.value.isBlank())
            // A pasted link takes precedence over an uploaded PDF.
            if (reportPdfUrl.value.isNotBlank()) {
                sourceType.intValue = 2
            }
            if (reportLink.value.isNotBlank()) {
                sourceType.intValue = 1
            }
            hasLink
        } else {
            sourceType.intValue = 0
            imageUrls.value.isNotEmpty()
        }
        if (shouldOpenDialog) {
            pdfBeforeModify.value = pdf.value
            showPdfEditorDialog.value = false
            isModifyMode.value = true
        }
    }
}

/**
 * The page passes isEditing, then its closed, target and overview holders, then modifyAuthority,
 * the tab index, web link, PDF link, images, status and pdf. In the save positions it passes
 * isZhongyunchuang, billId, bookId, savedPdfSnapshot and latestOnBack. For sharing it passes
 * shareTypes and the two local path holders.
 */
private fun thirdpartyPageOnPrimaryRightClick(
    isModifyMode: MutableState<Boolean>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    templatePreviewing: MutableState<Boolean>,
    editorGenerating: MutableState<Boolean>,
    templateOpenedFromOverview: MutableState<Boolean>,
    returnToOverviewAfterSave: MutableState<Boolean>,
    returnToOverviewTimestamp: MutableState<String>,
    canModify: MutableState<Boolean>,
    sourceType: MutableIntState,
    reportLink: MutableState<String>,
    reportPdfUrl: MutableState<String>,
    imageUrls: MutableState<List<String>>,
    reportResult: MutableState<String>,
    pdf: MutableState<ThirdpartyPdf>,
    logger: Logger,
    disableMonitorEnabled: Boolean,
    billId: MutableState<Long>,
    disableMonitorDays: MutableState<Long>,
    pdfBeforeModify: MutableState<ThirdpartyPdf>,
    report: MutableState<ThirdpartyReport>,
    latestOnSaved: State<() -> Unit>,
    shareDrawerController: ShareDrawerController,
    shareItemOptions: MutableState<List<String>>,
    shareSelectorCallbackId: MutableState<String>,
    shareSelectorSubscriptionId: MutableState<String>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) {
    // In modify mode the button saves, keeping a bound report bound (save type 1) and an unbound
    // one unbound, as the bottom save does. Outside it, a saved report is shared, and with no saved
    // report the button saves and binds.
    if (isModifyMode.value) {
        saveReport(
            scope,
            loading,
            templatePreviewing,
            editorGenerating,
            templateOpenedFromOverview,
            returnToOverviewAfterSave,
            returnToOverviewTimestamp,
            canModify,
            sourceType,
            reportLink,
            reportPdfUrl,
            imageUrls,
            reportResult,
            pdf,
            isModifyMode,
            logger,
            disableMonitorEnabled,
            billId,
            disableMonitorDays,
            pdfBeforeModify,
            report,
            latestOnSaved,
            if (report.value.bindId == report.value.reportId) 1 else 0
        )
    } else if (hasSavedReport(pdf)) {
        // Sharing runs without the overview-auth and permission guards that the save branches
        // apply inside saveReport.
        thirdpartyPageShareReport(
            scope = scope,
            shareDrawerController = shareDrawerController,
            logger = logger,
            billId = billId,
            report = report,
            shareItemOptions = shareItemOptions,
            shareSelectorCallbackId = shareSelectorCallbackId,
            shareSelectorSubscriptionId = shareSelectorSubscriptionId,
            latestOnNavigate = latestOnNavigate
        )
    } else {
        saveReport(
            scope,
            loading,
            templatePreviewing,
            editorGenerating,
            templateOpenedFromOverview,
            returnToOverviewAfterSave,
            returnToOverviewTimestamp,
            canModify,
            sourceType,
            reportLink,
            reportPdfUrl,
            imageUrls,
            reportResult,
            pdf,
            isModifyMode,
            logger,
            disableMonitorEnabled,
            billId,
            disableMonitorDays,
            pdfBeforeModify,
            report,
            latestOnSaved,
            1
        )
    }
}

/**
 * Works out the title-bar text and flags from the current state, remembers the two click handlers,
 * and renders them through ThirdpartyRightButton.
 */
@Composable
internal fun ThirdpartyPageRightButtonContent(
    isModifyMode: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    templatePreviewing: MutableState<Boolean>,
    editorGenerating: MutableState<Boolean>,
    templateOpenedFromOverview: MutableState<Boolean>,
    returnToOverviewTimestamp: MutableState<String>,
    canModify: MutableState<Boolean>,
    sourceType: MutableIntState,
    reportLink: MutableState<String>,
    reportPdfUrl: MutableState<String>,
    imageUrls: MutableState<List<String>>,
    reportResult: MutableState<String>,
    pdf: MutableState<ThirdpartyPdf>,
    scope: CoroutineScope,
    disableMonitorEnabled: Boolean,
    billId: MutableState<Long>,
    disableMonitorDays: MutableState<Long>,
    pdfBeforeModify: MutableState<ThirdpartyPdf>,
    report: MutableState<ThirdpartyReport>,
    latestOnSaved: State<() -> Unit>,
    logger: Logger,
    shareItemOptions: MutableState<List<String>>,
    shareDrawerController: ShareDrawerController,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
    showPdfEditorDialog: MutableState<Boolean>,
    returnToOverviewAfterSave: MutableState<Boolean>,
    shareSelectorCallbackId: MutableState<String>,
    shareSelectorSubscriptionId: MutableState<String>
) {
    val primaryRightText = primaryRightText(isModifyMode, pdf)
    val showManagementButton = hasSavedReport(pdf)
    val showSecondaryRightButton = showSecondaryRightButton(pdf, isModifyMode, canModify)
    // The keys are the state holders and callbacks themselves, not their values. The lambda
    // therefore survives value changes and reads the current values when clicked.
    val onPrimaryRightClick = remember(
        isModifyMode,
        loading,
        templatePreviewing,
        editorGenerating,
        templateOpenedFromOverview,
        returnToOverviewTimestamp,
        canModify,
        sourceType,
        reportLink,
        reportPdfUrl,
        imageUrls,
        reportResult,
        pdf,
        scope,
        disableMonitorEnabled,
        billId,
        disableMonitorDays,
        pdfBeforeModify,
        report,
        latestOnSaved,
        logger,
        shareItemOptions,
        shareDrawerController,
        latestOnNavigate
    ) {
        {
            thirdpartyPageOnPrimaryRightClick(
                isModifyMode = isModifyMode,
                scope = scope,
                loading = loading,
                templatePreviewing = templatePreviewing,
                editorGenerating = editorGenerating,
                templateOpenedFromOverview = templateOpenedFromOverview,
                returnToOverviewAfterSave = returnToOverviewAfterSave,
                returnToOverviewTimestamp = returnToOverviewTimestamp,
                canModify = canModify,
                sourceType = sourceType,
                reportLink = reportLink,
                reportPdfUrl = reportPdfUrl,
                imageUrls = imageUrls,
                reportResult = reportResult,
                pdf = pdf,
                logger = logger,
                disableMonitorEnabled = disableMonitorEnabled,
                billId = billId,
                disableMonitorDays = disableMonitorDays,
                pdfBeforeModify = pdfBeforeModify,
                report = report,
                latestOnSaved = latestOnSaved,
                shareDrawerController = shareDrawerController,
                shareItemOptions = shareItemOptions,
                shareSelectorCallbackId = shareSelectorCallbackId,
                shareSelectorSubscriptionId = shareSelectorSubscriptionId,
                latestOnNavigate = latestOnNavigate
            )
        }
    }
    // Keyed the same way. A click applies thirdpartyPageEnterModifyMode to whatever the holders
    // hold at that moment.
    val enterModifyMode = remember(
        loading,
        templatePreviewing,
        editorGenerating,
        templateOpenedFromOverview,
        returnToOverviewTimestamp,
        canModify,
        isModifyMode,
        pdf,
        reportLink,
        reportPdfUrl,
        sourceType,
        imageUrls,
        pdfBeforeModify,
        showPdfEditorDialog
    ) {
        {
            thirdpartyPageEnterModifyMode(
                loading = loading,
                templatePreviewing = templatePreviewing,
                editorGenerating = editorGenerating,
                templateOpenedFromOverview = templateOpenedFromOverview,
                returnToOverviewAfterSave = returnToOverviewAfterSave,
                returnToOverviewTimestamp = returnToOverviewTimestamp,
                canModify = canModify,
                isModifyMode = isModifyMode,
                pdf = pdf,
                reportLink = reportLink,
                reportPdfUrl = reportPdfUrl,
                sourceType = sourceType,
                imageUrls = imageUrls,
                pdfBeforeModify = pdfBeforeModify,
                showPdfEditorDialog = showPdfEditorDialog
            )
        }
    }
    ThirdpartyRightButton(
        primaryRightText,
        showManagementButton,
        showSecondaryRightButton,
        onPrimaryRightClick,
        enterModifyMode
    )
}

/**
 * Switching tabs sets the index and passes "img" for tab 0, "link" otherwise, as the first
 * argument of the report's copy. The fields of the other tabs keep their content.
 */
internal fun thirdpartyPageSelectSourceType(
    sourceType: MutableIntState,
    pdf: MutableState<ThirdpartyPdf>,
    value: Int
) {
    sourceType.intValue = value
    pdf.value = pdf.value.copy(if (value == 0) "img" else "link")
}

/**
 * After overview auth passes, "是" becomes "非" and any other value, blank included, becomes "是".
 */
internal fun thirdpartyPageToggleReportResult(
    loading: MutableState<Boolean>,
    templatePreviewing: MutableState<Boolean>,
    editorGenerating: MutableState<Boolean>,
    templateOpenedFromOverview: MutableState<Boolean>,
    returnToOverviewAfterSave: MutableState<Boolean>,
    returnToOverviewTimestamp: MutableState<String>,
    reportResult: MutableState<String>
) {
    if (checkOverviewAuth(
            loading,
            templatePreviewing,
            editorGenerating,
            templateOpenedFromOverview,
            returnToOverviewAfterSave,
            returnToOverviewTimestamp
        )
    ) {
        reportResult.value = if (reportResult.value == "是") "非" else "是"
    }
}

/** 打开底部分享抽屉。 */
internal fun ShareDrawerController.openShareDrawer(
    data: ThirdpartyShareData,
    shareItems: List<String>,
    onSelectItems: () -> Unit,
    onWechat: (ThirdpartyShareData, Int) -> Unit,
    onSystemShare: (ThirdpartyShareData) -> Unit,
    onCopy: (String) -> Unit
) {
    // A blank share link stops here with a toast, before any drawer is built.
    if (data.href.isBlank()) {
        Uni.showToast("分享链接为空")
        return
    }

    // The item picker row appears only when the share data asks for it. With no items chosen it
    // reads "检测报告"; otherwise the items are joined with "、", so items A and B read "A、B".
    val topSlot = if (data.showItems) {
        val reportTitle = shareItems.ifEmpty { listOf("检测报告") }.joinToString("、")
        // Tapping the row closes the drawer before the selector opens.
        ShareDrawerTopSlot(
            title = "选择项目",
            description = reportTitle,
            onClick = {
                close()
                onSelectItems()
            },
            contentHeightDp = 280f
        )
    } else {
        null
    }

    val drawerItems = buildList {
        add(
            ShareDrawerItem(
                id = "wechat_friend",
                label = "微信好友",
                iconRes = R.drawable.wx,
                onClick = { onWechat(data, WX_SCENE_SESSION) }
            )
        )
        add(
            ShareDrawerItem(
                id = "wechat_moments",
                label = "朋友圈",
                iconRes = R.drawable.pyq,
                onClick = { onWechat(data, WX_SCENE_TIMELINE) }
            )
        )
        // The third entry goes through onSystemShare instead of onWechat with a scene.
        add(
            ShareDrawerItem(
                id = "wechat_work",
                label = "企业微信",
                iconRes = R.drawable.wxwork,
                onClick = { onSystemShare(data) }
            )
        )
        add(
            ShareDrawerItem(
                id = "copy",
                label = "复制链接",
                iconRes = R.drawable.copy,
                onClick = { onCopy(data.href) }
            )
        )
    }

    // Tapping the backdrop closes the drawer.
    open(
        ShareDrawerOptions(
            topSlot = topSlot,
            items = drawerItems,
            closeOnBackdrop = true
        )
    )
}

/**
 * The primary text is always shown and tappable. The modify text is added after it only when
 * showSecondary is true.
 */
@Composable
private fun ThirdpartyRightButton(
    primaryText: String,
    hasSavedReport: Boolean,
    showSecondary: Boolean,
    onPrimary: () -> Unit,
    onModify: () -> Unit
) {
    Row(
        modifier = Modifier.padding(end = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = primaryText,
            modifier = Modifier.clickable { onPrimary() },
            color = colorResource(id = R.color.color_333333),
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = FontWeight.Bold
        )
        if (showSecondary) {
            Text(
                text = "修改",
                modifier = Modifier
                    .padding(start = 14.dp)
                    .clickable { onModify() },
                color = colorResource(id = R.color.color_333333),
                fontSize = getDisplayService().getFontSize(16f).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

// A "link" report is shown as a web page, or as a notice when its URL is blank;
// any other report is shown as a scrollable list of tappable images.
@Composable
private fun ThirdpartyPreviewContent(
    pdf: ThirdpartyPdf,
    url: String,
    images: List<String>,
    onImageClick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    if (pdf.name == "link") {
        if (url.isBlank()) {
            Box(
                modifier = modifier
                    .fillMaxWidth()
                    .background(colorResource(R.color.color_FFFFFF)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "暂无报告",
                    color = colorResource(R.color.color_A9A9A9),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                )
            }
        } else {
            ThirdpartyWebView(
                url = url,
                modifier = modifier.fillMaxWidth(),
            )
        }
    } else {
        // A non-link report lists every image at full width in one scrolling column.
        Column(
            modifier = modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF))
                .verticalScroll(rememberScrollState()),
        ) {
            images.forEach { imageUrl ->
                val imageRequest = rememberLongImageRequest(imageUrl, true)
                AsyncImage(
                    model = imageRequest,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 160.dp)
                        .clickable(onClick = remember(onImageClick, imageUrl) { { onImageClick(imageUrl) } }),
                    contentScale = ContentScale.FillWidth,
                )
            }
        }
    }
}

// Edit panel for a report: tab header, status selector and the body of the selected tab.
@Composable
private fun ThirdpartyEditContent(
    currentTabIndex: Int,
    status: String,
    link: String,
    pdfUrl: String,
    imgList: List<String>,
    pendingImages: List<CoordinatedImageUpload>,
    onTab: (Int) -> Unit,
    onStatus: () -> Unit,
    onChooseImages: () -> Unit,
    onRetryImage: (String) -> Unit,
    onImageClick: (String) -> Unit,
    onDeleteImage: (Int) -> Unit,
    onPasteLink: () -> Unit,
    onUploadPdf: () -> Unit,
    onDeletePdf: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        //筛选报告类型方式
        Row(
            Modifier
                .fillMaxWidth()
                .height(60.dp)
                .background(colorResource(id = R.color.color_FFFFFF)),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
        ) {
            // The tabs are shown in the order PDF, photos, link, while their indices are 2, 0 and
            // 1. applyPdf and buildSyncedPdf work from the index, not the position.
            ThirdpartyTabItem(2, "PDF文件", "(可同步至抖音)", currentTabIndex, onTab)
            ThirdpartyTabItem(0, "报告照片", "(可同步至抖音)", currentTabIndex, onTab)
            ThirdpartyTabItem(1, "报告链接", "(无法同步抖音)", currentTabIndex, onTab)
        }

        // The whole row toggles the status. The two options inside only display the current
        // choice.
        Row(
            Modifier
                .fillMaxWidth()
                .height(50.dp)
                .clickable { onStatus() }
                .background(colorResource(id = R.color.color_FFFFFF)),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                modifier = Modifier.padding(start = 15.dp),
                text = "是事故车/泡水车/火烧车吗？",
                color = colorResource(id = R.color.color_000000),
                fontSize = getDisplayService().getFontSize(15f).sp
            )
            Spacer(Modifier.weight(1f))
            // Any value other than "是", blank included, marks "非" as selected.
            ThirdpartyStatusOption("是", status == "是")
            ThirdpartyStatusOption("非", status != "是")
        }
        // Index 2 and any unknown index show the PDF tab.
        when (currentTabIndex) {
            0 -> ThirdpartyImageTab(
                imgList,
                pendingImages,
                onChooseImages,
                onRetryImage,
                onImageClick,
                onDeleteImage,
                Modifier.weight(1f),
            )
            1 -> ThirdpartyLinkTab(
                link,
                onPasteLink,
                Modifier.weight(1f)
            )
            else -> ThirdpartyPdfTab(
                pdfUrl,
                onUploadPdf,
                onDeletePdf,
                Modifier.weight(1f)
            )
        }

    }
}

/**
 * Three tabs at 97.5dp take 292.5dp in total. The active tab's title and underline are red; the
 * others keep a transparent underline so every tab has the same height.
 */
@Composable
private fun ThirdpartyTabItem(index: Int, title: String, tip: String, currentIndex: Int, onClick: (Int) -> Unit) {
    val active = currentIndex == index
    Column(modifier = Modifier.width(97.5.dp).height(60.dp).clickable { onClick(index) }, verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = tip, color = colorResource(R.color.color_C4C4C4), fontSize = getDisplayService().getFontSize(11f).sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
        Text(text = title, color = colorResource(if (active) R.color.color_C40000 else R.color.color_000000), fontSize = getDisplayService().getFontSize(17f).sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
        Box(modifier = Modifier.padding(top = 5.dp).width(60.dp).height(3.dp).clip(RoundedCornerShape(4.dp)).background(if (active) colorResource(R.color.color_C40000) else Color.Transparent))
    }
}

@Composable
private fun ThirdpartyStatusOption(text: String, selected: Boolean) {
    Row(modifier = Modifier.padding(end = 15.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Image(painter = painterResource(if (selected) R.drawable.toggle_check else R.drawable.toggle_bg), contentDescription = null, modifier = Modifier.size(19.dp))
        Text(text = text, modifier = Modifier.padding(start = 5.dp), color = colorResource(R.color.color_000000), fontSize = getDisplayService().getFontSize(15f).sp, fontWeight = FontWeight.Bold)
    }
}

// Image tab of the thirdparty screen: lays out the chosen images and pending uploads
// in rows of five, followed by an upload tile, and wires each tile to its callbacks.
@Composable
private fun ThirdpartyImageTab(
    imgList: List<String>,
    pendingImages: List<CoordinatedImageUpload>,
    onChooseImages: () -> Unit,
    onRetryImage: (String) -> Unit,
    onImageClick: (String) -> Unit,
    onDeleteImage: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    val items = buildList {
        imgList.forEachIndexed { index, image -> add(ThirdpartyImageTile.ImageItem(image, index)) }
        pendingImages.forEach { add(ThirdpartyImageTile.Pending(it)) }
        // The upload tile is added only below the cap. Example: 19 images plus one pending make 20
        // tiles and no upload tile, while 7 images plus one pending make 9 tiles, laid out as rows
        // of 5 and 4.
        if (imgList.size + pendingImages.size < MAX_IMAGE_COUNT) add(ThirdpartyImageTile.Upload)
    }
    Column(modifier = modifier.fillMaxWidth().verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally) {
        Column(modifier = Modifier.fillMaxWidth(0.96f).padding(top = 30.dp), horizontalAlignment = Alignment.Start) {
            items.chunked(5).forEach { rowItems ->
                Row(modifier = Modifier.fillMaxWidth().padding(bottom = 5.dp), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                    rowItems.forEach { tile ->
                        when (tile) {
                            is ThirdpartyImageTile.ImageItem -> ThirdpartyImageCell(
                                tile.image,
                                { onImageClick(tile.image) },
                                { onDeleteImage(tile.index) }
                            )
                            is ThirdpartyImageTile.Pending -> CoordinatedImageUploadCell(
                                upload = tile.upload,
                                modifier = Modifier.size(67.dp),
                                onRetry = { onRetryImage(tile.upload.uploadId) }
                            )
                            ThirdpartyImageTile.Upload -> Image(
                                painter = painterResource(id = R.drawable.upload_img),
                                contentDescription = null,
                                modifier = Modifier
                                    .size(67.dp)
                                    .clickable { onChooseImages() }
                            )
                        }
                    }
                }
            }
        }
    }
}

// Square image cell with a tappable picture and a delete icon in the top-right corner.
@Composable
private fun ThirdpartyImageCell(
    image: String,
    onImageClick: () -> Unit,
    onDelete: () -> Unit
) {
    // The delete icon sits over the picture's top-right corner with its own click, separate from
    // the picture's preview click.
    Box(
        modifier = Modifier.size(67.dp),
        contentAlignment = Alignment.TopStart
    ) {
        AsyncImage(
            model = image,
            contentDescription = null,
            modifier = Modifier
                .matchParentSize()
                .clickable { onImageClick() },
            contentScale = ContentScale.Crop
        )
        Image(
            painter = painterResource(id = R.drawable.delete_red),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size(17.5.dp)
                .clickable { onDelete() }
        )
    }
}

// Scrollable link tab with a tip text and a box that pastes a link when tapped.
@Composable
private fun ThirdpartyLinkTab(
    link: String,
    onPasteLink: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "温馨提示：由于微信、抖音、快手等平台和部分浏览器可能限制打开或不兼容检测报告链接形式，可能会造成您的报告链接仅能在车商记APP上查看；如果您需要客户全网无忧查看检测报告，强烈建议您上传检测报告PDF文件或图片。",
            modifier = Modifier
                .fillMaxWidth(0.88f)
                .padding(top = 10.dp),
            color = colorResource(id = R.color.color_C40000),
            fontSize = getDisplayService().getFontSize(13f).sp,
            lineHeight = getDisplayService().getFontSize(17f).sp
        )
        Box(
            modifier = Modifier
                .fillMaxWidth(0.88f)
                .heightIn(min = 95.dp)
                .padding(top = 10.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(colorResource(id = R.color.color_F0F0F0))
                .clickable { onPasteLink() }
                .padding(horizontal = 20.dp, vertical = 20.dp),
            contentAlignment = Alignment.Center
        ) {
            // A blank link shows a grey, centred paste hint. A set link is shown in black,
            // left-aligned and slightly smaller.
            Text(
                text = if (link.isBlank()) "+点击粘贴" else link,
                modifier = Modifier.fillMaxWidth(),
                color = colorResource(
                    id = if (link.isBlank()) R.color.color_A9A9A9 else R.color.color_000000
                ),
                fontSize = getDisplayService().getFontSize(if (link.isBlank()) 19f else 18f).sp,
                textAlign = if (link.isBlank()) TextAlign.Center else TextAlign.Start,
                lineHeight = getDisplayService().getFontSize(25f).sp
            )
        }
    }
}

/**
 *  PDF上传
 */
@Composable
private fun ThirdpartyPdfTab(pdfUrl:String, onUploadPdf:()->Unit, onDeletePdf:()->Unit, modifier: Modifier = Modifier){
    Column(modifier = modifier
        .fillMaxWidth()
        .verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally){
        // Aligned to the top end, so the delete button overlaps the tile's top-right corner.
        Box( contentAlignment = Alignment.TopEnd,modifier = Modifier.padding(top = 37.5.dp) ){
            Column(modifier = Modifier
                .fillMaxWidth(0.4667f)
                .height(175.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(colorResource(R.color.color_F0F0F0))
                .clickable {
                    // Tapping the tile always starts a pick, so picking again replaces a PDF
                    // already set.
                    onUploadPdf()
                },verticalArrangement = Arrangement.Center,horizontalAlignment = Alignment.CenterHorizontally){
                if (pdfUrl.isNotBlank()) {
                    //pdf
                    Image(painter = painterResource(id = R.drawable.pdf_icon), contentDescription = null, modifier = Modifier
                        .size(55.dp)
                        .padding(bottom = 10.dp))
                    Text("已上传",color= colorResource(R.color.color_279F45),fontSize = getDisplayService().getFontSize(15f).sp, fontWeight = FontWeight.Bold)
                    Text("点击重新上传",color= colorResource(R.color.color_000000),fontSize = getDisplayService().getFontSize(14f).sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
                } else {
                    Image(painter = painterResource(id = R.drawable.add), contentDescription = null, modifier = Modifier.size(30.dp))
                    Text("上传检测报告",color= colorResource(R.color.color_000000),fontSize = getDisplayService().getFontSize(14f).sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 15.dp))
                }
            }
            if (pdfUrl.isNotBlank()) {
                Box(modifier = Modifier.size(32.5.dp).clickable {
                    onDeletePdf()
                }, contentAlignment = Alignment.Center){
                    Image(painter = painterResource(id = R.drawable.delete_red), contentDescription = null,
                        modifier = Modifier.size(22.5.dp))
                }
            }
        }
    }
}

/**
 * Bottom buttons need modify authority. Preview shows delete and bind, modify mode shows cancel
 * and save, and a form without a saved report shows save only and save and bind. Without authority
 * nothing is drawn.
 */
@Composable
private fun ThirdpartyBottomBar(
    showPreviewMode: Boolean,
    showBottomButtons: Boolean,
    isModify: Boolean,
    bindButtonText: String,
    isBind: Boolean,
    onDelete: () -> Unit,
    onBind: () -> Unit,
    onSaveOnly: () -> Unit,
    onSaveAndBind: () -> Unit,
    onCancel: () -> Unit,
    onSaveModify: () -> Unit
) {
    when {
        showPreviewMode && showBottomButtons -> {
            ThirdpartyBottomContainer {
                ThirdpartyActionButton(
                    "删除",
                    colorResource(R.color.color_A9A9A9),
                    Modifier.width(112.5.dp),
                    onDelete
                )
                Spacer(modifier = Modifier.width(15.dp))
                ThirdpartyActionButton(
                    bindButtonText,
                    colorResource(R.color.color_C40000),
                    Modifier.weight(1f),
                    onBind
                )
            }
        }

        showBottomButtons -> {
            if (isModify) {
                ThirdpartyBottomContainer {
                    ThirdpartyActionButton(
                        "取消",
                        colorResource(R.color.color_A9A9A9),
                        Modifier.width(112.5.dp),
                        onCancel
                    )
                    Spacer(modifier = Modifier.width(20.dp))
                    ThirdpartyActionButton(
                        "保存",
                        colorResource(R.color.color_C40000),
                        Modifier.weight(1f),
                        onSaveModify
                    )
                }
            } else {
                ThirdpartyBottomContainer {
                    ThirdpartyActionButton(
                        "仅保存",
                        colorResource(R.color.color_F68B00),
                        Modifier.weight(1f),
                        onSaveOnly
                    )
                    Spacer(modifier = Modifier.width(20.dp))
                    ThirdpartyActionButton(
                        "保存并绑定此报告",
                        colorResource(R.color.color_C40000),
                        Modifier.weight(1f),
                        onSaveAndBind
                    )
                }
            }
        }
    }
}

/**
 * Shared frame for the bottom rows: a thin divider, then a 54dp row, kept above the navigation bar
 * by its padding.
 */
@Composable
private fun ThirdpartyBottomContainer(
    content: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp)
                .padding(horizontal = 20.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            content()
        }
    }
}

/**
 * Pill button 42dp high with 21dp corners, so both ends are fully round. Long text is cut to one
 * line with an ellipsis.
 */
@Composable
private fun ThirdpartyActionButton(
    text: String,
    backgroundColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier
            .height(42.dp)
            .clip(RoundedCornerShape(21.dp))
            .background(backgroundColor)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 8.dp),
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
            color = Color.White,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false
        )
    }
}

/**
 * Shows a loading text under a WebView. The view stays transparent until the first visual frame
 * after a page finishes, then isLoaded is set and the text goes away.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun ThirdpartyWebView(url: String, modifier: Modifier = Modifier) {
    // Collected as state, so a theme change recomposes and the update block applies dark mode
    // again.
    val isDarkMode = getDisplayService().isDarkMode().collectAsState()
    // Keyed on url, so a new URL shows the loading text again until its page is revealed.
    var isLoaded by remember(url) { mutableStateOf(false) }
    Box(
        modifier = modifier.background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center
    ) {
        if (!isLoaded) {
            Text(
                text = "加载中...",
                color = colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(14f).sp
            )
        }
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                WebView(context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // Stays invisible until the first visual frame is ready
                    alpha = 0f
                    webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView?, url: String?) {
                            // A null view ends the callback without revealing anything. Otherwise
                            // the view is revealed after its first visual frame, and isLoaded is
                            // set then.
                            revealThirdpartyWebView(view ?: return) {
                                isLoaded = true
                            }
                        }
                    }
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.useWideViewPort = true
                    settings.loadWithOverviewMode = true
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                    applyDarkModeToWebView(isDarkMode.value)
                    loadUrl(url)
                }
            },
            update = { webView ->
                webView.applyDarkModeToWebView(isDarkMode.value)
                if (webView.url != url) {
                    // A new URL cancels any running view animation and hides the view again before
                    // loading, as the first load does.
                    webView.animate().cancel()
                    webView.alpha = 0f
                    webView.loadUrl(url)
                }
            }
        )
    }
}

/**
 * Passes the view to the shared reveal helper. onReady runs when that helper reports the first
 * visual frame.
 */
internal fun revealThirdpartyWebView(view: WebView, onReady: () -> Unit) {
    view.revealWebViewAfterFirstVisualFrame(onReady = onReady)
}

/**
 * Forced dark is set only on Android 10 and later. The background colour follows the mode on every
 * version.
 */
private fun WebView.applyDarkModeToWebView(isDarkMode: Boolean) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        settings.forceDark = if (isDarkMode) WebSettings.FORCE_DARK_ON else WebSettings.FORCE_DARK_OFF
    }
    setBackgroundColor(if (isDarkMode) Color(0xFF272727).toArgb() else android.graphics.Color.WHITE)
}

/**
 * Parses route params into a route state; on failure it returns one holding only an error message.
 * Example: a map whose "params" entry holds billId "42" and bookId 7 unwraps to that inner map and
 * gives bill 42 and book 7.
 */
private fun Map<String, Any?>.toThirdpartyRouteState(): ThirdpartyRouteState {
    val source = unwrapThirdpartyRouteParams()
    if (source.isEmpty() && this.isEmpty()) {
        return ThirdpartyRouteState(errorMessage = "页面参数错误")
    }

    // Both keys must exist in the chosen map, even when a nested book will supply the book id.
    if (!source.containsKey("billId") || !source.containsKey("bookId")) {
        return ThirdpartyRouteState(errorMessage = "页面参数缺失")
    }

    val billId = asLong(source["billId"])
    val book = toThirdpartyBookRef(source["book"])
    // A positive id in the nested book wins over the top-level bookId.
    val bookId = book.bookId.takeIf { it > 0L } ?: asLong(source["bookId"])

    // Ids that fail to parse become 0 and are rejected here, for example "abc" or "12.5".
    if (billId <= 0L || bookId <= 0L) {
        return ThirdpartyRouteState(errorMessage = "页面参数无效")
    }

    // Without a positive nested book id, a book ref is built from the resolved id. modifyAuthority
    // defaults to true when missing, but an empty string reads as false. Any value that parses as
    // a map counts as a target, even an empty one. The mere presence of overviewAuth marks an
    // override: a null value still counts, and its value then falls back to true.
    return ThirdpartyRouteState(
        billId = billId,
        bookId = bookId,
        book = book.takeIf { it.bookId > 0L } ?: ThirdpartyRouteBookRef(bookId = bookId),
        report = toThirdpartyReport(source["report"]),
        pdf = toThirdpartyPdf(source["pdf"]),
        isBind = asBoolean(source["isBind"], false),
        modifyAuthority = asBoolean(source["modifyAuthority"], true),
        closed = asBoolean(source["closed"], false),
        hasTarget = asMap(source["target"]) != null,
        target = toThirdpartyTargetRef(source["target"]),
        hasOverviewAuthOverride = source.containsKey("overviewAuth"),
        overviewAuthOverride = asBoolean(source["overviewAuth"], true)
    )
}

// Route keys may sit at the top level or be nested under "params", "param" or "data"
private fun Map<String, Any?>.unwrapThirdpartyRouteParams(): Map<String, Any?> {
    val params = asMap(this["params"])
    val param = asMap(this["param"])
    val data = asMap(this["data"])

    // The first map holding any route key wins, checking the top level first. A top-level map with
    // only "report" is chosen even if "params" holds the ids, and the id check then fails.
    return when {
        hasThirdpartyRouteKeys(this) -> this
        params != null && hasThirdpartyRouteKeys(params) -> params
        param != null && hasThirdpartyRouteKeys(param) -> param
        data != null && hasThirdpartyRouteKeys(data) -> data
        else -> this
    }
}

/**
 * Any one of the four keys is enough to select a map, whatever its value.
 */
private fun hasThirdpartyRouteKeys(rawData: Map<String, Any?>): Boolean =
    rawData.containsKey("billId") ||
        rawData.containsKey("bookId") ||
        rawData.containsKey("report") ||
        rawData.containsKey("pdf")

private fun toThirdpartyBookRef(value: Any?): ThirdpartyRouteBookRef {
    // Anything that is not map-like gives an empty ref, whose id of 0 makes the caller fall back
    // to the top-level bookId.
    val map = asMap(value) ?: return ThirdpartyRouteBookRef()
    return ThirdpartyRouteBookRef(asLong(map["bookId"]))
}

private fun toThirdpartyTargetRef(value: Any?): ThirdpartyRouteTargetRef {
    val map = asMap(value) ?: return ThirdpartyRouteTargetRef()
    return ThirdpartyRouteTargetRef(asString(map["name"]))
}

private fun toThirdpartyReport(value: Any?): ThirdpartyReport {
    val map = asMap(value) ?: return ThirdpartyReport()
    return ThirdpartyReport(
        bindId = asLong(map["bindId"]),
        reportId = asLong(map["reportId"]),
        token = asString(map["token"]),
    )
}

/**
 * A missing name defaults to "img", so a report given only a value list is treated as images.
 */
private fun toThirdpartyPdf(value: Any?): ThirdpartyPdf {
    val map = asMap(value) ?: return ThirdpartyPdf()
    return ThirdpartyPdf(
        name = asString(map["name"], "img"),
        value = asStringListOnlyStrings(map["value"]),
        status = asString(map["status"]),
    ).normalized()
}

/**
 * A missing person map yields a person with default fields, since every lookup on a null map gives
 * null.
 */
private fun toThirdpartyInfo(value: Any?): ThirdpartyInfo {
    val map = asMap(value) ?: return ThirdpartyInfo()
    val personMap = asMap(map["person"])
    return ThirdpartyInfo(
        token = asString(map["token"]),
        person = ThirdpartyInfoPerson(
            userId = asLong(personMap?.get("userId")),
            name = asString(personMap?.get("name")),
            portrait = asString(personMap?.get("portrait")),
        ),
        date = asString(map["date"]),
        status = asString(map["status"]),
    )
}

/**
 * The item picker stays off unless showItems is truthy; a missing key gives false.
 */
internal fun toThirdpartyShareData(value: Any?): ThirdpartyShareData {
    val map = asMap(value) ?: return ThirdpartyShareData()
    return ThirdpartyShareData(
        href = asString(map["href"]),
        title = asString(map["title"]),
        summary = asString(map["summary"]),
        imageUrl = asString(map["imageUrl"]),
        showItems = asBoolean(map["showItems"]),
    )
}

/**
 * Uses the first non-null of code, status and responseCode. A numeric string such as "200" also
 * counts as success, and a response with none of them gives 0.
 */
internal fun responseCode(map: Map<String, Any?>): Int = asInt(map["code"] ?: map["status"] ?: map["responseCode"])

/**
 * Only null or JSON null falls back. An empty msg string is returned as empty text.
 */
internal fun responseMessage(map: Map<String, Any?>, fallback: String): String =
    asString(map["msg"] ?: map["message"] ?: map["error"], fallback)

// Accepts a Map, a JSONObject or a string holding a JSON object; anything else yields null.
private fun asMap(value: Any?): Map<String, Any?>? = when (value) {
    is Map<*, *> -> value.entries.associate { it.key.toString() to it.value }
    is JSONObject -> buildMap {
        // Values are copied as they are, so nested objects stay JSONObject until asMap is called
        // on them.
        val keys = value.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            put(key, value.opt(key))
        }
    }
    is String -> value.trim().takeIf { it.startsWith("{") }?.let {
        // Invalid JSON text yields null instead of throwing.
        runCatching { asMap(JSONObject(it)) }.getOrNull()
    }
    else -> null
}

// Collects trimmed, non-blank, distinct strings from lists, arrays, JSON values or JSON text.
internal fun asStringListOnlyStrings(value: Any?): List<String> {
    // Example: the text ["a ", "a", ""] parses as an array, trims to "a", "a" and "", then the
    // blank and the duplicate are dropped, giving ["a"]. A JSON object is searched for its value,
    // list, items or data key, in that order.
    val list = when (value) {
        is List<*> -> value.mapNotNull { it?.toString()?.trim() }
        is Array<*> -> value.mapNotNull { it?.toString()?.trim() }
        is JSONArray -> (0 until value.length()).mapNotNull { index ->
            value.opt(index)?.toString()?.trim()
        }
        is JSONObject -> asStringListOnlyStrings(asMap(value)?.get("value") ?: asMap(value)?.get("list") ?: asMap(value)?.get("items") ?: asMap(value)?.get("data"))
        is String -> when {
            value.trim().isBlank() -> emptyList()
            // Text that fails to parse gives an empty list rather than being kept as one string.
            value.trim().startsWith("[") -> runCatching { asStringListOnlyStrings(JSONArray(value.trim())) }.getOrDefault(emptyList())
            value.trim().startsWith("{") -> runCatching { asStringListOnlyStrings(JSONObject(value.trim())) }.getOrDefault(emptyList())
            else -> listOf(value.trim())
        }
        else -> emptyList()
    }
    return list.filter { it.isNotBlank() }.distinct()
}

private fun asString(value: Any?, fallback: String = ""): String = when (value) {
    // JSONObject.NULL is a real object, not null, so it is matched here to give the fallback.
    null, JSONObject.NULL -> fallback
    is String -> value
    else -> value.toString()
}

/**
 * Numbers are truncated, so 3.9 becomes 3. Strings must hold a whole number after trimming. true
 * and false become 1 and 0, and anything else gives the fallback.
 */
private fun asLong(value: Any?, fallback: Long = 0L): Long = when (value) {
    is Number -> value.toLong()
    is String -> value.trim().toLongOrNull() ?: fallback
    is Boolean -> if (value) 1L else 0L
    else -> fallback
}

/**
 * Same rules as asLong, but a Long number is narrowed by toInt.
 */
private fun asInt(value: Any?, fallback: Int = 0): Int = when (value) {
    is Number -> value.toInt()
    is String -> value.trim().toIntOrNull() ?: fallback
    is Boolean -> if (value) 1 else 0
    else -> fallback
}

/**
 * Any non-zero number is true. Unknown strings such as "maybe" return the fallback, but an empty
 * string is always false.
 */
private fun asBoolean(value: Any?, fallback: Boolean = false): Boolean = when (value) {
    is Boolean -> value
    is Number -> value.toInt() != 0
    is String -> when (value.trim().lowercase()) {
        "1", "true", "y", "yes" -> true
        "0", "false", "n", "no", "" -> false
        else -> fallback
    }
    else -> fallback
}

internal fun isHttpUrl(value: String): Boolean =
    value.trim().startsWith("http://", ignoreCase = true) || value.trim().startsWith("https://", ignoreCase = true)

// Small wrappers that forward their arguments unchanged to the screen and tab composables
// of this file.

@Composable
internal fun ThirdpartyPageLambda173(
  map: Map<String, Any?>,
  goBack: () -> Unit,
  jump: (String, Map<String, Any?>) -> Unit,
) {
  ThirdpartyPage(map, goBack, jump)
}

/**
 * The argument names differ from the target's: completedText is passed as the tip and count as the
 * current tab index.
 */
@Composable
private fun ThirdpartyTabItemLambda201(
  index: Int,
  text: String,
  completedText: String,
  count: Int,
  changeAction: (Int) -> Unit,
) {
  ThirdpartyTabItem(index, text, completedText, count, changeAction)
}

@Composable
private fun ThirdpartyStatusOptionLambda203(
  text: String,
  isSelected: Boolean,
) {
  ThirdpartyStatusOption(text, isSelected)
}

/**
 * enabled goes to the hasSavedReport slot, active to showSecondary, and closeAction becomes the
 * modify click.
 */
@Composable
private fun ThirdpartyRightButtonLambda185(
  text: String,
  enabled: Boolean,
  active: Boolean,
  clickAction: () -> Unit,
  closeAction: () -> Unit,
) {
  ThirdpartyRightButton(text, enabled, active, clickAction, closeAction)
}

@Composable
private fun ThirdpartyPreviewContentLambda191(
  pdf: ThirdpartyPdf,
  shareLink: String,
  myImages: List<String>,
  action: (String) -> Unit,
  modifier: Modifier,
) {
  ThirdpartyPreviewContent(pdf, shareLink, myImages, action, modifier)
}

@Composable
private fun ThirdpartyLinkTabLambda232(
  shareLink: String,
  onClick: () -> Unit,
  modifier: Modifier,
) {
  ThirdpartyLinkTab(shareLink, onClick, modifier)
}

@Composable
private fun ThirdpartyPdfTabLambda241(
  text: String,
  onClick: () -> Unit,
  onSecondaryClick: () -> Unit,
  modifier: Modifier,
) {
  ThirdpartyPdfTab(text, onClick, onSecondaryClick, modifier)
}

@Composable
private fun ThirdpartyWebViewLambda263(
  url: String,
  modifier: Modifier,
) {
  ThirdpartyWebView(url, modifier)
}
