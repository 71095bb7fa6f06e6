package cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.VinResult
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.discover.R
import kotlinx.coroutines.CoroutineScope

/**
 * Shared by the border and the text of BoardCard so the two always match.
 */
private val MaintainRecordRed = Color(0xFFC40000)

/**
 * Opens the protocol page with the fixed argument index = 14. All other state is forwarded
 * unchanged.
 */
fun openProtocolPage(
    navigate: (String, Map<String, Any?>) -> Unit,
    code: String,
    scrollState: ScrollState,
    isTestMode: MutableState<Boolean>,
    record: MutableState<MaintainRecordPkg>,
    menuRoomWidthPx: MutableFloatState,
    showExportDialog: MutableState<Boolean>,
    showBigScreen: MutableState<Boolean>,
    showMaintainRecordQuery: MutableState<Boolean>,
    showVinQuery: MutableState<Boolean>,
    showApplySecond: MutableState<Boolean>,
    showYixiadan: MutableState<Boolean>,
    showXixiadan: MutableState<Boolean>,
    currentScenario: MutableState<String>,
    showUploadTab: MutableState<Boolean>,
    slideOffsetPx: MutableFloatState,
    showPdfDialog: MutableState<Boolean>,
    showTestButtons: MutableState<Boolean>,
    autoExit1Enabled: MutableState<Boolean>,
    autoExit2Enabled: MutableState<Boolean>,
    selectedFontSize: MutableState<String>,
    allowAutoManagePopupLeftSlide: MutableState<Boolean>,
    s1ManagePopupAutoLeftSlideEnabled: MutableState<Boolean>,
    enableManagePopupAutoLeftSlide: MutableState<Boolean>
) {
    // navigateToChild takes its state arguments by position, and many share the type
    // MutableState<Boolean>, so a swapped pair still compiles. Keep this order in step with the
    // other page openers; the route and its argument map always come last.
    navigateToChild(
        navigate,
        code,
        scrollState,
        isTestMode,
        record,
        menuRoomWidthPx,
        showExportDialog,
        showBigScreen,
        showMaintainRecordQuery,
        showVinQuery,
        showApplySecond,
        showYixiadan,
        showXixiadan,
        currentScenario,
        showUploadTab,
        slideOffsetPx,
        showPdfDialog,
        showTestButtons,
        autoExit1Enabled,
        autoExit2Enabled,
        selectedFontSize,
        allowAutoManagePopupLeftSlide,
        s1ManagePopupAutoLeftSlideEnabled,
        enableManagePopupAutoLeftSlide,
        "pages/common/protocol/protocol",
        mapOf("index" to 14)
    )
}

/**
 * Unlike the other openers, record is the first parameter here, yet it is still passed fifth to
 * navigateToChild. Callers must follow this signature, not the shape of the others.
 */
fun openMaintainRecordPage(
    record: MutableState<MaintainRecordPkg>,
    navigate: (String, Map<String, Any?>) -> Unit,
    code: String,
    scrollState: ScrollState,
    isTestMode: MutableState<Boolean>,
    menuRoomWidthPx: MutableFloatState,
    showExportDialog: MutableState<Boolean>,
    showBigScreen: MutableState<Boolean>,
    showMaintainRecordQuery: MutableState<Boolean>,
    showVinQuery: MutableState<Boolean>,
    showApplySecond: MutableState<Boolean>,
    showYixiadan: MutableState<Boolean>,
    showXixiadan: MutableState<Boolean>,
    currentScenario: MutableState<String>,
    showUploadTab: MutableState<Boolean>,
    slideOffsetPx: MutableFloatState,
    showPdfDialog: MutableState<Boolean>,
    showTestButtons: MutableState<Boolean>,
    autoExit1Enabled: MutableState<Boolean>,
    autoExit2Enabled: MutableState<Boolean>,
    selectedFontSize: MutableState<String>,
    allowAutoManagePopupLeftSlide: MutableState<Boolean>,
    s1ManagePopupAutoLeftSlideEnabled: MutableState<Boolean>,
    enableManagePopupAutoLeftSlide: MutableState<Boolean>
) {
    // A bookId of zero or below counts as absent, so the current book from getBookService() is
    // sent instead.
    navigateToChild(
        navigate,
        code,
        scrollState,
        isTestMode,
        record,
        menuRoomWidthPx,
        showExportDialog,
        showBigScreen,
        showMaintainRecordQuery,
        showVinQuery,
        showApplySecond,
        showYixiadan,
        showXixiadan,
        currentScenario,
        showUploadTab,
        slideOffsetPx,
        showPdfDialog,
        showTestButtons,
        autoExit1Enabled,
        autoExit2Enabled,
        selectedFontSize,
        allowAutoManagePopupLeftSlide,
        s1ManagePopupAutoLeftSlideEnabled,
        enableManagePopupAutoLeftSlide,
        "pages/payment/maintain-record/maintainRecord",
        // Falls back to the current book when the record carries no book id
        mapOf("bookId" to (if (readRecord(record).bookId > 0) readRecord(record).bookId else getBookService().bookId))
    )
}

fun runStartQuery(
    record: MutableState<MaintainRecordPkg>,
    jobId: MutableIntState,
    showResult: MutableState<Boolean>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    progress: MutableIntState,
    coroutineScope: CoroutineScope,
    maintainItems: MutableState<List<MaintainItem>>,
    faultItems: MutableState<List<FaultItem>>,
    techItems: MutableState<List<TechItem>>,
    menuRoomWidthPx: MutableFloatState,
    selectedPage: MutableState<String>,
    allowAutoManagePopupLeftSlide: MutableState<Boolean>,
    s1ManagePopupAutoLeftSlideEnabled: MutableState<Boolean>,
    enableManagePopupAutoLeftSlide: MutableState<Boolean>,
    vin: MutableState<String>,
    bookId: MutableState<Long>,
    expandedCardIndex: MutableState<Boolean>,
    selectedFontSize: MutableState<String>,
    showApplySecond: MutableState<Boolean>,
    autoExit2Enabled: MutableState<Boolean>,
    navigate: (String, Map<String, Any?>) -> Unit,
    code: String,
    scrollState: ScrollState,
    isTestMode: MutableState<Boolean>,
    isLoaded: MutableState<Boolean>,
    slideOffsetPx: MutableFloatState,
    showUploadTab: MutableState<Boolean>,
    currentScenario: MutableState<String>,
    maintainRecordJson: MutableState<String>,
    showPdfDialog: MutableState<Boolean>,
    showTestButtons: MutableState<Boolean>
) {
    // Arguments are positional and many share the type MutableState<Boolean>, so a swapped pair
    // still compiles; keep this order exactly in step with startQuery's parameter list.
    startQuery(record, jobId, showResult, error, loading, progress, coroutineScope, maintainItems, faultItems, techItems, menuRoomWidthPx, selectedPage, allowAutoManagePopupLeftSlide, s1ManagePopupAutoLeftSlideEnabled, enableManagePopupAutoLeftSlide, vin, bookId, expandedCardIndex, selectedFontSize, showApplySecond, autoExit2Enabled, navigate, code, scrollState, isTestMode, isLoaded, slideOffsetPx, showUploadTab, currentScenario, maintainRecordJson, showPdfDialog, showTestButtons)
}

fun openExamplePage(
    navigate: (String, Map<String, Any?>) -> Unit,
    code: String,
    scrollState: ScrollState,
    isTestMode: MutableState<Boolean>,
    record: MutableState<MaintainRecordPkg>,
    menuRoomWidthPx: MutableFloatState,
    showExportDialog: MutableState<Boolean>,
    showBigScreen: MutableState<Boolean>,
    showMaintainRecordQuery: MutableState<Boolean>,
    showVinQuery: MutableState<Boolean>,
    showApplySecond: MutableState<Boolean>,
    showYixiadan: MutableState<Boolean>,
    showXixiadan: MutableState<Boolean>,
    currentScenario: MutableState<String>,
    showUploadTab: MutableState<Boolean>,
    slideOffsetPx: MutableFloatState,
    showPdfDialog: MutableState<Boolean>,
    showTestButtons: MutableState<Boolean>,
    autoExit1Enabled: MutableState<Boolean>,
    autoExit2Enabled: MutableState<Boolean>,
    selectedFontSize: MutableState<String>,
    allowAutoManagePopupLeftSlide: MutableState<Boolean>,
    s1ManagePopupAutoLeftSlideEnabled: MutableState<Boolean>,
    enableManagePopupAutoLeftSlide: MutableState<Boolean>
) {
    // The example page needs no arguments, so an empty map is passed rather than null.
    navigateToChild(
        navigate,
        code,
        scrollState,
        isTestMode,
        record,
        menuRoomWidthPx,
        showExportDialog,
        showBigScreen,
        showMaintainRecordQuery,
        showVinQuery,
        showApplySecond,
        showYixiadan,
        showXixiadan,
        currentScenario,
        showUploadTab,
        slideOffsetPx,
        showPdfDialog,
        showTestButtons,
        autoExit1Enabled,
        autoExit2Enabled,
        selectedFontSize,
        allowAutoManagePopupLeftSlide,
        s1ManagePopupAutoLeftSlideEnabled,
        enableManagePopupAutoLeftSlide,
        "pages/discover/car_maintain_record/example/example",
        emptyMap()
    )
}

fun onVinChanged(
    vin: MutableState<String>,
    it: String
) {
    // Every edit is normalized before it is stored, so this path never writes raw input to vin.
    setVin(vin, normalizeVin(it))
}

fun onVinResult(
    vin: MutableState<String>,
    showVinQuery: MutableState<Boolean>,
    showMaintainRecordQuery: MutableState<Boolean>,
    it: VinResult
) {
    // A scanned VIN goes through the same normalizeVin as typed input, so both sources store text
    // in one form.
    setVin(vin, normalizeVin(it.vin))
    // Both query popups close only after the VIN is stored, so the popup never closes before its
    // result is saved.
    setFirstFlag(showVinQuery, false)
    setSecondFlag(showMaintainRecordQuery, false)
}

fun onFlagsChanged(
    showVinQuery: MutableState<Boolean>,
    showMaintainRecordQuery: MutableState<Boolean>,
    code: Boolean
) {
    // Both flags always receive the same value, so the VIN query and the maintain record query
    // open and close together. Despite its name, code here is a Boolean.
    setFirstFlag(showVinQuery, code)
    setSecondFlag(showMaintainRecordQuery, code)
}

@Composable
private fun BoardCard(
    text: String,
    modifier: Modifier = Modifier
) {
    // Order matters. The clip comes before the background so the white fill gets rounded corners.
    // The border uses the same 8.dp shape so it follows the clipped edge. Padding comes last so
    // the content sits 8.dp inside the border.
    Row(modifier = modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(8.dp))
        .background(colorResource(id = R.color.color_FFFFFF))
        .border(2.dp, MaintainRecordRed, RoundedCornerShape(8.dp))
        .padding(8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // The base size of 14 goes through getDisplayService().getFontSize instead of being used
        // directly. The text takes the same red as the border.
        Text(text = text, color = MaintainRecordRed, fontSize = getDisplayService().getFontSize(14f).sp, fontWeight = FontWeight.Bold)
    }
}
