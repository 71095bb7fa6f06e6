/*
 * Helpers for third-party detection reports. They build request paths, call report endpoints, and
 * pass Compose state holders on to the page's private click and editing handlers. The bind and
 * delete actions follow a fixed order of steps. They show a loading indicator, run the request on
 * the IO dispatcher, cast the result to a Map, hide the indicator and then check for code 200.
 * After a success they show a toast, call emitDetectionReportChange and wait one second, and only
 * then update the report state or leave the page. The forwarding functions pass the holders on
 * without changing them, so the callee sees and mutates the same state objects.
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

/**
 * The non-zhongyunchuang save and delete paths use this helper. The zhongyunchuang paths build the
 * same "/api/mp" + service + "/v1/" text inline, so for any given service value both forms give
 * the same prefix.
 */
private fun thirdpartyServicePath(path: String): String {
    val service = RequestUtils.thirdpartyService()
    // With an empty service the path is "/api/mp/v1/x". With service "/s" it is "/api/mp/s/v1/x".
    return if (service.isEmpty()) "/api/mp/v1/$path" else "/api/mp$service/v1/$path"
}

/**
 * Chooses the detail endpoint by report kind and appends the token as the last path segment. For
 * example, token "abc" on the second branch gives
 * "/api/mp/v1/report-detection-report/detail/abc/". The branches also pass different numbers as
 * request1's second argument (1 and 7). The result comes back untyped, as Any.
 */
private fun loadReportResponse(isZhongyunchuang: Boolean, token: String): Any {
    return if (isZhongyunchuang) {
        // Loading always uses the plain /api/mp/v1 prefix, never the third-party service segment.
        RequestUtils.request1("/api/mp/v1/yunchuang_report_detection_report_detail/$token/", 1, emptyMap<String, Any>())
    } else {
        RequestUtils.request1("/api/mp/v1/report-detection-report/detail/$token/", 7, emptyMap<String, Any>())
    }
}

/**
 * Posts pdf as the request body, with true as the third argument, to an endpoint chosen by report
 * kind. With service "/s" the two targets are "/api/mp/s/v1/yunchuang_car_bill_detection_report/"
 * and "/api/mp/s/v1/car-bill-detection-report/".
 */
private fun saveReportResponse(
    isZhongyunchuang: Boolean,
    pdf: ThirdpartyPdf,
    pageType: Int,
    billId: MutableState<Long>,
    bookId: MutableState<Long>,
): Any {
    return if (isZhongyunchuang) {
        RequestUtils.bodyPostRequest1("/api/mp${RequestUtils.thirdpartyService()}/v1/yunchuang_car_bill_detection_report/", pdf, true)
    } else {
        RequestUtils.bodyPostRequest1(thirdpartyServicePath("car-bill-detection-report/"), pdf, true)
    }
}

/**
 * One call either binds or unbinds, as willBind chooses. actionText is reused for the success
 * toast and for the failure text sent with a non-200 response. For example, "X" yields "X成功" or
 * "X失败". The exception path instead uses fixed texts.
 */
private suspend fun bindReportAction(
    willBind: Boolean,
    actionText: String,
    logger: Logger,
    billId: MutableState<Long>,
    report: MutableState<ThirdpartyReport>,
    scope: CoroutineScope,
    latestOnBack: State<() -> Unit>,
) {
    try {
        // The loading indicator must close on every exit. The normal path hides it right after the
        // cast. The catch block hides it again for failures thrown before that point.
        Uni.showLoading("请稍候...")
        val result =
            if (willBind) {
                // Binding sends both reportId and billId. Unbinding only needs billId.
                withContext(Dispatchers.IO) {
                    RequestUtils.request1(
                        "/api/mp${RequestUtils.thirdpartyService()}/v1/yunchuang_bind_detection_report/${report.value.reportId}/${billId.value}/",
                        1,
                        emptyMap<String, Any>(),
                    )
                }
            } else {
                // With an empty service and billId 7, the unbind request goes to
                // "/api/mp/v1/yunchuang_unbind_detection_report/7/". reportId is not part of this
                // path.
                withContext(Dispatchers.IO) {
                    RequestUtils.request1(
                        "/api/mp${RequestUtils.thirdpartyService()}/v1/yunchuang_unbind_detection_report/${billId.value}/",
                        1,
                        emptyMap<String, Any>(),
                    )
                }
            }
        // A result that is not a Map throws here, before hideLoading runs. The catch block handles
        // it, so the indicator still closes and the fixed failure toast appears.
        @Suppress("UNCHECKED_CAST")
        val map = result as Map<Any, Any?>
        Uni.hideLoading()
        // Any responseCode other than 200 shows responseMessage(map, actionText + "失败") as a toast
        // and returns. Neither listeners nor report are touched in that case.
        if (responseCode(map) != 200) {
            Uni.showFailToast(responseMessage(map, actionText + "失败"))
            return
        }
        Uni.showSuccessToast(actionText + "成功")
        // The change is emitted before local state is updated.
        emitDetectionReportChange(billId.value)
        // The report copy below runs only after this one-second suspension completes.
        delay(1000L)
        // The local bind state changes only after a server success. Unbinding resets bindId to 0,
        // so the next tap offers binding again.
        report.value = report.value.copy(bindId = if (willBind) report.value.reportId else 0L)
    } catch (e: Throwable) {
        // On any failure the local bind state is left unchanged.
        Uni.hideLoading()
        logger.error("[ThirdpartyReport] bind failed", e.message ?: "")
        // The toast chosen here depends only on willBind and ignores actionText. The logged text
        // falls back to an empty string when the throwable has no message.
        Uni.showFailToast(if (willBind) "绑定失败" else "取消绑定失败")
    }
}

/**
 * Deletes the bill's detection report. Only on a 200 response does it notify listeners and then
 * leave through the current back callback. The request runs on the IO dispatcher, and the result
 * is cast to a Map as in bindReportAction.
 */
private suspend fun deleteReportAction(
    logger: Logger,
    isZhongyunchuang: Boolean,
    billId: MutableState<Long>,
    bookId: MutableState<Long>,
    scope: CoroutineScope,
    latestOnBack: State<() -> Unit>,
) {
    try {
        Uni.showLoading("请稍候...")
        val result =
            withContext(Dispatchers.IO) {
                // The zhongyunchuang delete path also carries bookId. The other path identifies
                // the report by billId alone.
                if (isZhongyunchuang) {
                    // With an empty service, billId 7 and bookId 3 give
                    // "/api/mp/v1/yunchuang_delete_bill_detection_report/7/3/".
                    RequestUtils.request1(
                        "/api/mp${RequestUtils.thirdpartyService()}/v1/yunchuang_delete_bill_detection_report/${billId.value}/${bookId.value}/",
                        1,
                        emptyMap<String, Any>(),
                    )
                } else {
                    // With an empty service, billId 7 gives
                    // "/api/mp/v1/car-bill-detection-report/delete/7/". This branch passes 7 as
                    // request1's second argument, where the zhongyunchuang branch passes 1.
                    RequestUtils.request1(
                        thirdpartyServicePath("car-bill-detection-report/delete/${billId.value}/"),
                        7,
                        emptyMap<String, Any>(),
                    )
                }
            }
        // As in bindReportAction, a non-Map result throws before hideLoading. The catch block then
        // shows the "删除失败" toast.
        @Suppress("UNCHECKED_CAST")
        val map = result as Map<Any, Any?>
        Uni.hideLoading()
        if (responseCode(map) != 200) {
            // A server-side refusal is shown in a blocking alert, unlike the toast used for
            // exceptions.
            Uni.showAlert(responseMessage(map, "删除失败"), "提示", "确定", null, false, null, null)
            return
        }
        // Listeners are notified with -1 before the page closes.
        emitDetectionReportChange(-1L)
        Uni.showSuccessToast("删除成功")
        delay(1000L)
        // latestOnBack is read after the delay, so the page calls the back callback held at that
        // moment, not the one present when the delete started.
        latestOnBack.value()
    } catch (e: Throwable) {
        Uni.hideLoading()
        logger.error("[ThirdpartyReport] delete failed", e.message ?: "")
        Uni.showFailToast("删除失败")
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
    // Named arguments match all 27 parameters by name. The positional forwarders below depend on
    // matching order instead.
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

/**
 * Arguments are passed by position, so their order must follow thirdpartyPageChooseImages exactly.
 * Five of them are MutableState<Boolean> holders, and swapping two of those would still compile.
 */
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

/**
 * The upload key and url pass through unchanged. No state holders are involved in a retry.
 */
internal fun thirdpartyPageRetryImageAction(
    uploadKey: String,
    url: String
) {
    thirdpartyPageRetryImage(uploadKey, url)
}

/**
 * Makes the same call as thirdpartyPagePreviewImageAction. Preview from the editing view and the
 * saved view therefore behaves the same, as defined in thirdpartyPagePreviewImage.
 */
internal fun thirdpartyPagePreviewEditingImageAction(
    imageUrls: MutableState<List<String>>,
    latestOnNavigate: State<(String, Map<String, Any>?) -> Unit>,
    url: String
) {
    thirdpartyPagePreviewImage(imageUrls, latestOnNavigate, url)
}

/**
 * index is passed through as given, with no range check in this function. The five
 * MutableState<Boolean> holders are positional, so their order must match
 * thirdpartyPageDeleteImage.
 */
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

/**
 * These are the same five boolean holders and the timestamp as the other editing forwarders,
 * followed by reportLink and pdf. The order must match thirdpartyPagePasteReportLink.
 */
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

/**
 * Unlike the other editing forwarders, this one also hands over scope and logger. pdfFileName
 * comes last.
 */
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

// Click handlers that the page's buttons forward to.
internal fun thirdpartyPageDeletePdfClick(hasSavedReport: MutableState<Boolean>, reportConfirmed: MutableState<Boolean>, confirmedReportTitle: MutableState<String>, confirmedReportScanDate: MutableState<String>, confirmedReportNote: MutableState<String>, confirmedReportList: MutableState<List<ReportListData>>, reportReqId: MutableState<FirmDetectionInfo?>, reportStatusInfo: MutableState<ReportStatus>) {
    // Passes eight holders in the order thirdpartyPageDeletePdf declares them. The delete-report
    // and bind-report handlers begin with the same seven.
    thirdpartyPageDeletePdf(hasSavedReport, reportConfirmed, confirmedReportTitle, confirmedReportScanDate, confirmedReportNote, confirmedReportList, reportReqId, reportStatusInfo)
}

/**
 * flag is a plain value captured when this is called. showCarModelDialog arrives as read-only
 * State and is forwarded unchanged.
 */
internal fun thirdpartyPageDeleteReportClick(hasSavedReport: MutableState<Boolean>, reportConfirmed: MutableState<Boolean>, confirmedReportTitle: MutableState<String>, confirmedReportScanDate: MutableState<String>, confirmedReportNote: MutableState<String>, confirmedReportList: MutableState<List<ReportListData>>, reportReqId: MutableState<FirmDetectionInfo?>, coroutineScope: CoroutineScope, logger: Logger, flag: Boolean, reportTitle: MutableState<String>, reportScanDate: MutableState<String>, showCarModelDialog: State<Boolean>) {
    thirdpartyPageDeleteReport(hasSavedReport, reportConfirmed, confirmedReportTitle, confirmedReportScanDate, confirmedReportNote, confirmedReportList, reportReqId, coroutineScope, logger, flag, reportTitle, reportScanDate, showCarModelDialog)
}

/**
 * carModelName is writable, but carModelRefreshKey arrives as read-only State<Int>. Both are
 * forwarded unchanged.
 */
internal fun thirdpartyPageBindReportClick(hasSavedReport: MutableState<Boolean>, reportConfirmed: MutableState<Boolean>, confirmedReportTitle: MutableState<String>, confirmedReportScanDate: MutableState<String>, confirmedReportNote: MutableState<String>, confirmedReportList: MutableState<List<ReportListData>>, reportReqId: MutableState<FirmDetectionInfo?>, coroutineScope: CoroutineScope, logger: Logger, carModelName: MutableState<String>, carModelRefreshKey: State<Int>) {
    thirdpartyPageBindReport(hasSavedReport, reportConfirmed, confirmedReportTitle, confirmedReportScanDate, confirmedReportNote, confirmedReportList, reportReqId, coroutineScope, logger, carModelName, carModelRefreshKey)
}

internal fun thirdpartyPageSaveReportClick(coroutineScope: CoroutineScope, hasSavedReport: MutableState<Boolean>, reportConfirmed: MutableState<Boolean>, confirmedReportTitle: MutableState<String>, confirmedReportScanDate: MutableState<String>, confirmedReportNote: MutableState<String>, confirmedReportList: MutableState<List<ReportListData>>, reportSavedReqId: MutableState<FirmDetectionInfo?>, reportStatusIndex: MutableIntState, reportTitle: MutableState<String>, reportScanDate: MutableState<String>, reportNote: MutableState<String>, latestReportNote: MutableState<String>, reportPhotoList: MutableState<List<ScanPhotoUiModel>>, pendingReportList: MutableState<List<ScanPhotoUiModel>>, logger: Logger, flag: Boolean, reportFirmInfo: MutableState<FirmDetectionInfo?>, reportOutputDir: MutableState<String?>, selectedStatusTag: MutableState<String>, reportCreateResult: MutableState<ReportCreateResult?>, reportBinding: State<Boolean>) {
    // Passes 0 as the final argument. The three save handlers forward the same state to
    // thirdpartyPageSaveReport and differ only in that value.
    thirdpartyPageSaveReport(coroutineScope, hasSavedReport, reportConfirmed, confirmedReportTitle, confirmedReportScanDate, confirmedReportNote, confirmedReportList, reportSavedReqId, reportStatusIndex, reportTitle, reportScanDate, reportNote, latestReportNote, reportPhotoList, pendingReportList, logger, flag, reportFirmInfo, reportOutputDir, selectedStatusTag, reportCreateResult, reportBinding, 0)
}

internal fun thirdpartyPageSaveReportEditClick(coroutineScope: CoroutineScope, hasSavedReport: MutableState<Boolean>, reportConfirmed: MutableState<Boolean>, confirmedReportTitle: MutableState<String>, confirmedReportScanDate: MutableState<String>, confirmedReportNote: MutableState<String>, confirmedReportList: MutableState<List<ReportListData>>, reportSavedReqId: MutableState<FirmDetectionInfo?>, reportStatusIndex: MutableIntState, reportTitle: MutableState<String>, reportScanDate: MutableState<String>, reportNote: MutableState<String>, latestReportNote: MutableState<String>, reportPhotoList: MutableState<List<ScanPhotoUiModel>>, pendingReportList: MutableState<List<ScanPhotoUiModel>>, logger: Logger, flag: Boolean, reportFirmInfo: MutableState<FirmDetectionInfo?>, reportOutputDir: MutableState<String?>, selectedStatusTag: MutableState<String>, reportCreateResult: MutableState<ReportCreateResult?>, reportBinding: State<Boolean>) {
    // Passes 1 as the final argument, which is the only thing that separates an edit save from a
    // plain save.
    thirdpartyPageSaveReport(coroutineScope, hasSavedReport, reportConfirmed, confirmedReportTitle, confirmedReportScanDate, confirmedReportNote, confirmedReportList, reportSavedReqId, reportStatusIndex, reportTitle, reportScanDate, reportNote, latestReportNote, reportPhotoList, pendingReportList, logger, flag, reportFirmInfo, reportOutputDir, selectedStatusTag, reportCreateResult, reportBinding, 1)
}

/**
 * Takes no coroutine scope or logger, unlike the save, delete and bind handlers. It forwards
 * reportStatusIndex as a MutableIntState.
 */
internal fun thirdpartyPageCancelModifyClick(hasSavedReport: MutableState<Boolean>, reportConfirmed: MutableState<Boolean>, confirmedReportTitle: MutableState<String>, confirmedReportScanDate: MutableState<String>, confirmedReportNote: MutableState<String>, confirmedReportList: MutableState<List<ReportListData>>, reportStatusIndex: MutableIntState, reportTitle: MutableState<String>, reportScanDate: MutableState<String>) {
    thirdpartyPageCancelModify(hasSavedReport, reportConfirmed, confirmedReportTitle, confirmedReportScanDate, confirmedReportNote, confirmedReportList, reportStatusIndex, reportTitle, reportScanDate)
}

/**
 * Compared with the other two save handlers, showCarModelDialog is the only extra input. It
 * decides the final argument but is not forwarded itself.
 */
internal fun thirdpartyPageSaveReportFlagClick(showCarModelDialog: MutableState<Boolean>, coroutineScope: CoroutineScope, hasSavedReport: MutableState<Boolean>, reportConfirmed: MutableState<Boolean>, confirmedReportTitle: MutableState<String>, confirmedReportScanDate: MutableState<String>, confirmedReportNote: MutableState<String>, confirmedReportList: MutableState<List<ReportListData>>, reportSavedReqId: MutableState<FirmDetectionInfo?>, reportStatusIndex: MutableIntState, reportTitle: MutableState<String>, reportScanDate: MutableState<String>, reportNote: MutableState<String>, latestReportNote: MutableState<String>, reportPhotoList: MutableState<List<ScanPhotoUiModel>>, pendingReportList: MutableState<List<ScanPhotoUiModel>>, logger: Logger, flag: Boolean, reportFirmInfo: MutableState<FirmDetectionInfo?>, reportOutputDir: MutableState<String?>, selectedStatusTag: MutableState<String>, reportCreateResult: MutableState<ReportCreateResult?>, reportBinding: State<Boolean>) {
    // The final argument is chosen at click time from thirdpartyPageLambda69(showCarModelDialog):
    // 1 when it returns true, otherwise 0. It matches either the edit path or the plain save path.
    thirdpartyPageSaveReport(coroutineScope, hasSavedReport, reportConfirmed, confirmedReportTitle, confirmedReportScanDate, confirmedReportNote, confirmedReportList, reportSavedReqId, reportStatusIndex, reportTitle, reportScanDate, reportNote, latestReportNote, reportPhotoList, pendingReportList, logger, flag, reportFirmInfo, reportOutputDir, selectedStatusTag, reportCreateResult, reportBinding, if (thirdpartyPageLambda69(showCarModelDialog)) 1 else 0)
}
