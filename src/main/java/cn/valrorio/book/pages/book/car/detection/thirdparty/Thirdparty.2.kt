package cn.valrorio.book.pages.book.car.detection.thirdparty

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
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

@Composable
private fun ThirdpartyPage(
    params: Map<String, Any>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any>) -> Unit,
) {
    val logger = remember { Logger("ThirdpartyReport") }
    val isZhongyunchuang = remember(params) { isZhongyunchuangDetection(params) }
    val scope = rememberCoroutineScope()
    // Effects and callbacks read these holders, so a new onBack or onNavigate is used without
    // restarting the route effect.
    val latestOnBack = rememberUpdatedState(onBack)
    val latestOnNavigate = rememberUpdatedState(onNavigate)
    val routeState = remember(params) { toThirdpartyRouteState(params) }
    // Uploads are scoped to one book and bill pair, e.g. "detection-thirdparty:7:42", so images
    // from another report never merge into this list.
    val imageUploadKey = remember(routeState.billId, routeState.bookId) {
        "detection-thirdparty:" + routeState.bookId + ":" + routeState.billId
    }
    val imageUploads = ReliableImageUploadCoordinator.items(imageUploadKey)
    val shareDrawerController = remember { ShareDrawerController() }
    val billId = remember(routeState) { mutableStateOf(routeState.billId) }
    val bookId = remember(routeState) { mutableStateOf(routeState.bookId) }
    val info = remember(routeState) { mutableStateOf(ThirdpartyInfo()) }
    val report = remember(routeState) { mutableStateOf(routeState.report) }
    val pdf = remember(routeState) { mutableStateOf(routeState.pdf.normalized()) }
    // Each new route resets the page to tab index 2.
    val currentTabIndex = remember(routeState) { mutableIntStateOf(2) }
    val link = remember(routeState) { mutableStateOf("") }
    val pdfUrl = remember(routeState) { mutableStateOf("") }
    val imgList = remember(routeState) { mutableStateOf(emptyList<String>()) }
    val formInitialized = remember(routeState) { mutableStateOf(false) }

    // Move finished uploads into the image list (at most 20 images), then mark them consumed.
    LaunchedEffect(imageUploadKey, imageUploads, formInitialized.value) {
        // Finished uploads wait in the coordinator until the route data is applied.
        // formInitialized is an effect key, so they are merged once it turns true.
        if (!formInitialized.value) {
            return@LaunchedEffect
        }
        val succeeded = imageUploads.filter { it.success }
        // URLs already in the list are skipped, so a re-run does not add the same image twice.
        val newUrls = succeeded.map { it.url }.filter { !imgList.value.contains(it) }
        if (newUrls.isNotEmpty()) {
            // The list keeps its first 20 entries. For example, 18 existing images plus 5 new ones
            // gives 20, and the last 3 new ones are dropped.
            imgList.value = (imgList.value + newUrls).take(20)
        }
        // Every succeeded upload is consumed, including ones dropped by the cap or already
        // present. This changes imageUploads and re-runs the effect, which then finds nothing left
        // to merge.
        succeeded.forEach { ReliableImageUploadCoordinator.consume(imageUploadKey, it.uploadId) }
    }

    val status = remember(routeState) {
        val routeStatus = routeState.pdf.status
        // A route without a status starts as "非".
        mutableStateOf(if (routeStatus.isBlank()) "非" else routeStatus)
    }
    val isSave = remember(routeState) { mutableStateOf(false) }
    val isEditing = remember(routeState) { mutableStateOf(false) }
    val isBind = remember(routeState) { mutableStateOf(routeState.isBind()) }
    val shareTypes = remember(routeState) { mutableStateOf(listOf("检测报告")) }
    val modifyAuthority = remember(routeState) { mutableStateOf(routeState.modifyAuthority) }
    val closed = remember(routeState) { mutableStateOf(routeState.closed) }
    val hasTarget = remember(routeState) { mutableStateOf(routeState.hasTarget) }
    val targetName = remember(routeState) { mutableStateOf(routeState.target.name) }
    val hasOverviewAuthOverride = remember(routeState) { mutableStateOf(routeState.hasOverviewAuthOverride) }
    val overviewAuthOverride = remember(routeState) { mutableStateOf(routeState.overviewAuthOverride) }
    // Unlike the fields above, this is not reset when params change. It goes back to true only
    // when the new route carries no overview override.
    val overviewAuthStore = remember { mutableStateOf(true) }
    val savedPdfSnapshot = remember(routeState) { mutableStateOf(routeState.pdf.normalized()) }
    // These local file paths outlive route changes and are handed to onPageDispose when the page
    // leaves composition.
    val localPdfPath = remember { mutableStateOf("") }
    val localSharePath = remember { mutableStateOf("") }

    LaunchedEffect(routeState) {
        // An invalid route shows its error and leaves without setting formInitialized. The upload
        // merge and unsaved-change tracking then never start.
        if (!routeState.valid) {
            Uni.showFailToast(routeState.errorMessage)
            latestOnBack.value()
            return@LaunchedEffect
        }
        billId.value = routeState.billId
        bookId.value = routeState.bookId
        report.value = routeState.report
        pdf.value = routeState.pdf.normalized()
        isBind.value = routeState.isBind()
        modifyAuthority.value = routeState.modifyAuthority
        closed.value = routeState.closed
        hasTarget.value = routeState.hasTarget
        targetName.value = routeState.target.name
        hasOverviewAuthOverride.value = routeState.hasOverviewAuthOverride
        overviewAuthOverride.value = routeState.overviewAuthOverride
        if (!routeState.hasOverviewAuthOverride) {
            overviewAuthStore.value = true
        }
        // applyPdf fills the editable fields from the route's pdf before the snapshot is taken.
        applyPdf(link, pdfUrl, imgList, status, isSave, currentTabIndex, pdf, routeState.pdf)
        // This snapshot is what cancelEdit restores and what saves compare against.
        savedPdfSnapshot.value = routeState.pdf.normalized()
        // Report info loads in the page scope and is not awaited, so the form is marked
        // initialized before it arrives.
        loadReportInfo(scope, report, info, logger, isZhongyunchuang, latestOnBack)
        // This is set last, so the upload merge and unsaved-change tracking only see fields that
        // already hold route values.
        formInitialized.value = true
        reportBehavior(scope, "查看", "外部检测报告")
    }

    // Keyed on Unit, cleanup runs once when the page leaves composition, not on every route
    // change.
    DisposableEffect(Unit) {
        onPageDispose(localPdfPath, localSharePath)
    }

    // Only report, pdf, images and status count as unsaved edits. Link and pdfUrl are left out of
    // this list.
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
            // While there are unsaved changes, back goes through onUnsavedBack instead of calling
            // onBack directly.
            NavBar(
                title = "外部检测报告",
                onBack = latestOnBack.value,
                right = {
                    ThirdpartyNavActions(
                        isEditing, closed, hasTarget, hasOverviewAuthOverride, overviewAuthOverride, targetName,
                        modifyAuthority, currentTabIndex, link, pdfUrl, imgList, status, pdf, scope,
                        isZhongyunchuang, billId, bookId, savedPdfSnapshot, report, latestOnBack, logger,
                        shareTypes, shareDrawerController, latestOnNavigate, isSave, overviewAuthStore,
                        localPdfPath, localSharePath,
                    )
                },
                interceptBack = hasUnsavedChanges,
                onInterceptBack = {
                    onUnsavedBack(
                        isEditing, scope, closed, hasTarget, hasOverviewAuthOverride, overviewAuthOverride,
                        overviewAuthStore, targetName, modifyAuthority, currentTabIndex, link, pdfUrl, imgList,
                        status, pdf, logger, isZhongyunchuang, billId, bookId, savedPdfSnapshot, report,
                        latestOnBack, shareDrawerController, shareTypes, localPdfPath, localSharePath,
                        latestOnNavigate,
                    )
                },
            )
            // The bottom bar uses the same showPreviewMode check, so content and buttons always
            // switch together.
            if (showPreviewMode(pdf, isEditing, isSave)) {
                ThirdpartyPreviewContent(
                    pdf.value,
                    shareUrl(link, pdfUrl),
                    imgList.value,
                    { url -> previewImage(imgList, latestOnNavigate, url) },
                    Modifier.weight(1f),
                )
            } else {
                ThirdpartyEditContent(
                    currentTabIndex.intValue,
                    status.value,
                    link.value,
                    pdfUrl.value,
                    imgList.value,
                    imageUploads.filter { !it.success },
                    { index -> selectTab(currentTabIndex, pdf, index) },
                    {
                        editStatus(
                            closed, hasTarget, hasOverviewAuthOverride, overviewAuthOverride, overviewAuthStore,
                            targetName, status,
                        )
                    },
                    {
                        addImages(
                            imageUploads, closed, hasTarget, hasOverviewAuthOverride, overviewAuthOverride,
                            overviewAuthStore, targetName, modifyAuthority, imgList, imageUploadKey,
                        )
                    },
                    { uploadId -> retryUpload(imageUploadKey, uploadId) },
                    { url -> previewImage(imgList, latestOnNavigate, url) },
                    { index ->
                        removeImage(
                            closed, hasTarget, hasOverviewAuthOverride, overviewAuthOverride, overviewAuthStore,
                            targetName, imgList, index,
                        )
                    },
                    {
                        editLink(
                            closed, hasTarget, hasOverviewAuthOverride, overviewAuthOverride, overviewAuthStore,
                            targetName, modifyAuthority, link,
                        )
                    },
                    {
                        uploadPdf(
                            closed, hasTarget, hasOverviewAuthOverride, overviewAuthOverride, overviewAuthStore,
                            targetName, modifyAuthority, scope, logger, pdfUrl,
                        )
                    },
                    {
                        removePdf(
                            closed, hasTarget, hasOverviewAuthOverride, overviewAuthOverride, overviewAuthStore,
                            targetName, modifyAuthority, pdfUrl,
                        )
                    },
                    Modifier.weight(1f),
                )
            }
            // Editing actions receive the whole set of closed, target and override holders, so
            // each can check permissions against current values.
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
                    toggleReport(
                        closed, hasTarget, hasOverviewAuthOverride, overviewAuthOverride, overviewAuthStore,
                        targetName, report, scope, logger, billId, latestOnBack,
                    )
                },
                {
                    saveReport(
                        scope, closed, hasTarget, hasOverviewAuthOverride, overviewAuthOverride, overviewAuthStore,
                        targetName, modifyAuthority, currentTabIndex, link, pdfUrl, imgList, status, pdf, isEditing,
                        logger, isZhongyunchuang, billId, bookId, savedPdfSnapshot, report, latestOnBack,
                    )
                },
                {
                    saveReportAndExit(
                        scope, closed, hasTarget, hasOverviewAuthOverride, overviewAuthOverride, overviewAuthStore,
                        targetName, modifyAuthority, currentTabIndex, link, pdfUrl, imgList, status, pdf, isEditing,
                        logger, isZhongyunchuang, billId, bookId, savedPdfSnapshot, report, latestOnBack,
                    )
                },
                {
                    // Cancel rolls the form back to savedPdfSnapshot rather than to the original
                    // route data.
                    cancelEdit(
                        savedPdfSnapshot, link, pdfUrl, imgList, status, isSave, currentTabIndex, pdf, isEditing,
                    )
                },
                {
                    submitBind(
                        isBind, scope, closed, hasTarget, hasOverviewAuthOverride, overviewAuthOverride,
                        overviewAuthStore, targetName, modifyAuthority, currentTabIndex, link, pdfUrl, imgList,
                        status, pdf, isEditing, logger, isZhongyunchuang, billId, bookId, savedPdfSnapshot, report,
                        latestOnBack,
                    )
                },
            )
        }
        ShareDrawer(shareDrawerController)
    }
}
