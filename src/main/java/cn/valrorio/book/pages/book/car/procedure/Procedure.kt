/*
 * Shows and saves the list of handover materials for a car bill, together with the compulsory and
 * commercial insurance expiry dates. Route parameters are turned into a ProcedureRouteState, which
 * seeds the material list and insurance values held in Compose state. The page renders one cell
 * per material, and selecting certain materials reveals extra input or date rows. Saving first
 * checks the account state, then fires the callback event with the selected items. If the bill
 * already has an id, it also posts them to the server and goes back only when the post succeeds.
 * Loose map, JSON and string inputs are read through small tolerant converters at the end of the
 * file.
 */
package cn.valrorio.book.pages.book.car.procedure

import androidx.compose.runtime.Composable
import cn.valrorio.core.utils.Logger
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.draw.clip
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.layout.width
import cn.valrorio.common.components.Icon
import cn.valrorio.book.services.serviceRegistry
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import org.json.JSONArray
import org.json.JSONObject

// Shared constants and logger for the car procedure pages. The composable entry points
// below all forward their arguments to BookCarProcedureProcedurePage.

private val procedureLogger = Logger("BookCarProcedure")

private const val SECOND_HAND_BILL_TYPE = "二手车"

private const val NEW_CAR_BILL_TYPE = "新车"

private const val LIFETIME_GUARANTEE = "终身质保"

private const val NO_COMPULSORY_INSURANCE = "无交强险"

private const val NO_COMMERCIAL_INSURANCE = "无商业险"

private const val MORTGAGE_CAR_BILL_TYPE = "抵押车"

private const val TRUCK_CAR_TYPE = "卡车货车"

/**
 * Forwards unchanged to BookCarProcedureProcedurePage, so this entry and the next three render the
 * same page with the same defaults.
 */
@Composable
fun Procedure(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    BookCarProcedureProcedurePage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun ProcedurePage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    BookCarProcedureProcedurePage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun PagesTemplateCashbookCarProcedureProcedurePageBuilder(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    BookCarProcedureProcedurePage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun CarProcedurePage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    BookCarProcedureProcedurePage(params = params, onBack = onBack, onNavigate = onNavigate)
}

// Procedure materials page: keeps the route state, the material items and the two insurance
// inputs, and shows the nav bar, the material list, the bottom save action and the date pickers.
@Composable
fun BookCarProcedureProcedurePage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    // Keyed on params, so a new params map rebuilds the route state, and through bill it also
    // resets the items and insurance values remembered below.
    val routeState = remember(params) { params.toProcedureRouteState() }
    // Held as updated state so the remembered save handlers and the success callback call the
    // newest onBack rather than the one captured at first composition.
    val latestOnBack = rememberUpdatedState(onBack)
    val scope      = rememberCoroutineScope()
    // The same controller is handed to the guarantee-date handler and rendered by LabelDatePicker
    // at the end, so both work on one picker instance.
    val ctrl       = remember { DatePickerController() }
    val calendar   = remember { Calendar.getInstance() }
    // Read once; both insurance pickers offer years from this year through ten years later.
    val currentYear= remember { calendar.get(Calendar.YEAR) }
    val bill = routeState.bill

    // Items are rebuilt from the bill only when the bill changes; edits in between live only in
    // this state until saved.
    val items = remember(bill) { mutableStateOf(initProcedureMatItems(bill)) }
    val compulsoryInsurance =
        remember(bill) { mutableStateOf(bill.compulsoryInsurance) }
    val commercialInsurance = remember(bill) { mutableStateOf(bill.commercialInsurance) }
    val showCompulsoryPicker = remember { mutableStateOf(false) }
    val showCommercialPicker = remember { mutableStateOf(false) }

    // Any type other than "查看" counts as editable here, but the save button and unsaved-change
    // tracking below appear only for "修改".
    val isView = routeState.type == "查看"
    val editable = !isView
    val canSubmit = !isView && !routeState.closed && routeState.target == null
        && routeState.overviewAuth
    val isEdit = routeState.type == "修改"
    // A bill id of 0 means the bill is not stored yet; onSaveTap then only fires the callback and
    // goes back, which is why the label differs.
    val saveLabel = if (bill.billId == 0L) "确定" else "保存"
    // Formatted once from the remembered calendar, so it stays on the day the page was first
    // composed.
    val currentDate = remember { formatCalendarDate(calendar) }

    // Remembered so the nav bar, the bottom action and the unsaved-changes prompt all share one
    // stable handler.
    val onSaveClick = remember(routeState, scope, items, compulsoryInsurance, commercialInsurance, latestOnBack) {
        { onSaveTap(routeState, scope, items, compulsoryInsurance, commercialInsurance, latestOnBack) }
    }

    // Only the edit mode tracks unsaved changes and blocks leaving the page.
    val canLeavePage = if (isEdit) {
        // The snapshot compares items and both insurance values; resetKey ties the baseline to the
        // current route state.
        rememberHasUnsavedChanges(
            snapshot = listOf(items.value, compulsoryInsurance.value, commercialInsurance.value),
            resetKey = routeState
        )
    } else {
        false
    }
    // Registers a leave-blocking prompt under a fixed owner key while canLeavePage is true, which
    // can only happen in edit mode.
    PromptBlockEffect(
        owner = rememberPromptBlockOwner("car-procedure"),
        blocked = canLeavePage,
        reason = "手续材料编辑中"
    )

    Column(
        Modifier
            .customKeyboardPan()
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement   = Arrangement.Top,
        horizontalAlignment= Alignment.Start
    ) {
  // In edit mode the right side gets a save button; the same onSaveClick is also what the
  // unsaved-changes confirmation calls.
  NavBar(
        "手续材料",
        onBackClick = latestOnBack.value,
        rightButton = if (isEdit) {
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
        confirmUnsavedChanges = canLeavePage,
        onSaveUnsavedChanges = onSaveClick,
    )

        // ── LazyColumn 内容 ─────────────────────────────────────────────
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().background(colorResource(R.color.color_F0F0F0)),
            content  = {
                procedureMatList(items, largeBottomSpace = isEdit) { index, item ->
                    ProcedureItemCell(
                        item = item,
                        index = index,
                        billType = bill.billType,
                        canEdit = editable,
                        compulsoryInsurance = compulsoryInsurance.value,
                        commercialInsurance = commercialInsurance.value,
                        onItemTap = remember(routeState, editable, items) { ItemToggleHandler(editable, routeState, items) },
                        onItemMoneyChange = remember(items) { MoneyInputHandler(items) },
                        onCompulsoryInsuranceTap = remember(routeState, editable) {
                            // Each picker opener gets both visibility flags. It is remembered per
                            // route state and editability, so the handler keeps its identity
                            // across recompositions while those stay the same.
                            OpenCompulsoryPicker(editable, routeState, showCommercialPicker, showCompulsoryPicker)
                        },
                        onCommercialInsuranceTap = remember(routeState, editable) {
                            OpenCommercialPicker(editable, routeState, showCompulsoryPicker, showCommercialPicker)
                        },
                        onGuaranteePeriodTap = remember(routeState, editable, item, index, items) {
                            OpenGuaranteePicker(item, ctrl, currentYear, editable, routeState, index, items)
                        },
                    )
                }
            }
        )
        // Shown only in edit mode, which matches the larger 120 dp bottom spacer requested from
        // procedureMatList.
        if (isEdit) {
            ProcedureBottomAction(label = saveLabel, onTap = onSaveClick)
        }
    }

    // ── DatePickerSingle ───────────────────────────────────────────────
    if (showCompulsoryPicker.value) {
        // The picker starts on the "无交强险" option when that is the stored value; any other value,
        // including a stored date, opens on today's date.
        val initDate = if(compulsoryInsurance.value.trim() == "无交强险") compulsoryInsurance.value.trim() else currentDate
        DatePickerSingle(
            startYear = currentYear,
            endYear = currentYear+10,initialDate = initDate ,
            dateFormat = "yyyy-MM-dd",
            yearFilterOptions = listOf("无交强险"),
            onConfirm = remember(compulsoryInsurance) {
                { value: DatePickerSingleResult ->
                    onDatePickerConfirm(compulsoryInsurance, showCompulsoryPicker, value)
                }
            },
            onHide = remember { { onDatePickerClose(showCompulsoryPicker) } },
            onCancel = remember { { onDatePickerCancel(showCompulsoryPicker) } }
        )
    }
    // Same flow as the compulsory picker, with the "无商业险" option and the commercial insurance
    // state.
    if (showCommercialPicker.value) {
        val initDate = if(commercialInsurance.value.trim() == "无商业险") commercialInsurance.value.trim() else currentDate
        DatePickerSingle(
            startYear = currentYear,
            endYear = currentYear+10,
            yearFilterOptions = listOf("无商业险"),initialDate = initDate ,
            dateFormat = "yyyy-MM-dd",
            onConfirm = remember(commercialInsurance) {
                { value: DatePickerSingleResult ->
                    onDatePickerConfirm(commercialInsurance, showCommercialPicker, value)
                }
            },
            onHide = remember { { onDatePickerClose(showCommercialPicker) } },
            onCancel = remember { { onDatePickerCancel(showCommercialPicker) } }
        )
    }
    // Always composed; it renders whatever the shared controller is asked to show, which the
    // guarantee-date handler drives.
    LabelDatePicker(ctrl)
}

/**
 * No-op callbacks typed as a back handler and as an event handler taking a name and a payload map.
 */
internal val emptyOnBack: () -> Unit = {}

internal val emptyOnEvent: (String, Map<String, Any?>) -> Unit = { _, _ -> }

// Explains why the current user may not edit: closed account, viewing as another member, or overview book.
private fun showOverviewAuthTip(routeState: ProcedureRouteState) {
    val target = routeState.target
    if (routeState.closed) {
        Uni.showModal(
            content = "\u8be5\u8f66\u8f86\u5df2\u5c01\u8d26\uff01\u4ec5\u9650\u67e5\u770b\u65e0\u6cd5\u4fee\u6539\uff1b\u5982\u9700\u4fee\u6539\u8bf7\u8054\u7cfb\u8d26\u672c\u7ba1\u7406\u5458\u89e3\u5c01\u4e4b\u540e\u518d\u64cd\u4f5c\u3002",
            showCancel = false,
            confirmText = "\u786e\u5b9a",
        )
        return
    }
    if (target != null) {
        val name = target.name.ifBlank { "\u76ee\u6807\u6210\u5458" }
        Uni.showModal(
            content = "\u60a8\u6b63\u5728\u4ee5" + name + "\u7684\u8eab\u4efd\u67e5\u770b\u8f66\u8f86\u65e0\u6cd5\u64cd\u4f5c\uff01",
            showCancel = false,
            confirmText = "\u786e\u5b9a",
        )
        return
    }
    if (!routeState.overviewAuth) {
        Uni.showModal(
            content = "\u603b\u89c8\u8d26\u672c\u4ec5\u53ef\u67e5\u770b\u4fe1\u606f\uff01\u5982\u9700\u4fee\u6539/\u5220\u9664/\u65b0\u589e\u4fe1\u606f\u8bf7\u5207\u6362\u5230\u5bf9\u5e94\u7684\u8d26\u672c\u91cc\u64cd\u4f5c\u3002",
            showCancel = false,
            confirmText = "\u786e\u5b9a",
        )
    }
}

/**
 * Uses the same three conditions as canSubmit in the page, and shows the matching modal as a side
 * effect when access is refused.
 */
private fun checkOverviewAuth(routeState: ProcedureRouteState): Boolean {
    val allowed = !routeState.closed && routeState.target == null && routeState.overviewAuth
    if (!allowed) {
        showOverviewAuthTip(routeState)
    }
    return allowed
}

/**
 * The account check runs before the editable check. On a closed bill in view mode the user sees
 * the auth modal, not the not-editable toast.
 */
internal fun allowEdit(editable: Boolean, routeState: ProcedureRouteState): Boolean {
    if (!checkOverviewAuth(routeState)) {
        return false
    }
    if (!editable) {
        Uni.showToast("\u4e0d\u53ef\u4fee\u6539")
        return false
    }
    return true
}

/**
 * Assigns a new list instead of changing items in place, so the state change is observed and the
 * list recomposes. An index outside the list leaves every item as it was.
 */
internal fun updateItem(
    procedureMat: MutableState<List<ProcedureMatItem>>,
    index: Int,
    transform: (ProcedureMatItem) -> ProcedureMatItem,
) {
    procedureMat.value = procedureMat.value.mapIndexed { i, item ->
        if (i == index) transform(item) else item
    }
}

/**
 * Keeps the default list order, so the payload follows the on-screen order and not the order of
 * saved data.
 */
private fun selectedProcedureMat(procedureMat: MutableState<List<ProcedureMatItem>>): List<ProcedureSubmitItem> =
    procedureMat.value
        .filter { it.selected }
        .map { ProcedureSubmitItem(it.name, it.money) }

/**
 * The top-level "list" is always a list, even when procedureMat is sent as an empty string. The
 * bill sub-map repeats the same values for listeners that read them from there.
 */
private fun dispatchCallback(
    routeState: ProcedureRouteState,
    compulsoryInsurance: MutableState<String>,
    commercialInsurance: MutableState<String>,
    list: List<ProcedureSubmitItem>,
) {
    // An empty selection is sent as an empty string rather than an empty list.
    val procedureMat: Any = if (list.isEmpty()) "" else list.map { it.toPayloadMap() }
    EventUtil.fire(
        routeState.callbackId,
        mapOf(
            "procedureMat" to procedureMat,
            "list" to list.map { it.toPayloadMap() },
            "compulsoryInsurance" to compulsoryInsurance.value,
            "commercialInsurance" to commercialInsurance.value,
            "bill" to mapOf(
                "procedureMat" to procedureMat,
                "compulsoryInsurance" to compulsoryInsurance.value,
                "commercialInsurance" to commercialInsurance.value,
            ),
        ),
    )
}

/**
 * The callback fires before any network call, so the listener gets the selection even if the
 * server save later fails. For stored bills the page goes back only from the success path of
 * submitProcedureMat.
 */
internal fun onSaveTap(
    routeState: ProcedureRouteState,
    scope: CoroutineScope,
    procedureMat: MutableState<List<ProcedureMatItem>>,
    compulsoryInsurance: MutableState<String>,
    commercialInsurance: MutableState<String>,
    latestOnBack: State<() -> Unit>,
) {
    // Hidden first so a pending text-field edit is not left with the keyboard open over the modal
    // or toast that may follow.
    Uni.hideKeyboard()
    if (!checkOverviewAuth(routeState)) {
        return
    }
    val list = selectedProcedureMat(procedureMat)
    dispatchCallback(routeState, compulsoryInsurance, commercialInsurance, list)
    // A bill that has not been saved yet only needs the callback; there is nothing to submit.
    if (routeState.bill.billId == 0L) {
        latestOnBack.value.invoke()
        return
    }
    scope.launch {
        submitProcedureMat(routeState, list) {
            latestOnBack.value.invoke()
        }
    }
}

/**
 * Builds the same save path as the page's onSaveClick, but shows it as bold text styled for a
 * light background through ProcedureNavSaveButton.
 */
@Composable
internal fun ProcedureNavSaveContent(
    text: String,
    routeState: ProcedureRouteState,
    procedureMat: MutableState<List<ProcedureMatItem>>,
    compulsoryInsurance: MutableState<String>,
    commercialInsurance: MutableState<String>,
    latestOnBack: State<() -> Unit>,
    scope: CoroutineScope,
) {
    val onSave = remember(routeState, procedureMat, compulsoryInsurance, commercialInsurance, latestOnBack, scope) {
        {
            onSaveTap(routeState, scope, procedureMat, compulsoryInsurance, commercialInsurance, latestOnBack)
        }
    }
    ProcedureNavSaveButton(text, onSave)
}

/**
 * Adds one item per material, then a trailing spacer so the last rows can scroll clear of the
 * bottom action. The spacer is 120 dp with the action and 100 dp without it.
 */
internal fun LazyListScope.procedureMatList(
    procedureMat: MutableState<List<ProcedureMatItem>>,
    largeBottomSpace: Boolean,
    itemContent: @Composable LazyItemScope.(index: Int, item: ProcedureMatItem) -> Unit,
) {
    itemsIndexed(procedureMat.value, itemContent = itemContent)
    item {
        Spacer(Modifier.height(if (largeBottomSpace) 120.dp else 100.dp))
    }
}

/**
 * Writes the chosen date into whichever string state it is given; the page passes the commercial
 * insurance state here as well, despite the parameter name.
 */
internal fun onDatePickerConfirm(
    compulsoryInsurance: MutableState<String>,
    showDatePicker: MutableState<Boolean>,
    result: DatePickerSingleResult,
) {
    compulsoryInsurance.value = result.date
    showDatePicker.value = false
}

/**
 * Cancel and hide only close the picker and leave the stored value unchanged.
 */
internal fun onDatePickerCancel(showDatePicker: MutableState<Boolean>) {
    showDatePicker.value = false
}

internal fun onDatePickerClose(showDatePicker: MutableState<Boolean>) {
    showDatePicker.value = false
}

/**
 * Rendered with the display service's scaled 16-point size and a 5 dp end gap; the tap target
 * covers only the text.
 */
@Composable
private fun ProcedureNavSaveButton(label: String, onTap: () -> Unit) {
    Text(
        text = label,
        modifier = Modifier
            .padding(end = 5.dp)
            .clickable(onClick = onTap),
        color = colorResource(R.color.color_333333),
        fontSize = getDisplayService().getFontSize(16f).sp,
        fontWeight = FontWeight.Bold
    )
}

/** 底部红色圆角按钮，上方带一条分割线。 */
@Composable
private fun ProcedureBottomAction(label: String, onTap: () -> Unit) {
    // Navigation-bar padding keeps the red button above the system navigation area; the 0.5 dp
    // divider separates it from the list.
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
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp)
                .padding(start = 25.dp, top = 6.dp, end = 25.dp, bottom = 6.dp)
                .clip(RoundedCornerShape(21.dp))
                .background(colorResource(R.color.color_C40000))
                .clickable(onClick = onTap),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = label,
                color = Color.White,
                fontSize = getDisplayService().getFontSize(16f).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

// One material row with its selection toggle and required mark, followed by
// the extra input rows some materials need once they are selected.
@Composable
fun ProcedureItemCell(
    item: ProcedureMatItem,
    index: Int,
    billType: String,
    canEdit: Boolean,
    compulsoryInsurance: String,
    commercialInsurance: String,
    onItemTap: (Int) -> Unit,
    onItemMoneyChange: (Int, String) -> Unit,
    onCompulsoryInsuranceTap: () -> Unit,
    onCommercialInsuranceTap: () -> Unit,
    onGuaranteePeriodTap: () -> Unit
) {
    // The whole top row is the tap target for toggling; the cell only reports the index and leaves
    // the state change to onItemTap.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 材料项行
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF))
                .clickable { onItemTap(index) }
                .padding(top = 12.5.dp, bottom = 12.5.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier
                    .padding(start = 15.dp)
                    .weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Selected materials are drawn in the red accent color, others in dark grey; long
                // names are cut to one line with an ellipsis.
                Text(
                    text = getMaterialDisplayName(item.name),
                    color = colorResource(if (item.selected) R.color.color_C40000 else R.color.color_333333),
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1
                )
                // Decided by name and bill type through isRequiredMaterial; the mark is only a
                // label and does not stop the user from deselecting the item.
                if (isRequiredMaterial(item.name, billType)) {
                    Text(
                        text = "(必要材料)",
                        color = colorResource(R.color.color_A9A9A9),
                        fontSize = getDisplayService().getFontSize(10f).sp,
                        modifier = Modifier.padding(start = 7.5.dp)
                    )
                }
            }
            Image(
                painter = painterResource(id = if (item.selected) R.drawable.toggle_check else R.drawable.toggle_bg),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 16.dp)
                    .size(22.dp)
            )
        }

        // 分割线
        ProcedureDivider()

        // 车辆合格证号输入
        if (item.name == "车辆合格证" && item.selected) {
            // The item's money field carries a different kind of value per material. Here it holds
            // the certificate number, for commercial insurance it holds the amount, and for
            // new-car warranty it holds the expiry date.
            ProcedureInputRow(
                label = "合格证号",
                value = item.money,
                placeholder = "请输入",
                enabled = canEdit,
                maxLength = 30,
                keyboardType = KeyboardType.Text,
                onValueChange = { onItemMoneyChange(index, it) }
            )
        }

        // 交强险保单到期日
        if (item.name == "交强险保单" && item.selected) {
            // The shown date comes from the page-level compulsoryInsurance state, not from the
            // item, so it survives toggling the item off and on.
            ProcedureDateRow(
                label = "交强险到期日",
                value = compulsoryInsurance,
                placeholder = "请选择",
                onClick = onCompulsoryInsuranceTap
            )
            ProcedureDivider()
        }

        // 商业险保单到期日与金额
        if (item.name == "商业险保单" && item.selected) {
            // The commercial insurance date also comes from page state, while the amount row below
            // edits the item's own money field.
            ProcedureDateRow(
                label = "商业险到期日",
                value = commercialInsurance,
                placeholder = "请选择",
                onClick = onCommercialInsuranceTap
            )
            ProcedureDivider()
            // Limited to 9 characters by ProcedureInputRow; the decimal keyboard only suggests
            // input and does not filter characters.
            ProcedureInputRow(
                label = "商业险金额",
                value = item.money,
                placeholder = "请输入",
                enabled = canEdit,
                maxLength = 9,
                keyboardType = KeyboardType.Decimal,
                suffix = "元",
                onValueChange = { onItemMoneyChange(index, it) }
            )
        }

        // 新车质保到期日
        if (item.name == "新车质保" && item.selected) {
            // Shows item.money as the expiry date; the value is set through the date picker
            // handler, not typed in.
            ProcedureDateRow(
                label = "新车质保到期日",
                value = item.money,
                placeholder = "请选择",
                onClick = onGuaranteePeriodTap
            )
            ProcedureDivider()
        }
    }
}

/**
 * Truncates every change to maxLength before passing it on. For example, pasting 12 characters
 * into a field with a limit of 9 reports only the first 9. Every row ends with its own divider.
 */
@Composable
private fun ProcedureInputRow(
    label: String,
    value: String,
    placeholder: String,
    enabled: Boolean,
    maxLength: Int,
    keyboardType: KeyboardType,
    suffix: String = "",
    onValueChange: (String) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(start = 0.dp, top = 10.dp, end = 0.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            modifier = Modifier.padding(start = 36.dp),
            text = label,
            fontSize = getDisplayService().getFontSize(14f).sp,
            color = colorResource(R.color.color_000000)
        )
        // Right-aligned, with a 15 dp end gap when there is no suffix and 4 dp when the suffix
        // text follows.
        BasicTextField(
            value = value,
            onValueChange = { onValueChange(it.take(maxLength)) },
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp, end = if (suffix.isBlank()) 15.dp else 4.dp),
            enabled = enabled,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            textStyle = TextStyle(
                color = colorResource(R.color.color_000000),
                fontWeight = FontWeight.Bold,
                fontSize = getDisplayService().getFontSize(16f).sp,
                textAlign = TextAlign.End
            ),
            cursorBrush = SolidColor(colorResource(R.color.color_C40000)),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    // Placeholder is shown only while the field is blank
                    if (value.isBlank()) {
                        Text(
                            text = placeholder,
                            fontSize = getDisplayService().getFontSize(16f).sp,
                            color = colorResource(R.color.color_A9A9A9),
                            textAlign = TextAlign.End
                        )
                    }
                    innerTextField()
                }
            }
        )
        if (suffix.isNotBlank()) {
            Text(
                modifier = Modifier.padding(end = 15.dp),
                text = suffix,
                fontSize = getDisplayService().getFontSize(14f).sp,
                color = colorResource(R.color.color_000000)
            )
        }
    }
    ProcedureDivider()
}

/**
 * The whole row is tappable and only reports the tap; opening a picker and storing the value
 * happen in the handler passed in.
 */
@Composable
private fun ProcedureDateRow(
    label: String,
    value: String,
    placeholder: String,
    onClick: () -> Unit,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(colorResource(id = R.color.color_FFFFFF))
                .clickable { onClick() }
                .padding(start = 0.dp, top = 10.dp, end = 0.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(start = 36.dp),
            color = colorResource(id = R.color.color_000000),
            fontSize = getDisplayService().getFontSize(14f).sp,
        )
        Row(
            modifier =
                Modifier
                    .weight(1f)
                    .padding(start = 10.dp, end = 15.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A blank value shows the placeholder in a lighter, normal-weight style.
            val isPlaceholder = value.isBlank()
            // weight with fill false lets a long value shrink and ellipsize without pushing the
            // trailing icon off the row.
            Text(
                text = if (isPlaceholder) placeholder else value,
                modifier = Modifier.weight(1f, fill = false),
                color = colorResource(
                    id = if (isPlaceholder) R.color.color_A9A9A9 else R.color.color_000000
                ),
                fontSize = getDisplayService().getFontSize(16f).sp,
                fontWeight = if (isPlaceholder) FontWeight.Normal else FontWeight.Bold,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(modifier = Modifier.width(5.dp))
            Icon(
                symbol = "\ueab5",
                iconSize = 14f,
                iconColor = colorResource(id = R.color.color_A9A9A9),
            )
        }
    }
}

/**
 * A 2 dp white strip holding a 0.5 dp grey line inset 15 dp on both sides, so separators do not
 * reach the screen edges.
 */
@Composable
private fun ProcedureDivider() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(2.dp)
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        HorizontalDivider(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 15.dp),
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC),
        )
    }
}

/**
 * Prefers the bill's book id, then the route book's id, then the current book from bookService.
 * For example, bill bookId 0 and book bookId 7 resolve to 7, and only ids of 0 or below count as
 * missing.
 */
private fun ProcedureRouteState.resolveBookId(): Long {
    if (bill.bookId > 0L) {
        return bill.bookId
    }
    if (book.bookId > 0L) {
        return book.bookId
    }
    return bookService.bookId
}

/**
 * The book id falls back from params to the bill map and then to the book map. For example, params
 * without bookId, a bill map without bookId and a book map with bookId 5 give 5. A numeric 0 in
 * params stops the chain at 0, because asLong falls back only for missing or unparsable values.
 */
private fun Map<String, Any?>.toProcedureRouteState(): ProcedureRouteState {
    val params = unwrapRouteParams()
    val billMap = params["bill"].toMapValue()
    val bookMap = params["book"].toMapValue()
    val routeBookId = params["bookId"].asLong(
        billMap?.get("bookId").asLong(bookMap?.get("bookId").asLong())
    )
    val routeBillId = params["billId"].asLong(billMap?.get("billId").asLong())
    // The bill service is consulted only for a positive bill id. When it returns a bill, that bill
    // takes precedence over the bill map passed in the route.
    val detailService = routeBillId
        .takeIf { it > 0L }
        ?.let { serviceRegistry.getBillService(it) }
    val detailBookId = detailService?.routeParams?.get("bookId").asLong(routeBookId)
    // Defaults are view type, not closed and overview access allowed. callbackId falls back to the
    // "event" parameter, and target exists only when the "target" value reads as a map.
    return ProcedureRouteState(
        type = params["type"].asString("查看"),
        callbackId = params["callbackId"].asString(params["event"].asString()),
        closed = params["closed"].asBoolean(false),
        overviewAuth = params["overviewAuth"].asBoolean(true),
        bill = detailService?.bill?.toProcedureBillData(detailBookId)
            ?: billMap?.toProcedureBillData(routeBookId)
            ?: ProcedureBillData(bookId = routeBookId, billId = routeBillId),
        book = bookMap?.toProcedureBookData(routeBookId) ?: ProcedureBookData(bookId = routeBookId),
        target = params["target"].toMapValue()?.let { targetMap ->
            ProcedureTargetData(name = targetMap["name"].asString())
        }
    )
}

// Route arguments may arrive nested under "param", "params" or "data"; otherwise the map itself is used.
private fun Map<String, Any?>.unwrapRouteParams(): Map<String, Any?> {
    // Only one level is unwrapped, checking "param" first. Because toMapValue also parses strings,
    // a JSON object string under one of these keys is unwrapped too.
    return get("param").toMapValue()
        ?: get("params").toMapValue()
        ?: get("data").toMapValue()
        ?: this
}

/**
 * Blank bill types fall back to "二手车", which makes initProcedureMatItems use its default list.
 */
private fun BillDetail.toProcedureBillData(bookId: Long): ProcedureBillData {
    return ProcedureBillData(
        bookId = bookId,
        billId = billId,
        billType = billType.ifBlank { "二手车" },
        carType = carType,
        procedureMat = toProcedureSubmitList(procedureMat),
        compulsoryInsurance = compulsoryInsurance,
        commercialInsurance = commercialInsurance
    )
}

private suspend fun submitProcedureMat(
    routeState: ProcedureRouteState,
    procedureMat: List<ProcedureSubmitItem>,
    onSuccess: suspend () -> Unit
) {
    // All three ids are checked before the loading indicator appears, so this early return needs
    // no hideLoading.
    val userId = userService.getRuntimeUserId()
    val bookId = routeState.resolveBookId()
    val billId = routeState.bill.billId
    if (userId <= 0L || bookId <= 0L || billId <= 0L) {
        Uni.showFailToast("保存参数异常")
        procedureLogger.error(
            "[ProcedurePage] invalid save params userId=$userId bookId=$bookId billId=$billId"
        )
        return
    }
    val payload = mapOf(
        "userId" to userId,
        "bookId" to bookId,
        "billId" to billId,
        "procedureMat" to procedureMat.map { it.toPayloadMap() }
    )
    Uni.showLoading("正在保存")
    try {
        procedureLogger.info("[ProcedurePage] submitProcedureMat")
        // The post goes to a path relative to whatever base httpManager is configured with; the
        // response is read as a loose map.
        val response = httpManager.post<Map<String, Any?>>("bill/modify/procedureMat", payload)
        // Only code 200 counts as success. The early return still runs the finally block, so the
        // loading indicator closes and onSuccess is skipped, which keeps the page open.
        if (response.responseCode() != 200) {
            Uni.showFailToast(response.responseMessage("保存失败"))
            return
        }
        Uni.showSuccessToast("保存成功")
        // onSuccess runs inside the try, so anything it throws other than cancellation is also
        // logged and shown as the network failure toast.
        onSuccess()
    } catch (cancellation: CancellationException) {
        // Rethrown so coroutine cancellation, for example when the page's scope ends, is not
        // reported as a network failure.
        throw cancellation
    } catch (throwable: Throwable) {
        procedureLogger.error("[ProcedurePage] submitProcedureMat failed", throwable.message)
        Uni.showFailToast("网络异常，请稍后再试")
    } finally {
        // Runs on every exit path, including the non-200 return and cancellation.
        Uni.hideLoading()
    }
}

/**
 * Calendar months start at 0, hence the +1. Month index 2 and day 5 become "-03-" and "05", which
 * gives the yyyy-MM-dd form the pickers use.
 */
private fun formatCalendarDate(calendar: Calendar): String {
    return "${calendar.get(Calendar.YEAR)}-" +
        "${(calendar.get(Calendar.MONTH) + 1).toString().padStart(2, '0')}-" +
        calendar.get(Calendar.DAY_OF_MONTH).toString().padStart(2, '0')
}

/**
 * The default names depend on the bill type; anything other than "抵押车" or "新车" gets the general
 * list.
 */
private fun initProcedureMatItems(bill: ProcedureBillData): List<ProcedureMatItem> {
    val defaultNames = when (bill.billType) {
        "抵押车" -> mutableListOf(
            "行驶证",
            "登记证",
            "原车主复印件",
            "原车主的抵押合同",
            "交易合同",
            "转账记录",
            "债权转让协议",
            "免责协议",
            "给原车主发的告知书",
            "交强险保单",
            "商业险保单",
            "购置税凭证",
            "车辆合格证",
            "原购车发票",
            "车辆说明书",
            "车辆保养手册"
        ).apply {
            // For truck-type mortgage bills the mortgage-contract entry is dropped, so the list
            // has 15 names instead of 16.
            if (bill.carType == "卡车货车") {
                remove("原车主的抵押合同")
            }
        }
        "新车" -> listOf(
            "车辆合格证",
            "交强险保单",
            "商业险保单",
            "三脚架 反光警示牌",
            "新车质保",
            "新车保养手册",
            "车辆说明书"
        )
        else -> listOf(
            "行驶证",
            "登记证",
            "原车主复印件",
            "交强险保单",
            "商业险保单",
            "三脚架 反光警示牌",
            "购置税凭证",
            "新车质保",
            "新车发票",
            "车辆合格证",
            "保养手册",
            "车辆说明书"
        )
    }
    // Saved items are matched to default names by exact name. A saved name not in the defaults is
    // dropped, and when a name is saved twice the last entry wins.
    val savedItems = bill.procedureMat.associateBy { it.name }
    return defaultNames.map { name ->
        val savedItem = savedItems[name]
        // An item is selected only if it was saved. For example, a saved "交强险保单" with empty money
        // shows as selected with an empty value.
        ProcedureMatItem(
            name = name,
            money = savedItem?.money.orEmpty(),
            selected = savedItem != null
        )
    }
}

private fun getMaterialDisplayName(name: String): String {
    // Only the one name shown is relabeled; the stored and submitted name stays unchanged.
    return if (name == "已过到公司户") "收购至公司名下" else name
}

/**
 * Six names are always required, and "车辆合格证" is required only on "新车" bills.
 */
private fun isRequiredMaterial(name: String, billType: String): Boolean {
    return when (name) {
        "原车主复印件",
        "登记证",
        "行驶证",
        "交易合同",
        "转账记录",
        "原车主的抵押合同" -> true
        "车辆合格证" -> billType == "新车"
        else -> false
    }
}

// Keeps digits and the first decimal point only, then truncates to the given length.
private fun normalizeMoneyInput(value: String, limit: Int): String {
    // For example, "1a2.3.4" gives "12.34", since the letter and the second dot are dropped. A
    // limit of 4 then turns it into "12.3".
    val builder = StringBuilder()
    var hasDot = false
    value.forEach { char ->
        when {
            char.isDigit() -> {
                builder.append(char)
            }
            char == '.' && !hasDot -> {
                builder.append(char)
                hasDot = true
            }
        }
    }
    return builder.toString().take(limit)
}

// Converts loose map, JSON and string values into procedure models and typed values.
private fun Map<String, Any?>.toProcedureBillData(routeBookId: Long): ProcedureBillData {
    // Missing or unparsable ids fall back to routeBookId and 0. A blank or missing bill type
    // becomes "二手车", the same default as the BillDetail path.
    return ProcedureBillData(
        bookId = asLong(this["bookId"], routeBookId),
        billId = asLong(this["billId"]),
        billType = asString(this["billType"], fallback = "二手车").ifBlank { "二手车" },
        carType = asString(this["carType"]),
        procedureMat = toProcedureSubmitList(this["procedureMat"]),
        compulsoryInsurance = asString(this["compulsoryInsurance"]),
        commercialInsurance = asString(this["commercialInsurance"])
    )
}

/**
 * bookRole defaults to an empty string when absent.
 */
private fun Map<String, Any?>.toProcedureBookData(routeBookId: Long): ProcedureBookData {
    return ProcedureBookData(
        bookId = asLong(this["bookId"], routeBookId),
        bookRole = asString(this["bookRole"])
    )
}

/**
 * Accepts a list, an array, a JSONArray or a JSON string. Entries that cannot be read are skipped
 * rather than failing the whole list, and anything else gives an empty list.
 */
private fun toProcedureSubmitList(value: Any?): List<ProcedureSubmitItem> {
    return when (value) {
        is List<*> -> value.mapNotNull { toProcedureSubmitItem(it) }
        is Array<*> -> value.mapNotNull { toProcedureSubmitItem(it) }
        is JSONArray -> value.toListValue().mapNotNull { toProcedureSubmitItem(it) }
        is String -> {
            // The string is parsed as an array first; if that fails, it is parsed as an object and
            // its "procedureMat" value goes back through this function, which handles one wrapping
            // level or more.
            val trimmed = value.trim()
            if (trimmed.isBlank()) {
                emptyList()
            } else {
                runCatching {
                    JSONArray(trimmed).toListValue().mapNotNull { toProcedureSubmitItem(it) }
                }.getOrElse {
                    // Not an array: read the list from a wrapping object's "procedureMat" field.
                    runCatching {
                        val parsedObject = JSONObject(trimmed).toMapValue()
                        toProcedureSubmitList(parsedObject?.get("procedureMat"))
                    }.getOrDefault(emptyList())
                }
            }
        }
        else -> emptyList()
    }
}

/**
 * Map keys are turned into strings before lookup. An entry with a blank name returns null and is
 * dropped by the calling mapNotNull.
 */
private fun toProcedureSubmitItem(value: Any?): ProcedureSubmitItem? {
    return when (value) {
        is Map<*, *> -> {
            val map = value.entries.associate { (key, item) -> key.toString() to item }
            val name = asString(map["name"])
            if (name.isBlank()) {
                null
            } else {
                ProcedureSubmitItem(name = name, money = asString(map["money"]))
            }
        }
        is JSONObject -> value.toMapValue()?.let(::toProcedureSubmitItem)
        is String -> value.takeIf(String::isNotBlank)?.let(::ProcedureSubmitItem)
        else -> null
    }
}

/**
 * Values inside a JSONObject are kept as opt returns them, so nested objects stay JSONObject and
 * are converted only when read again. A string that is blank or not valid JSON gives null.
 */
private fun Any?.toMapValue(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value }
        is JSONObject -> keys().asSequence().associateWith { key -> this.opt(key) }
        is String -> runCatching {
            this.trim().takeIf(String::isNotBlank)?.let { JSONObject(it).toMapValue() }
        }.getOrNull()
        else -> null
    }
}

/**
 * opt returns null for a missing slot, so the result always has length() entries.
 */
private fun JSONArray.toListValue(): List<Any?> {
    return (0 until length()).map { index -> opt(index) }
}

// The same readers in receiver form, as most of the page calls them.
@JvmName("asStringOf")
private fun Any?.asString(fallback: String = ""): String = asString(this, fallback)
/**
 * Each receiver-form wrapper would compile to the same JVM signature as the two-argument function
 * it calls, so JvmName gives it a distinct method name.
 */
@JvmName("asLongOf")
private fun Any?.asLong(fallback: Long = 0L): Long = asLong(this, fallback)
@JvmName("asBooleanOf")
private fun Any?.asBoolean(fallback: Boolean = false): Boolean = asBoolean(this, fallback)

private fun asString(value: Any?, fallback: String = ""): String {
    // JSONObject.NULL counts as missing, so JSON null fields fall back instead of becoming the
    // text "null".
    if (value == null || value == JSONObject.NULL) return fallback
    return when (value) {
        is String -> value
        is Number -> value.toString()
        is Boolean -> value.toString()
        else -> value.toString()
    }
}

/**
 * Decimal strings such as "12.5" do not parse and give the fallback, while a Double 12.5 is
 * truncated to 12.
 */
private fun asLong(value: Any?, fallback: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: fallback
        else -> fallback
    }
}

/**
 * String matching ignores case, so "YES" reads as true. Any other string, such as "2", gives the
 * fallback, and any non-zero number is true.
 */
private fun asBoolean(value: Any?, fallback: Boolean = false): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.lowercase()) {
            "1", "true", "yes" -> true
            "0", "false", "no" -> false
            else -> fallback
        }
        else -> fallback
    }
}

/**
 * Reads "code" first and falls back to "status". For example, a response with only "status": 200
 * reads as 200, and a response with neither reads as 0.
 */
private fun Map<String, Any?>.responseCode(): Int {
    return asLong(this["code"], asLong(this["status"], 0L)).toInt()
}

/**
 * Prefers "message", then "msg"; if the chosen text is blank, the given default is shown instead.
 */
private fun Map<String, Any?>.responseMessage(default: String): String {
    return asString(this["message"], asString(this["msg"], default)).ifBlank { default }
}
