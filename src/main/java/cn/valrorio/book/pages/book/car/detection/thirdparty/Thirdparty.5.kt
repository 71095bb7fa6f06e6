package cn.valrorio.book.pages.book.car.detection.thirdparty

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun thirdpartyPageShareReport(
    scope: CoroutineScope,
    shareDrawerController: ShareDrawerController,
    logger: Logger,
    billId: MutableState<Long?>,
    report: MutableState<ThirdpartyReport?>,
    shareItemOptions: MutableState<List<String>>,
    shareSelectorCallbackId: MutableState<String?>,
    shareSelectorSubscriptionId: MutableState<String?>,
    latestOnNavigate: State<(String, Map<String, Any>?) -> Unit>
) {
    // Runs on the caller's scope. Only the share request itself is moved to Dispatchers.IO, so the
    // loading, toast and drawer calls stay on the scope's dispatcher.
    scope.launch {
        runCatching {
            Uni.showLoading("请稍候...")
            val response = withContext(Dispatchers.IO) {
                thirdpartyShareResponse(billId, report, shareItemOptions)
            }
            // Loading is hidden as soon as the IO call returns, before the code check, so the
            // early return for a non-200 code needs no separate hide.
            Uni.hideLoading()
            // If the response is not a Map, this cast throws and runCatching turns it into the
            // network-error toast. Loading was already hidden, so onFailure hides it a second
            // time.
            @Suppress("UNCHECKED_CAST")
            val responseMap = response as Map<String, Any?>
            val code = responseCode(responseMap)
            // Any code other than 200 shows the server message, or "分享失败" if there is none, and
            // the drawer is not opened.
            if (code != 200) {
                Uni.showFailToast(responseMessage(responseMap, "分享失败"))
                return@runCatching
            }
            val shareData = toThirdpartyShareData(responseMap["data"])
            // Options are read only after the request finishes, so a change made while the request
            // was running is used here.
            val shareItems = shareItemOptions.value
            openShareDrawer(
                shareDrawerController,
                shareData,
                shareItems,
                {
                    // The selector receives the same state holders as this share call. A selection
                    // it writes to shareItemOptions is seen by later share calls.
                    thirdpartyPageOpenShareItemSelector(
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
                    thirdpartyPageShareWechat(scope, logger, data, scene)
                },
                { data: ThirdpartyShareData ->
                    thirdpartyPageDoSystemShare(scope, logger, data)
                },
                { shareLink: String ->
                    thirdpartyPageCopyShareLink(logger, shareLink)
                }
            )
        }.onFailure { error ->
            Uni.hideLoading()
            // Only the error message is logged, and it may be empty; the stack trace is not passed
            // to the logger.
            logger.error("[ThirdpartyReport] share failed", error.message.orEmpty())
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

private fun thirdpartyPageEnterModifyMode(
    loading: MutableState<Boolean>,
    templatePreviewing: MutableState<Boolean>,
    editorGenerating: MutableState<Boolean>,
    templateOpenedFromOverview: MutableState<Boolean>,
    returnToOverviewAfterSave: MutableState<Boolean>,
    returnToOverviewTimestamp: MutableState<String?>,
    canModify: MutableState<Boolean>,
    isModifyMode: MutableState<Boolean>,
    pdf: MutableState<ThirdpartyPdf>,
    reportLink: MutableState<String>,
    reportPdfUrl: MutableState<String>,
    sourceType: MutableIntState,
    imageUrls: MutableState<List<String>>,
    pdfBeforeModify: MutableState<ThirdpartyPdf?>,
    showPdfEditorDialog: MutableState<Boolean>
) {
    // Three conditions must all hold: the overview auth check passes, editing is allowed, and
    // modify mode is not already active. A repeat tap while editing is therefore a no-op.
    if (thirdpartyPageCheckOverviewAuth(
            loading,
            templatePreviewing,
            editorGenerating,
            templateOpenedFromOverview,
            returnToOverviewAfterSave,
            returnToOverviewTimestamp
        ) && canModify.value && !isModifyMode.value
    ) {
        // In link mode the dialog opens when either the pasted link or the uploaded PDF URL is
        // non-blank. If both are blank, sourceType keeps its previous value and modify mode is not
        // entered.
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
            // Image mode always resets sourceType to 0, but modify mode opens only when at least
            // one image URL exists. An empty list leaves the page unchanged.
            sourceType.intValue = 0
            imageUrls.value.isNotEmpty()
        }
        if (shouldOpenDialog) {
            // Holds the pdf value as it was when editing began; the save path receives this
            // holder. It is set only when modify mode is actually entered.
            pdfBeforeModify.value = pdf.value
            showPdfEditorDialog.value = false
            isModifyMode.value = true
        }
    }
}

private fun thirdpartyPageOnPrimaryRightClick(
    isModifyMode: MutableState<Boolean>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    templatePreviewing: MutableState<Boolean>,
    editorGenerating: MutableState<Boolean>,
    templateOpenedFromOverview: MutableState<Boolean>,
    returnToOverviewAfterSave: MutableState<Boolean>,
    returnToOverviewTimestamp: MutableState<String?>,
    canModify: MutableState<Boolean>,
    sourceType: MutableIntState,
    reportLink: MutableState<String>,
    reportPdfUrl: MutableState<String>,
    imageUrls: MutableState<List<String>>,
    reportResult: MutableState<String>,
    pdf: MutableState<ThirdpartyPdf>,
    logger: Logger,
    disableMonitorEnabled: Boolean,
    billId: MutableState<Long?>,
    disableMonitorDays: MutableState<Long>,
    pdfBeforeModify: MutableState<ThirdpartyPdf?>,
    report: MutableState<ThirdpartyReport?>,
    latestOnSaved: State<() -> Unit>,
    shareDrawerController: ShareDrawerController,
    shareItemOptions: MutableState<List<String>>,
    shareSelectorCallbackId: MutableState<String?>,
    shareSelectorSubscriptionId: MutableState<String?>,
    latestOnNavigate: State<(String, Map<String, Any>?) -> Unit>
) {
    // In modify mode the button saves. Outside it, a saved report is shared, and with no saved
    // report the button saves. Both save calls pass the same trailing argument.
    if (isModifyMode.value) {
        thirdpartyPageSaveReport(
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
    } else if (thirdpartyPageHasSavedReport(pdf)) {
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
        thirdpartyPageSaveReport(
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
 * Entry point for callers outside this file. It forwards every holder unchanged to the same
 * private handler that the button lambda uses, so both paths behave identically.
 */
internal fun thirdpartyPagePrimaryRightClickAction(
    isModifyMode: MutableState<Boolean>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    templatePreviewing: MutableState<Boolean>,
    editorGenerating: MutableState<Boolean>,
    templateOpenedFromOverview: MutableState<Boolean>,
    returnToOverviewAfterSave: MutableState<Boolean>,
    returnToOverviewTimestamp: MutableState<String?>,
    canModify: MutableState<Boolean>,
    sourceType: MutableIntState,
    reportLink: MutableState<String>,
    reportPdfUrl: MutableState<String>,
    imageUrls: MutableState<List<String>>,
    reportResult: MutableState<String>,
    pdf: MutableState<ThirdpartyPdf>,
    logger: Logger,
    disableMonitorEnabled: Boolean,
    billId: MutableState<Long?>,
    disableMonitorDays: MutableState<Long>,
    pdfBeforeModify: MutableState<ThirdpartyPdf?>,
    report: MutableState<ThirdpartyReport?>,
    latestOnSaved: State<() -> Unit>,
    shareDrawerController: ShareDrawerController,
    shareItemOptions: MutableState<List<String>>,
    shareSelectorCallbackId: MutableState<String?>,
    shareSelectorSubscriptionId: MutableState<String?>,
    latestOnNavigate: State<(String, Map<String, Any>?) -> Unit>
) {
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

@Composable
internal fun ThirdpartyPageRightButtonContent(
    isModifyMode: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    templatePreviewing: MutableState<Boolean>,
    editorGenerating: MutableState<Boolean>,
    templateOpenedFromOverview: MutableState<Boolean>,
    returnToOverviewTimestamp: MutableState<String?>,
    canModify: MutableState<Boolean>,
    sourceType: MutableIntState,
    reportLink: MutableState<String>,
    reportPdfUrl: MutableState<String>,
    imageUrls: MutableState<List<String>>,
    reportResult: MutableState<String>,
    pdf: MutableState<ThirdpartyPdf>,
    scope: CoroutineScope,
    disableMonitorEnabled: Boolean,
    billId: MutableState<Long?>,
    disableMonitorDays: MutableState<Long>,
    pdfBeforeModify: MutableState<ThirdpartyPdf?>,
    report: MutableState<ThirdpartyReport?>,
    latestOnSaved: State<() -> Unit>,
    logger: Logger,
    shareItemOptions: MutableState<List<String>>,
    shareDrawerController: ShareDrawerController,
    latestOnNavigate: State<(String, Map<String, Any>?) -> Unit>,
    showPdfEditorDialog: MutableState<Boolean>,
    returnToOverviewAfterSave: MutableState<Boolean>,
    shareSelectorCallbackId: MutableState<String?>,
    shareSelectorSubscriptionId: MutableState<String?>
) {
    // These three values are derived from state on every composition, so the button label and
    // visibility follow pdf and mode changes without extra bookkeeping.
    val primaryRightText = thirdpartyPagePrimaryRightText(isModifyMode, pdf)
    val showManagementButton = thirdpartyPageHasSavedReport(pdf)
    val showSecondaryRightButton = thirdpartyPageShowSecondaryRightButton(pdf, isModifyMode, canModify)
    // Keys are the state holders themselves, not their values, so the lambda is rebuilt only when
    // a holder instance changes. Current values are read from the holders at click time.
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
    // Same keying rule as the primary click: values are read when the lambda runs, not when it is
    // remembered.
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
    // The button gets the derived flags plus two callbacks: the primary click, and the entry into
    // modify mode.
    ThirdpartyRightButton(
        primaryRightText,
        showManagementButton,
        showSecondaryRightButton,
        onPrimaryRightClick,
        enterModifyMode
    )
}

/**
 * Preview from the saved view and from the editing view both go through the same preview function
 * with the full image list.
 */
internal fun thirdpartyPagePreviewImageAction(
    imageUrls: MutableState<List<String>>,
    latestOnNavigate: State<(String, Map<String, Any>?) -> Unit>,
    url: String
) {
    thirdpartyPagePreviewImage(imageUrls, latestOnNavigate, url)
}

internal fun thirdpartyPageSelectSourceType(
    sourceType: MutableIntState,
    pdf: MutableState<ThirdpartyPdf>,
    value: Int
) {
    sourceType.intValue = value
    // Value 0 maps to "img" and every other value, such as 1 or 2, maps to "link". This matches
    // enter-modify-mode, which writes 0 for images and 1 or 2 for the link sources. Other fields
    // of the pdf value are kept by copy.
    pdf.value = pdf.value.copy(if (value == 0) "img" else "link")
}

internal fun thirdpartyPageToggleReportResult(
    loading: MutableState<Boolean>,
    templatePreviewing: MutableState<Boolean>,
    editorGenerating: MutableState<Boolean>,
    templateOpenedFromOverview: MutableState<Boolean>,
    returnToOverviewAfterSave: MutableState<Boolean>,
    returnToOverviewTimestamp: MutableState<String?>,
    reportResult: MutableState<String>
) {
    // When the overview auth check fails, the result is left unchanged.
    if (thirdpartyPageCheckOverviewAuth(
            loading,
            templatePreviewing,
            editorGenerating,
            templateOpenedFromOverview,
            returnToOverviewAfterSave,
            returnToOverviewTimestamp
        )
    ) {
        // Any value other than "是", including an empty string, becomes "是". Only an exact "是"
        // flips to "非".
        reportResult.value = if (reportResult.value == "是") "非" else "是"
    }
}

internal fun thirdpartyPageChooseImagesAction(
    currentImages: List<String>,
    loading: MutableState<Boolean>,
    templatePreviewing: MutableState<Boolean>,
    editorGenerating: MutableState<Boolean>,
    templateOpenedFromOverview: MutableState<Boolean>,
    returnToOverviewAfterSave: MutableState<Boolean>,
    returnToOverviewTimestamp: MutableState<String?>,
    imageUrls: MutableState<List<String>>,
    uploadingImages: MutableState<List<String>>,
    source: String
) {
    thirdpartyPageChooseImages(
        currentImages,
        loading,
        templatePreviewing,
        editorGenerating,
        templateOpenedFromOverview,
        returnToOverviewAfterSave,
        returnToOverviewTimestamp,
        imageUrls,
        uploadingImages,
        source
    )
}

internal fun thirdpartyPageRetryImageAction(
    uploadKey: String,
    url: String
) {
    thirdpartyPageRetryImage(uploadKey, url)
}

internal fun thirdpartyPagePreviewEditingImageAction(
    imageUrls: MutableState<List<String>>,
    latestOnNavigate: State<(String, Map<String, Any>?) -> Unit>,
    url: String
) {
    thirdpartyPagePreviewImage(imageUrls, latestOnNavigate, url)
}

internal fun thirdpartyPageDeleteImageAction(
    loading: MutableState<Boolean>,
    templatePreviewing: MutableState<Boolean>,
    editorGenerating: MutableState<Boolean>,
    templateOpenedFromOverview: MutableState<Boolean>,
    returnToOverviewAfterSave: MutableState<Boolean>,
    returnToOverviewTimestamp: MutableState<String?>,
    imageUrls: MutableState<List<String>>,
    index: Int
) {
    thirdpartyPageDeleteImage(
        loading,
        templatePreviewing,
        editorGenerating,
        templateOpenedFromOverview,
        returnToOverviewAfterSave,
        returnToOverviewTimestamp,
        imageUrls,
        index
    )
}

internal fun thirdpartyPagePasteReportLinkAction(
    loading: MutableState<Boolean>,
    templatePreviewing: MutableState<Boolean>,
    editorGenerating: MutableState<Boolean>,
    templateOpenedFromOverview: MutableState<Boolean>,
    returnToOverviewAfterSave: MutableState<Boolean>,
    returnToOverviewTimestamp: MutableState<String?>,
    reportLink: MutableState<String>,
    pdf: MutableState<ThirdpartyPdf>
) {
    thirdpartyPagePasteReportLink(
        loading,
        templatePreviewing,
        editorGenerating,
        templateOpenedFromOverview,
        returnToOverviewAfterSave,
        returnToOverviewTimestamp,
        reportLink,
        pdf
    )
}

internal fun thirdpartyPageChoosePdfAction(
    loading: MutableState<Boolean>,
    templatePreviewing: MutableState<Boolean>,
    editorGenerating: MutableState<Boolean>,
    templateOpenedFromOverview: MutableState<Boolean>,
    returnToOverviewAfterSave: MutableState<Boolean>,
    returnToOverviewTimestamp: MutableState<String?>,
    reportPdfUrl: MutableState<String>,
    scope: CoroutineScope,
    logger: Logger,
    pdfFileName: MutableState<String>
) {
    thirdpartyPageChoosePdf(
        loading,
        templatePreviewing,
        editorGenerating,
        templateOpenedFromOverview,
        returnToOverviewAfterSave,
        returnToOverviewTimestamp,
        reportPdfUrl,
        scope,
        logger,
        pdfFileName
    )
}
