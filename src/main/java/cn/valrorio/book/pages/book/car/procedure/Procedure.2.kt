package cn.valrorio.book.pages.book.car.procedure

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.DatePickerSingle
import cn.valrorio.common.components.DatePickerSingleResult
import cn.valrorio.common.components.LabelDatePicker
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PromptBlockEffect
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.components.rememberPromptBlockOwner
import java.util.Calendar

// Procedure materials page: keeps the route state, the material items and the two insurance
// inputs, and shows the nav bar, the material list, the bottom save action and the date pickers.
@Composable
fun BookCarProcedureProcedurePage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    // Route state is rebuilt only when a different params map arrives; recompositions with the
    // same map keep it.
    val routeState = remember(params) { params.toProcedureRouteState() }
    // Keeps the remembered save handler and nav bar calling the newest onBack without rebuilding
    // them when the caller passes a new lambda.
    val latestOnBack = rememberUpdatedState(onBack)
    val scope      = rememberCoroutineScope()
    val ctrl       = remember { DatePickerController() }
    // Read once per page, so currentYear and currentDate stay fixed while the page lives, even
    // across midnight.
    val calendar   = remember { Calendar.getInstance() }
    val currentYear= remember { calendar.get(Calendar.YEAR) }
    val bill = routeState.bill

    // Keyed by bill, so a different bill discards edits and starts again from that bill's values.
    val items = remember(bill) { mutableStateOf(bill.initProcedureMatItems()) }
    val compulsoryInsurance =
        remember(bill) { mutableStateOf(bill.compulsoryInsurance) }
    val commercialInsurance = remember(bill) { mutableStateOf(bill.commercialInsurance) }
    val showCompulsoryPicker = remember { mutableStateOf(false) }
    val showCommercialPicker = remember { mutableStateOf(false) }

    // Any type other than "查看" is editable, but only "修改" shows the save actions and tracks
    // unsaved changes.
    val isView = routeState.type == "查看"
    val editable = !isView
    // Submitting also needs an open bill, no target and overview authority; being editable alone
    // is not enough.
    val canSubmit = !isView && !routeState.closed && routeState.target == null
        && routeState.overviewAuth
    val isEdit = routeState.type == "修改"
    // A billId of 0 means the bill has no saved record yet, so the action reads "确定" instead of
    // "保存".
    val saveLabel = if (bill.billId == 0L) "确定" else "保存"
    val currentDate = remember { formatCalendarDate(calendar) }

    // Passes the state holders rather than their values, so a save reads the latest edits at tap
    // time.
    val onSaveClick = remember(routeState, scope, items, compulsoryInsurance, commercialInsurance, latestOnBack) {
        { onSaveTap(routeState, scope, items, compulsoryInsurance, commercialInsurance, latestOnBack) }
    }

    // Only the edit mode tracks unsaved changes and blocks leaving the page.
    val canLeavePage = if (isEdit) {
        // Compares the current items and both insurance values; changing routeState resets the
        // baseline.
        rememberHasUnsavedChanges(
            states = listOf(items.value, compulsoryInsurance.value, commercialInsurance.value),
            resetKey = routeState
        )
    } else {
        false
    }
    PromptBlockEffect(
        owner = rememberPromptBlockOwner("car-procedure"),
        blocked = canLeavePage,
        message = "手续材料编辑中"
    )

    Column(
        Modifier
            .customKeyboardPan()
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement   = Arrangement.Top,
        horizontalAlignment= Alignment.Start
    ) {
  // While leaving is blocked, back is intercepted and runs the save handler instead of leaving.
  NavBar(
        "手续材料",
        navBack = latestOnBack.value,
        actions = if (isEdit) {
            {
                TextButton(onClick = onSaveClick) {
                    Text(
                        saveLabel,
                        fontWeight = FontWeight.Bold,
                        fontSize = 16.sp,
                        color = Color.White
                    )
                }
            }
        } else null,
        blockBack = canLeavePage,
        onInterceptBack = onSaveClick,
    )

        // ── LazyColumn 内容 ─────────────────────────────────────────────
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().background(colorResource(R.color.color_F0F0F0)),
            content  = {
                items(items.value.size, key = { items.value[it].id }) { i ->
                    val item = items.value[i]
                    // Only the item with id 3 receives the two insurance states; other cards get
                    // null.
                    ProcedureCard(
                        item        = item,
                        disabled    = !editable,
                        compLabel   = if (item.id == 3) compulsoryInsurance else null,
                        commLabel   = if (item.id == 3) commercialInsurance else null,
                        canSubmit   = canSubmit,
                        onCompClick = { showCompulsoryPicker.value = true },
                        onCommClick = { showCommercialPicker.value = true }
                    )
                }
            }
        )
        if (isEdit) {
            ProcedureBottomAction(label = saveLabel, onClick = onSaveClick)
        }
    }

    // ── DatePickerSingle ───────────────────────────────────────────────
    if (showCompulsoryPicker.value) {
        // A stored "无交强险" opens the picker on that option; any other value opens it on today.
        val initDate = if(compulsoryInsurance.value.trim() == "无交强险") compulsoryInsurance.value.trim() else currentDate
        // Selectable years run from this year to ten years ahead, e.g. 2024 to 2034.
        DatePickerSingle(
            bitmap = null,
            currentYear,
            currentYear+10,currentDate = initDate ,
            pattern = "yyyy-MM-dd",
            listCarName = listOf("无交强险"),
            onPickerSingleResultEvent = remember(compulsoryInsurance) {
                { value: DatePickerSingleResult ->
                    onCompulsoryInsuranceChange(compulsoryInsurance, showCompulsoryPicker, value)
                }
            },
            onPickerSingleDismissEvent = remember { { onCompulsoryPickerDismissCompleted(showCompulsoryPicker) } },
            onPickerSingleCancelEvent = remember { { onCompulsoryPickerCancelTap(showCompulsoryPicker) } }
        )
    }
    if (showCommercialPicker.value) {
        val initDate = if(commercialInsurance.value.trim() == "无商业险") commercialInsurance.value.trim() else currentDate
        DatePickerSingle(
            bitmap = null,
            currentYear,
            currentYear+10,
            listCarName = listOf("无商业险"),currentDate = initDate ,
            pattern = "yyyy-MM-dd",
            onPickerSingleResultEvent = remember(commercialInsurance) {
                { value: DatePickerSingleResult ->
                    onCommercialInsuranceChange(commercialInsurance, showCommercialPicker, value)
                }
            },
            onPickerSingleDismissEvent = remember { { onCommercialPickerDismissCompleted(showCommercialPicker) } },
            onPickerSingleCancelEvent = remember { { onCommercialPickerCancelTap(showCommercialPicker) } }
        )
    }
    LabelDatePicker(ctrl)
}
