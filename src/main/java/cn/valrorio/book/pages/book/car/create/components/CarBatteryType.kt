/*
 * Renders a form row for choosing between two battery options, with a required mark or a tip under
 * the label, and writes the choice back to the current bill. CarBatteryType reads its defaults
 * from the BillService singleton, works out whether editing is allowed, and keeps a local copy of
 * the selected value. CarBatteryTypeContent lays out the label, the tip and the two options. Each
 * CarBatteryTypeItem reports its taps through onSelect, which either sets the value or calls the
 * permission-denied callback. The value "-" means nothing is chosen, and it matches neither
 * option.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.services.displayService

@Composable
fun CarBatteryType(
    service: BillService = BillService.getInstance(),
    huandian: String = service.bill.huandian,
    required: Boolean = true,
    isWholesale: Boolean = service.bill.wholesaleFlag,
    sync: Boolean = service.bill.billType != "新车",
    canModifyBasicInfo: Boolean = service.canModifyBasicInfo(),
    canModifyInfo: Boolean = service.canModifyInfo(),
    overviewAuth: Boolean = service.overviewAuth(),
    onHuandianChange: (String) -> Unit = { value ->
        if (service.bill.huandian != value) {
            // Writes and marks the bill modified only when the value really changes, so tapping
            // the option that is already selected does not mark the bill modified.
            service.bill.huandian = value
            service.markModified()
        }
    },
    onPermissionDenied: () -> Unit = { service.showReadonlyTip() }
) {
    // Keyed on huandian, so a new value from the caller replaces the local copy; between such
    // changes, a tap shows at once through this state.
    val selectedState = remember(huandian) { mutableStateOf(huandian) }
    // Editing is blocked if any one of the three permission flags is false.
    val disabled = !(canModifyBasicInfo && canModifyInfo && overviewAuth)
    // Also copies a changed huandian into the state after composition; with the remember key this
    // keeps the shown choice in line with the caller.
    LaunchedEffect(huandian) { selectedState.value = huandian }

    CarBatteryTypeContent(
        huandian = selectedState.value,
        required = required,
        isWholesale = isWholesale,
        sync = sync,
        onSelect = { value ->
            if (disabled) {
                // The selection is left unchanged, so the row keeps showing the old choice.
                onPermissionDenied()
            } else {
                // Local state is set before the callback, so the new choice shows even if the
                // caller does not pass the new value back in.
                selectedState.value = value
                onHuandianChange(value)
            }
        }
    )
}

@Composable
private fun CarBatteryTypeContent(
    huandian: String,
    required: Boolean,
    isWholesale: Boolean,
    sync: Boolean,
    onSelect: (String) -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed = interactionSource.collectIsPressedWithQuickTapAsState()
    // True only while nothing is chosen and a choice is required; the tip is then hidden in favour
    // of the required mark.
    val selfRequired = huandian == "-" && required
    // Wholesale comes before sell-car mode: a wholesale bill in sell-car mode still gets the
    // wholesale tip.
    val tip = when {
        isWholesale -> "(批发必填项)"
        BillService.getInstance().isSellCarMode() -> ""
        else -> "(同步店铺)"
    }
    // `!sync.not()` is just sync. Example: huandian "-买断", sync true, not wholesale, not sell-car
    // mode gives selfRequired false and tip "(同步店铺)", so the tip shows.
    val showTip = !selfRequired && !sync.not() && tip.isNotBlank()

    Column(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
        // This Box hosts both the row and the tip overlay, and it owns the pressed background.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = displayService.getFontSize(41f).dp)
                .background(colorResource(if (pressed.value) R.color.color_pressed else R.color.color_FFFFFF))
                // The click does nothing; it only drives the pressed background.
                .clickable(interactionSource = interactionSource, indication = null) {}
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = displayService.getFontSize(41f).dp)
                    .padding(start = 15.dp, end = 13.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier.heightIn(min = displayService.getFontSize(40f).dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "电池形式",
                        color = colorResource(R.color.color_000000),
                        fontSize = displayService.getFontSize(14f).sp,
                        fontWeight = FontWeight.Normal,
                        style = createFormCompactTextStyle
                    )
                    // Same test as selfRequired, so the mark and the tip never show together.
                    if (huandian == "-" && required) {
                        Image(
                            painter = painterResource(R.drawable.required),
                            contentDescription = null,
                            modifier = Modifier.padding(start = 3.dp, bottom = 6.dp).size(7.dp),
                            contentScale = ContentScale.Fit
                        )
                    }
                }
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = displayService.getFontSize(40f).dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Pushes the two options to the right end of the space left after the label.
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The stored values carry a leading "-", while the labels shown are
                            // different strings.
                            CarBatteryTypeItem("-买断", "买断", huandian, onSelect)
                            Spacer(Modifier.width(40.dp))
                            CarBatteryTypeItem("-租赁", "租电", huandian, onSelect)
                        }
                    }
                }
            }

            // Aligned to the Box's bottom-left, the tip overlays the row under the label instead
            // of adding a line of its own.
            if (showTip) {
                Text(
                    text = tip,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 15.dp, bottom = 0.dp),
                    color = colorResource(carBatteryTypeTipColor(huandian == "-", isWholesale)),
                    fontSize = displayService.getFontSize(10f).sp,
                    fontWeight = FontWeight.Normal,
                    style = createFormCompactTextStyle
                )
            }
        }

        // A 0.5dp divider inset 15dp on both sides separates this row from the next.
        Row(modifier = Modifier.fillMaxWidth().padding(start = 15.dp, end = 15.dp)) {
            Box(modifier = Modifier.weight(1f).height(0.5.dp).background(colorResource(R.color.color_F0F0F0)))
        }
    }
}

@Composable
private fun CarBatteryTypeItem(
    value: String,
    text: String,
    currentValue: String,
    onSelect: (String) -> Unit
) {
    // Exact string match, so "-" or any other value leaves both options unselected.
    val selected = currentValue == value
    Row(
        modifier = Modifier
            .height(40.dp)
            .clickable { onSelect(value) },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(if (selected) R.drawable.toggle_check else R.drawable.toggle_bg),
            contentDescription = null,
            modifier = Modifier.padding(end = 5.dp).size(15.dp),
            contentScale = ContentScale.Fit
        )
        Text(
            text = text,
            color = colorResource(if (selected) R.color.color_C40000 else R.color.color_000000),
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            style = createFormCompactTextStyle
        )
    }
}

/**
 * Returns a colour resource id, not a colour; the caller resolves it with colorResource.
 */
private fun carBatteryTypeTipColor(isEmptyType: Boolean, isWholesale: Boolean): Int {
    return if (isEmptyType && isWholesale) R.color.color_C40000 else R.color.color_C4C4C4
}
