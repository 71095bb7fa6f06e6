/*
 * Renders a tappable form row for choosing a seating count and keeps the choice in sync with a
 * bill. TruckSeating takes its defaults from the shared BillService bill, derives a disabled flag
 * from three permission checks and holds the shown value in local state. A tap goes through
 * openPicker, which either calls the permission-denied callback or opens the LabelPicker through a
 * shared controller. On confirm it writes the new value to local state, then calls the change
 * callback and then the modified callback. TruckSeatingContent only draws the row from plain
 * values and reports clicks.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.components.PickerResult
import cn.valrorio.common.constants.BillData
import cn.valrorio.common.services.displayService

/**
 * Every parameter defaults from the current BillService bill, so callers may pass nothing.
 * required is true except when carType is "卡车货车", where it holds only for truckType "面包车/轻客". sync
 * is true for any billType other than "新车". The default change callback writes straight into
 * billService.bill.truckSeating.
 */
@Composable
fun TruckSeating(
    billService: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    truckSeating: String = billService.bill.truckSeating,
    carType: String = billService.bill.carType,
    truckType: String = billService.bill.truckType,
    sync: Boolean = billService.bill.billType != "新车",
    required: Boolean = when (carType) {
        "卡车货车" -> truckType == "面包车/轻客"
        else -> true
    },
    canModifyBasicInfo: Boolean = billService.canModifyBasicInfo(),
    canModifyInfo: Boolean = billService.canModifyInfo(),
    overviewAuth: Boolean = billService.overviewAuth(),
    onTruckSeatingChange: (String) -> Unit = { billService.bill.truckSeating = it },
    onModified: () -> Unit = {},
    onPermissionDenied: () -> Unit = { billService.showReadonlyTip() },
) {
    // Wrapping the callbacks in updated state lets the confirm lambda, built when the picker
    // opens, call the callbacks from the latest recomposition rather than the ones captured at
    // open time.
    val latestOnTruckSeatingChange = rememberUpdatedState(onTruckSeatingChange)
    val latestOnModified = rememberUpdatedState(onModified)
    val latestOnPermissionDenied = rememberUpdatedState(onPermissionDenied)
    // The local copy lets the row show a confirmed pick at once, even if the caller keeps passing
    // the old truckSeating. Keying on truckSeating starts a fresh copy whenever the caller's value
    // changes.
    val selectedTruckSeating = remember(truckSeating) { mutableStateOf(truckSeating) }
    val controller = remember { LabelPickerController() }
    // Built once from BillData.truckSeating, with the label used as both value and label, so a
    // confirmed value compares directly against item labels.
    val pickerItems = remember {
        BillData.truckSeating.map { item ->
            PickerItem(
                value = item.label,
                label = item.label
            )
        }
    }
    // Editing needs all three permissions, and any one of them being false makes the row
    // read-only.
    val disabled = !(canModifyBasicInfo && canModifyInfo && overviewAuth)

    // After composition, this copies an incoming truckSeating into the local state, so an outside
    // change replaces a value picked earlier.
    LaunchedEffect(truckSeating) {
        selectedTruckSeating.value = truckSeating
    }

    // The controller, item list and state holders are remembered, so this lambda is rebuilt only
    // when disabled changes or a new truckSeating creates a new local state.
    val openPickerAction = remember(disabled, pickerItems, controller, latestOnPermissionDenied, selectedTruckSeating, latestOnTruckSeatingChange, latestOnModified) {
        {
            openPicker(
                disabled = disabled,
                pickerItems = pickerItems,
                controller = controller,
                latestOnPermissionDenied = latestOnPermissionDenied,
                selectedTruckSeating = selectedTruckSeating,
                latestOnTruckSeatingChange = latestOnTruckSeatingChange,
                latestOnModified = latestOnModified
            )
        }
    }

    TruckSeatingContent(
        modifier = modifier,
        truckSeating = selectedTruckSeating.value,
        sync = sync,
        required = required,
        onClick = openPickerAction
    )

    // Renders the picker bound to the same controller that openPicker opens.
    LabelPicker(controller)
}

// 打开准乘人数选择器。
private fun openPicker(
    disabled: Boolean,
    pickerItems: List<PickerItem>,
    controller: LabelPickerController,
    latestOnPermissionDenied: State<() -> Unit>,
    selectedTruckSeating: MutableState<String>,
    latestOnTruckSeatingChange: State<(String) -> Unit>,
    latestOnModified: State<() -> Unit>
) {
    // For a read-only row, report through the permission callback and return before the picker is
    // opened.
    if (disabled) {
        latestOnPermissionDenied.value()
        return
    }

    // Preselects the current value. A blank or unknown value gives -1, which falls back to index
    // 0, the first item.
    val initialIndex = pickerItems.indexOfFirst { it.label == selectedTruckSeating.value }.let { index ->
        if (index >= 0) {
            index
        } else {
            0
        }
    }

    // On confirm, result.value may be empty or blank, and then the label is used instead. For
    // example, a value of [] gives "", which falls back to result.label.
    controller.open(
        LabelPickerOptions(
            pickerItems,
            listOf(initialIndex),
            onConfirm = { result: PickerResult ->
                val selectedValue = result.value.firstOrNull().orEmpty()
                val normalizedValue = if(selectedValue.isBlank()) result.label else selectedValue

                // 仅在选中值非空且发生变化时回写。
                if (normalizedValue.isNotBlank() && normalizedValue != selectedTruckSeating.value) {
                    // Local state is set before the callbacks run, so the row updates regardless
                    // of what they do. onModified fires only for a real change, so confirming the
                    // same value again does nothing.
                    selectedTruckSeating.value = normalizedValue
                    latestOnTruckSeatingChange.value(normalizedValue)
                    latestOnModified.value()
                }
            }
        )
    )
}

@Composable
private fun TruckSeatingContent(
    modifier: Modifier,
    truckSeating: String,
    sync: Boolean,
    required: Boolean,
    onClick: () -> Unit
) {
    val source = remember {
        MutableInteractionSource()
    }
    // The pressed state takes the place of a ripple. The clickable below has no indication, and
    // the Box background switches to color_pressed while the row is pressed.
    val isPressed by source.collectIsPressedWithQuickTapAsState()

    // The required marker shows only while the value is blank and required is true, and a filled
    // value hides it.
    val requireField = truckSeating.isBlank() && required
    // A blank value shows the placeholder "请选择" in grey at normal weight, while a set value shows
    // in black bold.
    val displayValue = truckSeating.ifBlank { "请选择" }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF))
    ) {
        // Minimum heights go through displayService.getFontSize rather than a fixed dp, so the
        // row's height tracks the scaled text sizes used inside it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = displayService.getFontSize(41F).dp)
                .background(
                    color = if (isPressed) {
                        colorResource(id = R.color.color_pressed)
                    } else {
                        colorResource(id = R.color.color_FFFFFF)
                    }
                )
                .clickable(
                    interactionSource = source,
                    indication = null,
                    onClick = onClick
                )
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = displayService.getFontSize(41F).dp)
                    .padding(start = 15.dp, end = 13.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier.heightIn(min = displayService.getFontSize(40F).dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "准乘人数",
                        style = createFormCompactTextStyle,
                        color = colorResource(id = R.color.color_000000),
                        fontSize = displayService.getFontSize(14F).sp,
                        fontWeight = FontWeight.Normal
                    )
                    if (requireField) {
                        Image(
                            painter = painterResource(R.drawable.required),
                            contentDescription = null,
                            modifier = Modifier
                                .padding(start = 3.dp, bottom = 6.dp)
                                .size(7.dp),
                            contentScale = ContentScale.Fit
                        )
                    }
                }

                // Weight 1f gives the value all the width left after the label and arrow. The text
                // is right-aligned and cut to one line with an ellipsis.
                Text(
                    text = displayValue,
                    modifier = Modifier.weight(1f),
                    style = createFormCompactTextStyle,
                    color = if (truckSeating.isBlank()) {
                        colorResource(id = R.color.color_A9A9A9)
                    } else {
                        colorResource(id = R.color.color_000000)
                    },
                    fontSize = displayService.getFontSize(16F).sp,
                    fontWeight = if (truckSeating.isBlank()) FontWeight.Normal else FontWeight.Bold,
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )

                Icon(
                    symbol = "\ueac3",
                    iconSize = 14f,
                    iconColor = colorResource(id = R.color.color_8B8B8B),
                    modifier = Modifier.padding(start = 6.dp)
                )
            }

            // The sync note overlays the bottom-left corner of the row and is hidden in sell-car
            // mode. It reads BillService.getInstance() directly, not the billService passed to
            // TruckSeating.
            if (sync && !BillService.getInstance().isSellCarMode()) {
                Text(
                    text = "(同步店铺)",
                    style = createFormCompactTextStyle,
                    color = colorResource(id = R.color.color_C4C4C4),
                    fontSize = displayService.getFontSize(10F).sp,
                    fontWeight = FontWeight.Normal,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 15.dp, bottom = 0.dp)
                )
            }
        }

        // The bottom divider is a 0.5 dp line, inset 15 dp on both sides.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp)
        ) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(0.5.dp)
                    .background(colorResource(id = R.color.color_F0F0F0))
            )
        }
    }
}
