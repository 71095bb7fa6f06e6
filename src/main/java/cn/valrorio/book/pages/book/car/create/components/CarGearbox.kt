/*
 * Renders the gearbox row of a car bill form and lets the user pick a value from BillData.gearbox
 * through a LabelPicker. CarGearbox takes its defaults from the BillService singleton, keeps a
 * local copy of the selected value and passes it to CarGearboxContent for display. A tap on the
 * row either reports a permission denial or opens the picker at the matching index. A picked value
 * goes back out through onTruckGearboxChange, which by default writes it to the bill and marks the
 * bill modified.
 */
package cn.valrorio.book.pages.book.car.create.components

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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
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
import cn.valrorio.common.constants.BillData
import cn.valrorio.common.services.displayService

/**
 * The default arguments read from service, so they are evaluated against whichever service is
 * passed. sync is true for any bill type other than the literal "新车".
 */
@Composable
fun CarGearbox(
    service: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    truckGearbox: String = service.bill.truckGearbox,
    sync: Boolean = service.bill.billType != "新车",
    canModifyBasicInfo: Boolean = service.canModifyBasicInfo(),
    canModifyInfo: Boolean = service.canModifyInfo(),
    overviewAuth: Boolean = service.overviewAuth(),
    onTruckGearboxChange: (String) -> Unit = { value ->
        if (service.bill.truckGearbox != value) {
            // The bill is written only when the value differs, so picking the current value again
            // does not mark the bill modified.
            service.bill.truckGearbox = value
            service.markModified()
        }
    },
    onPermissionDenied: () -> Unit = {
        service.showReadonlyTip()
    }
) {
    // Keyed on truckGearbox, so a new value from the caller replaces any local selection.
    var selectedTruckGearbox by remember(truckGearbox) { mutableStateOf(truckGearbox) }
    val labelPickerController = remember { LabelPickerController() }
    // The row is editable only when all three permission flags are true. Any false flag routes
    // taps to onPermissionDenied.
    val disabled = !(canModifyBasicInfo && canModifyInfo && overviewAuth)
    // Remembered without keys, so the list is built once per composition. Each item uses its label
    // as its value too, which lets the picker result be compared directly with the stored gearbox
    // text.
    val pickerItems = remember {
        BillData.gearbox.map { PickerItem(label = it.label, value = it.label) }
    }

    // Copies each new truckGearbox into the local state after recomposition.
    LaunchedEffect(truckGearbox) {
        selectedTruckGearbox = truckGearbox
    }

    CarGearboxContent(
        modifier = modifier,
        truckGearbox = selectedTruckGearbox,
        sync = sync,
        onClick = {
            if (disabled) {
                onPermissionDenied()
            } else {
                // When the current value is blank or not among the labels, indexOfFirst returns
                // -1. The picker then opens on the first item (index 0) instead.
                val activeIndex = pickerItems.indexOfFirst { it.label == selectedTruckGearbox }.let { index ->
                    if (index < 0) 0 else index
                }
                // A single-column picker, so value holds one index.
                labelPickerController.open(
                    LabelPickerOptions(
                        data = pickerItems,
                        value = listOf(activeIndex),
                        onChange = { result ->
                            val nextValue = result.value.firstOrNull().orEmpty().ifBlank { result.label }
                            if (nextValue.isNotBlank() && nextValue != selectedTruckGearbox) {
                                // The local state is updated before the callback, so the row shows
                                // the new choice even when a custom onTruckGearboxChange does not
                                // feed it back.
                                selectedTruckGearbox = nextValue
                                onTruckGearboxChange(nextValue)
                            }
                        }
                    )
                )
            }
        }
    )

    // The picker is composed here and bound to the same controller that the click handler opens.
    LabelPicker(controller = labelPickerController)
}

@Composable
private fun CarGearboxContent(
    modifier: Modifier,
    truckGearbox: String,
    sync: Boolean,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    // The pressed flag only swaps the background colour. clickable uses indication = null, so this
    // tint is the only press feedback.
    val isPressed by interactionSource.collectIsPressedWithQuickTapAsState()

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = displayService.getFontSize(41f).dp)
                .background(if (isPressed) colorResource(R.color.color_pressed) else colorResource(R.color.color_FFFFFF))
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = { onClick() }
                )
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = displayService.getFontSize(41f).dp)
                    .padding(start = 15.dp, end = 13.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "变速箱",
                    color = colorResource(R.color.color_000000),
                    fontSize = displayService.getFontSize(14f).sp,
                    fontWeight = FontWeight.Normal,
                    style = createFormCompactTextStyle
                )

                // A blank value shows the placeholder in grey at normal weight. A set value is
                // bold black, right-aligned and truncated to one line.
                Text(
                    text = truckGearbox.ifBlank { "请选择" },
                    modifier = Modifier.weight(1f),
                    color = if (truckGearbox.isBlank()) {
                        colorResource(R.color.color_A9A9A9)
                    } else {
                        colorResource(R.color.color_000000)
                    },
                    fontSize = displayService.getFontSize(16f).sp,
                    fontWeight = if (truckGearbox.isBlank()) FontWeight.Normal else FontWeight.Bold,
                    textAlign = TextAlign.End,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = createFormCompactTextStyle
                )

                Icon(
                    symbol = "\ueab5",
                    iconSize = 14f,
                    iconColor = colorResource(R.color.color_8B8B8B),
                    modifier = Modifier.padding(start = 6.dp)
                )
            }

            // This reads the singleton directly rather than the service parameter. The hint is
            // hidden in sell-car mode even when sync is true.
            if (sync && !BillService.getInstance().isSellCarMode()) {
                // Aligned to the bottom-left of the Box, so it sits under the title and overlaps
                // the padded Row area rather than adding height.
                Text(
                    text = "(同步店铺)",
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 15.dp, bottom = 0.dp),
                    color = colorResource(R.color.color_C4C4C4),
                    fontSize = displayService.getFontSize(10f).sp,
                    fontWeight = FontWeight.Normal,
                    style = createFormCompactTextStyle
                )
            }
        }

        // A 0.5 dp divider inset 15 dp on each side closes off the row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp)
        ) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(0.5f.dp)
                    .background(colorResource(R.color.color_F0F0F0))
            )
        }
    }
}
