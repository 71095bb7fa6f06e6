/*
 * Renders one tappable form row for the car's suspension type and opens a shared label picker to
 * change it. SuspendType keeps a local selected value seeded from the incoming suspendType, checks
 * the three permission flags, and on tap either reports a denial or opens the picker at the
 * current option's index. A confirmed new choice updates local state first, then the change
 * callback, then the modified callback. SuspendTypeContent only draws the row from the values
 * passed to it and forwards taps. The LabelPicker composed with the same controller is what shows
 * the picker once open is called.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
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
import cn.valrorio.common.constants.BillData
import cn.valrorio.common.services.displayService

/**
 * 功能: 车辆悬挂形式字段。
 */

@Composable
fun SuspendType(
    billService: BillService = BillService.Companion.instance,
    modifier: Modifier = Modifier,
    suspendType: String = billService.bill.suspendType,
    sync: Boolean = true,
    required: Boolean = false,
    canModifyBasicInfo: Boolean = billService.canModifyBasicInfo(),
    canModifyInfo: Boolean = billService.canModifyInfo(),
    overviewAuth: Boolean = billService.overviewAuth(),
    onSuspendTypeChange: (String) -> Unit = { billService.bill.suspendType = it },
    onModified: () -> Unit = {},
    onPermissionDenied: () -> Unit = { billService.showReadonlyTip() }
) {
    // These three hold the latest callbacks, so the onConfirm lambda built when the picker opens
    // still calls the newest lambdas even if recomposition passes new ones while the picker is
    // showing.
    val latestOnSuspendTypeChange = rememberUpdatedState(onSuspendTypeChange)
    val latestOnModified = rememberUpdatedState(onModified)
    val latestOnPermissionDenied = rememberUpdatedState(onPermissionDenied)
    // Keyed on suspendType, so a new incoming value replaces the local selection. Between
    // recompositions, the local value can run ahead of the caller with a just-confirmed choice.
    val selectedState = remember(suspendType) { mutableStateOf(suspendType) }
    val controller = remember { LabelPickerController() }
    // 缺少任一修改或查看权限时禁用
    val disabled = !(canModifyBasicInfo && canModifyInfo && overviewAuth)
    // Built once per composition with no key. Each option's label is used as both label and value,
    // so later changes to BillData.suspendType are not picked up here.
    val pickerItems = remember {
        BillData.suspendType.map { option ->
            PickerItem(label = option.label, value = option.label)
        }
    }

    // After composition, writes the incoming value into the local state each time the suspendType
    // key changes.
    LaunchedEffect(suspendType) {
        selectedState.value = suspendType
    }

    // If any permission flag is false, a tap only runs the denial callback and the picker never
    // opens.
    fun openPicker() {
        if (disabled) {
            latestOnPermissionDenied.value.invoke()
            return
        }
        val currentValue = selectedState.value
        // A blank or unknown current value gives -1, which falls back to 0, so the picker starts
        // on the first option. A value matching the third option opens at listOf(2).
        val index = pickerItems.indexOfFirst { it.label == currentValue }.takeIf { it >= 0 } ?: 0
        // The options are rebuilt on every tap, so onConfirm always compares against the selection
        // that was current when the picker opened.
        controller.open(
            LabelPickerOptions(
                data = pickerItems,
                value = listOf(index),
                onConfirm = {
                    val selected = it.value.firstOrNull().orEmpty().ifBlank { it.label }
                    if (selected.isNotBlank() && selected != selectedState.value) {
                        // The callbacks fire only for a non-blank value that differs from the
                        // current one, so re-confirming the same option changes nothing. The value
                        // is taken from the item's first value, or from its label if that is
                        // blank. The local state is set before the callbacks so the row shows the
                        // new choice right away.
                        selectedState.value = selected
                        latestOnSuspendTypeChange.value.invoke(selected)
                        latestOnModified.value.invoke()
                    }
                }
            )
        )
    }

    // The row shows the local selection, not the raw parameter, so a confirmed choice appears even
    // before the caller passes it back.
    SuspendTypeContent(
        modifier = modifier,
        suspendType = selectedState.value,
        sync = sync,
        required = required,
        onClick = ::openPicker
    )
    // Must stay in the composition for controller.open to show anything.
    LabelPicker(controller)
}

@Composable
private fun SuspendTypeContent(
    modifier: Modifier,
    suspendType: String,
    sync: Boolean,
    required: Boolean,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    // This pressed flag drives the row's background colour. It takes the place of the ripple,
    // which is turned off by indication = null below.
    val pressed = collectIsPressedWithQuickTapAsState(interactionSource)
    // The required marker shows only while the value is blank. The sync hint is hidden at those
    // times. With required true and a blank value, the marker appears and the hint does not; after
    // a choice, the marker goes and the hint shows if sync is true.
    val isRequired = suspendType.isBlank() && required
    val isShowSync = !isRequired && sync

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The whole padded area is the tap target. Its minimum height comes from
        // displayService.getFontSize, so it follows the same scaling as the text.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = displayService.getFontSize(41f).dp)
                .background(colorResource(if (pressed.value) R.color.color_pressed else R.color.color_FFFFFF))
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick
                ),
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = displayService.getFontSize(41f).dp)
                    .padding(start = 15.dp, end = 13.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier.heightIn(min = displayService.getFontSize(40f).dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "悬挂形式",
                        color = colorResource(R.color.color_000000),
                        fontSize = displayService.getFontSize(14f).sp,
                        fontWeight = FontWeight.Normal,
                        style = createFormCompactTextStyle
                    )
                    if (isRequired) {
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

                // Takes all width left between the label and the icon and is right-aligned on one
                // line with an ellipsis. A blank value shows grey, non-bold placeholder text
                // instead.
                Text(
                    text = if (suspendType.isBlank()) "请选择" else suspendType,
                    modifier = Modifier.weight(1f),
                    color = colorResource(if (suspendType.isBlank()) R.color.color_A9A9A9 else R.color.color_000000),
                    fontSize = displayService.getFontSize(16f).sp,
                    fontWeight = if (suspendType.isBlank()) FontWeight.Normal else FontWeight.Bold,
                    textAlign = TextAlign.End,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = createFormCompactTextStyle
                )

                Icon("\uEAC3", 14f, iconColor = colorResource(R.color.color_8B8B8B), modifier = Modifier
                    .padding(start = 5.dp))
            }

            // Also hidden in sell-car mode. That check reads BillService.instance directly, not
            // the billService passed to SuspendType.
            if (isShowSync && !BillService.instance.isSellCarMode()) {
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

        // A 0.5dp divider inset 15dp on both sides closes off the row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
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
