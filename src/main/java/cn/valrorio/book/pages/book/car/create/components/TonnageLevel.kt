/*
 * Shows the tonnage-level row of the car form and lets the user pick a level from a LabelPicker.
 * TonnageLevel keeps a local copy of the chosen level. It builds picker items from
 * BillData.tonnageLevel, filtered by truck type, and opens the picker through a remembered
 * LabelPickerController when the row is tapped. The stateless TonnageLevelContent draws the label,
 * the value, the required marker and the sync hint. By default the data is read from and written
 * to the BillService singleton's bill, and every default can be overridden by the caller.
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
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
import cn.valrorio.common.constants.BillData
import cn.valrorio.common.services.getDisplayService

/**
 * Defaults are evaluated in order, so billService is bound first and the later defaults read from
 * it. Passing a different billService also changes where the level, truck type, permissions and
 * default callbacks come from.
 */
@Composable
fun TonnageLevel(
    billService: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    tonnageLevel: String = billService.bill.tonnageLevel,
    truckType: String = billService.bill.truckType,
    sync: Boolean = true,
    required: Boolean = false,
    canModifyBasicInfo: Boolean = billService.canModifyBasicInfo(),
    canModifyInfo: Boolean = billService.canModifyInfo(),
    overviewAuth: Boolean = billService.overviewAuth(),
    onTonnageLevelChange: (String) -> Unit = { billService.bill.tonnageLevel = it },
    onModified: () -> Unit = { billService.markModified() },
    onPermissionDenied: () -> Unit = { billService.showReadonlyTip() },
) {
    // Keyed on tonnageLevel, so a new incoming value resets the local selection. Between changes,
    // the local state lets the row show a pick at once, even if the caller never feeds the new
    // value back.
    var selectedTonnageLevel by remember(tonnageLevel) { mutableStateOf(tonnageLevel) }
    val pickerController = remember { LabelPickerController() }
    // Any one missing permission disables editing; for example, canModifyInfo false alone gives
    // disabled true.
    val disabled = !(canModifyBasicInfo && canModifyInfo && overviewAuth)
    // Recomputed only when truckType changes. Each item's value equals its label, so the string
    // stored in the bill is the label itself.
    val pickerItems = remember(truckType) {
        BillData.tonnageLevel
            // Tractor units offer no light or micro truck levels
            .filterNot {
                // With truckType "牵引车", entries labelled "轻卡" or "微卡" are dropped, and every other
                // truck type keeps the full list.
                truckType == "牵引车" &&
                        (it.label == "轻卡" || it.label == "微卡")
            }
            .map {
                PickerItem(
                    label = it.label,
                    value = it.label
                )
            }
    }

    LaunchedEffect(tonnageLevel) {
        selectedTonnageLevel = tonnageLevel
    }

    // The picker's onChange lambda is captured when the picker opens. Reading callbacks through
    // these holders makes it invoke the ones from the latest recomposition, not stale ones.
    val latestOnTonnageLevelChange = rememberUpdatedState(onTonnageLevelChange)
    val latestOnModified = rememberUpdatedState(onModified)
    val latestOnPermissionDenied = rememberUpdatedState(onPermissionDenied)
    val handleClick: () -> Unit =
        handleClick@{
            if (disabled) {
                // When disabled, a tap only calls onPermissionDenied and the picker never opens.
                latestOnPermissionDenied.value.invoke()
            } else {
                // With no items to choose from, the tap does nothing.
                if (pickerItems.isEmpty()) {
                    return@handleClick
                }
                // A blank or unknown current level gives -1, which is coerced to 0 so the picker
                // starts on the first item.
                val selectedIndex = pickerItems.indexOfFirst { it.label == selectedTonnageLevel }
                    .coerceAtLeast(0)

                pickerController.open(
                    LabelPickerOptions(
                        data = pickerItems,
                        value = listOf(selectedIndex),
                        onChange = { result ->
                            val value = result.value.firstOrNull().orEmpty().ifBlank { result.label }
                            if (value.isNotBlank() && value != selectedTonnageLevel) {
                                // The local state is updated before the callbacks, so the row
                                // shows the pick even if the caller ignores it. onModified runs
                                // only after a real change.
                                selectedTonnageLevel = value
                                latestOnTonnageLevelChange.value.invoke(value)
                                latestOnModified.value.invoke()
                            }
                        }
                    )
                )
            }
        }

    TonnageLevelContent(
        modifier = modifier,
        tonnageLevel = selectedTonnageLevel,
        sync = sync,
        required = required,
        onClick = handleClick
    )
    // Composed next to the row; it shows nothing until pickerController.open is called.
    LabelPicker(
        controller = pickerController
    )
}

/**
 * Draws the row from plain values and reports taps through onClick; it holds no selection state of
 * its own.
 */
@Composable
private fun TonnageLevelContent(
    modifier: Modifier,
    tonnageLevel: String,
    sync: Boolean,
    required: Boolean,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    // The clickable below uses no indication, so this pressed flag supplies the only touch
    // feedback: the background colour swap.
    val isPressed by interactionSource.collectIsPressedWithQuickTapAsState()
    val unset = tonnageLevel.isBlank()
    val shouldShowRequired = unset && required
    // A blank level shows the grey placeholder in normal weight, while a set level shows in bold
    // black.
    val valueText = if (unset) "请选择" else tonnageLevel
    Column(modifier = modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = getDisplayService().getFontSize(41f).dp)
                .background(colorResource(if (isPressed) R.color.color_pressed else R.color.color_FFFFFF))
                .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = getDisplayService().getFontSize(41f).dp).padding(start = 15.dp, end = 13.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    modifier = Modifier.heightIn(min = getDisplayService().getFontSize(40f).dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "吨位级别",
                        color = colorResource(R.color.color_000000),
                        fontSize = getDisplayService().getFontSize(14f).sp,
                        fontWeight = FontWeight.Normal,
                        style = createFormCompactTextStyle,
                    )

                    // The required marker appears only while no level is chosen.
                    if (shouldShowRequired) {
                        Image(
                            painter = painterResource(R.drawable.required),
                            contentDescription = null,
                            modifier = Modifier.padding(start = 3.dp, bottom = 6.dp).size(7.dp),
                            contentScale = ContentScale.Fit
                        )
                    }
                }
                Text(
                    text = valueText,
                    modifier = Modifier.weight(1f),
                    color = colorResource(if (unset) R.color.color_A9A9A9 else R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(16f).sp,
                    fontWeight = if (unset) FontWeight.Normal else FontWeight.Bold,
                    textAlign = TextAlign.End,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = createFormCompactTextStyle,
                )
                Icon(symbol = "\uEAB5", iconSize = 14f, iconColor = colorResource(R.color.color_8B8B8B), modifier = Modifier.padding(start = 6.dp))
            }
            // The sync hint needs a chosen level, sync true and not sell-car mode. The mode check
            // reads the BillService singleton directly, not the billService passed to
            // TonnageLevel.
            if (!unset && sync && !BillService.getInstance().isSellCarMode()) {
                Text(
                    text = "(同步店铺)",
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 15.dp, bottom = 0.dp),
                    color = colorResource(R.color.color_C4C4C4),
                    fontSize = getDisplayService().getFontSize(10f).sp,
                    fontWeight = FontWeight.Normal,
                    style = createFormCompactTextStyle,
                )
            }
        }
        // Hairline divider, inset 15dp on both sides, under the row.
        Row(modifier = Modifier.fillMaxWidth().padding(start = 15.dp, end = 15.dp), verticalAlignment = Alignment.Top) {
            Box(modifier = Modifier.weight(1f).height(0.5.dp).background(colorResource(R.color.color_F0F0F0)))
        }
    }
}
