package cn.valrorio.book.pages.book.car.create

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun BillService.applyAssessPriceRemarks(value: String) {
    bill.assessPriceRemarks = value
}

private fun BillService.applyOwnerPriceRemarks(value: String) {
    bill.ownerPriceRemarks = value
}

// Routes a detection report value for the owner price remarks through the page's field update.
private fun BillService.updateOwnerPriceRemarks(
    value: Any?,
    applyDetectionReportFieldUpdate: (Any?, String, () -> String, (String) -> Unit) -> Unit,
) {
    // Arguments follow the callback's order: the incoming value, the field key, a getter that
    // reads the current remarks at call time, and a setter that writes through the bill.
    applyDetectionReportFieldUpdate(
        value,
        "ownerPriceRemarks",
        { bill.ownerPriceRemarks },
        { applyOwnerPriceRemarks(it) },
    )
}

// Launches the refresh when the page resumes and a refresh is requested.
private fun resumeRefreshObserver(
    scope: CoroutineScope,
    refreshOnResume: State<Boolean>,
    onResume: suspend CoroutineScope.() -> Unit,
) = LifecycleEventObserver { _, event ->
    if (event == Lifecycle.Event.ON_RESUME && refreshOnResume.value) {
        // refreshOnResume is read at each resume event, so changing it takes effect on the next
        // resume without registering the observer again. The refresh runs in the given scope and
        // ends with it.
        scope.launch(block = onResume)
    }
}

@Composable
private fun AssessButton(
    canSendToStock: Boolean,
    stockSent: Boolean,
    billServiceRef: BillService,
    saveScope: CoroutineScope,
    saveAndExitAction: State<() -> Unit>,
    scrollState: ScrollState,
    serialNo: State<String>,
    carPriceParams: Map<String, Any?>,
    fromDetectionReport: Boolean,
    stockSubmitting: MutableState<Boolean>,
    carPricePageOpen: MutableState<Boolean>,
    detectionRequestId: Long,
    scanId: String,
    lastProcessedRequestId: MutableLongState,
    pendingCarPriceOpenPayload: MutableState<String>,
    pendingCarPriceOpenRequestId: MutableIntState,
    hydratedFromSnapshot: MutableState<Boolean>,
    resumeLifecycleStarted: MutableState<Boolean>,
    effectiveCarPriceScope: MutableState<Boolean>,
    carPriceOpenPerfLabel: MutableState<String>,
    carPriceOpenPerfDebugLine: MutableState<String>,
    pendingScrollIndex: MutableIntState,
    pendingScrollOffset: MutableIntState,
    carPriceOpenPerfMeasured: MutableState<Boolean>,
    reportFieldVersion: MutableIntState,
    photoCount: MutableIntState,
    videoCount: MutableIntState,
    attachmentCount: MutableIntState,
) {
    // The button sends to stock only while sending is allowed and has not happened yet; otherwise
    // the same button opens the car price page.
    val isAssessButton = canSendToStock && !stockSent
    // The lambda is rebuilt only when one of these keys changes, so pressEffectClickable receives
    // the same instance across other recompositions.
    val clickAction = remember(
        isAssessButton,
        billServiceRef,
        saveScope,
        saveAndExitAction,
        scrollState,
        serialNo,
        carPriceParams,
        fromDetectionReport,
    ) {
        {
            // Either sends the assessment to stock or opens the car price page.
            if (isAssessButton) {
                onAssessToStockClick(billServiceRef, saveScope, stockSubmitting, carPricePageOpen, saveAndExitAction)
            } else {
                openCarPricePage(
                    billServiceRef,
                    detectionRequestId,
                    carPriceParams,
                    fromDetectionReport,
                    scanId,
                    carPricePageOpen,
                    lastProcessedRequestId,
                    pendingCarPriceOpenPayload,
                    scrollState,
                    pendingCarPriceOpenRequestId,
                    hydratedFromSnapshot,
                    resumeLifecycleStarted,
                    effectiveCarPriceScope,
                    carPriceOpenPerfLabel,
                    carPriceOpenPerfDebugLine,
                    pendingScrollIndex,
                    pendingScrollOffset,
                    carPriceOpenPerfMeasured,
                    reportFieldVersion,
                    photoCount,
                    videoCount,
                    attachmentCount,
                    serialNo,
                )
            }
        }
    }

    // The press effect is placed on the right with only the left corners rounded by 15dp.
    Box(
        modifier =
            Modifier
                .height(44.dp)
                .pressEffectClickable(
                    position = PressPosition.Right,
                    targetCorner = setOf(PressSide.Left),
                    cornerRadius = 15.dp,
                    onClick = clickAction,
                ),
        contentAlignment = Alignment.Center,
    ) {
        // The label and the click action are both chosen from isAssessButton, so the text always
        // matches what a press does. One line with ellipsis keeps the text within the 44dp height.
        Text(
            text = if (isAssessButton) "\u53d1\u9001\u5230\u5e93\u5b58" else "\u8f66\u8f86\u6807\u4ef7",
            color = colorResource(R.color.color_C40000),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
