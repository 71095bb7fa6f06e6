package cn.valrorio.book.pages.book.car.detection.thirdparty

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.common.components.ShareDrawerItem
import cn.valrorio.common.components.ShareDrawerOptions
import cn.valrorio.common.components.ShareDrawerTopSlot
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

// Click handlers that the page's buttons forward to.
internal fun thirdpartyPageDeletePdfClick(hasSavedReport: MutableState<Boolean>, reportConfirmed: MutableState<Boolean>, confirmedReportTitle: MutableState<String>, confirmedReportScanDate: MutableState<String>, confirmedReportNote: MutableState<String>, confirmedReportList: MutableState<List<ReportListData>>, reportReqId: MutableState<FirmDetectionInfo?>, reportStatusInfo: MutableState<ReportStatus>) {
    thirdpartyPageDeletePdf(hasSavedReport, reportConfirmed, confirmedReportTitle, confirmedReportScanDate, confirmedReportNote, confirmedReportList, reportReqId, reportStatusInfo)
}

internal fun thirdpartyPageDeleteReportClick(hasSavedReport: MutableState<Boolean>, reportConfirmed: MutableState<Boolean>, confirmedReportTitle: MutableState<String>, confirmedReportScanDate: MutableState<String>, confirmedReportNote: MutableState<String>, confirmedReportList: MutableState<List<ReportListData>>, reportReqId: MutableState<FirmDetectionInfo?>, coroutineScope: CoroutineScope, logger: Logger, flag: Boolean, reportTitle: MutableState<String>, reportScanDate: MutableState<String>, showCarModelDialog: State<Boolean>) {
    thirdpartyPageDeleteReport(hasSavedReport, reportConfirmed, confirmedReportTitle, confirmedReportScanDate, confirmedReportNote, confirmedReportList, reportReqId, coroutineScope, logger, flag, reportTitle, reportScanDate, showCarModelDialog)
}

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

internal fun thirdpartyPageCancelModifyClick(hasSavedReport: MutableState<Boolean>, reportConfirmed: MutableState<Boolean>, confirmedReportTitle: MutableState<String>, confirmedReportScanDate: MutableState<String>, confirmedReportNote: MutableState<String>, confirmedReportList: MutableState<List<ReportListData>>, reportStatusIndex: MutableIntState, reportTitle: MutableState<String>, reportScanDate: MutableState<String>) {
    thirdpartyPageCancelModify(hasSavedReport, reportConfirmed, confirmedReportTitle, confirmedReportScanDate, confirmedReportNote, confirmedReportList, reportStatusIndex, reportTitle, reportScanDate)
}

internal fun thirdpartyPageSaveReportFlagClick(showCarModelDialog: MutableState<Boolean>, coroutineScope: CoroutineScope, hasSavedReport: MutableState<Boolean>, reportConfirmed: MutableState<Boolean>, confirmedReportTitle: MutableState<String>, confirmedReportScanDate: MutableState<String>, confirmedReportNote: MutableState<String>, confirmedReportList: MutableState<List<ReportListData>>, reportSavedReqId: MutableState<FirmDetectionInfo?>, reportStatusIndex: MutableIntState, reportTitle: MutableState<String>, reportScanDate: MutableState<String>, reportNote: MutableState<String>, latestReportNote: MutableState<String>, reportPhotoList: MutableState<List<ScanPhotoUiModel>>, pendingReportList: MutableState<List<ScanPhotoUiModel>>, logger: Logger, flag: Boolean, reportFirmInfo: MutableState<FirmDetectionInfo?>, reportOutputDir: MutableState<String?>, selectedStatusTag: MutableState<String>, reportCreateResult: MutableState<ReportCreateResult?>, reportBinding: State<Boolean>) {
    // The final argument is chosen at click time from thirdpartyPageLambda69(showCarModelDialog):
    // 1 when it returns true, otherwise 0. It matches either the edit path or the plain save path.
    thirdpartyPageSaveReport(coroutineScope, hasSavedReport, reportConfirmed, confirmedReportTitle, confirmedReportScanDate, confirmedReportNote, confirmedReportList, reportSavedReqId, reportStatusIndex, reportTitle, reportScanDate, reportNote, latestReportNote, reportPhotoList, pendingReportList, logger, flag, reportFirmInfo, reportOutputDir, selectedStatusTag, reportCreateResult, reportBinding, if (thirdpartyPageLambda69(showCarModelDialog)) 1 else 0)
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
    // isBlank also rejects whitespace-only links. The toast is shown and the function returns
    // before any drawer state is built, so no share entry can receive an empty href.
    if (data.href.isBlank()) {
        Uni.showToast("分享链接为空")
        return
    }

    // The top slot exists only when data.showItems is set. Otherwise null is passed and the drawer
    // shows just the share entries.
    val topSlot = if (data.showItems) {
        // An empty shareItems list falls back to the single default label. Names are joined with
        // "、", so ["A", "B"] gives "A、B".
        val reportTitle = shareItems.ifEmpty { listOf("检测报告") }.joinToString("、")
        // The action closes this drawer before calling onSelectItems, so the item picker does not
        // open underneath an open share drawer.
        ShareDrawerTopSlot(
            title = "选择项目",
            content = reportTitle,
            action = {
                close()
                onSelectItems()
            },
            contentHeightDp = 280f
        )
    } else {
        null
    }

    val drawerItems = buildList {
        // Friend and moments both go through onWechat and are told apart only by the second
        // argument: 0 here, 1 for moments.
        add(
            ShareDrawerItem(
                id = "wechat_friend",
                title = "微信好友",
                iconRes = R.drawable.wx,
                onClick = { onWechat(data, 0) }
            )
        )
        add(
            ShareDrawerItem(
                id = "wechat_moments",
                title = "朋友圈",
                iconRes = R.drawable.pyq,
                onClick = { onWechat(data, 1) }
            )
        )
        // This entry calls onSystemShare, not onWechat, so it gets no scene index.
        add(
            ShareDrawerItem(
                id = "wechat_work",
                title = "企业微信",
                iconRes = R.drawable.wxwork,
                onClick = { onSystemShare(data) }
            )
        )
        // Only the link string is handed to onCopy, not the whole share data.
        add(
            ShareDrawerItem(
                id = "copy",
                title = "复制链接",
                iconRes = R.drawable.copy,
                onClick = { onCopy(data.href) }
            )
        )
    }

    // The options are rebuilt on every call. Tapping the backdrop dismisses the drawer, the same
    // as the cancel button.
    open(
        ShareDrawerOptions(
            topSlot = topSlot,
            items = drawerItems,
            closeOnBackdrop = true,
            cancelText = "取消"
        )
    )
}

/**
 * A bold primary action, optionally followed by a "修改" action. Each text handles its own clicks,
 * so the two never share a tap target.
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
        // Size goes through getDisplayService().getFontSize, so the 16 base follows the app's
        // display scaling rather than being a fixed 16 sp.
        Text(
            text = primaryText,
            modifier = Modifier.clickable { onPrimary() },
            color = colorResource(id = R.color.color_333333),
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = FontWeight.Bold
        )
        // The modify action is added only when showSecondary is true. Its 14 dp start padding
        // keeps it apart from the primary text.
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
