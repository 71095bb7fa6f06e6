/*
 * Renders a bill form row for picking the container type and writes the chosen label back into the
 * shared BillService bill. ContainerType holds a local copy of the selection, checks permissions
 * on tap, and either reports a denied tap or opens a LabelPicker through its controller. A
 * confirmed pick updates the local state first and then calls the change callback.
 * ContainerTypeContent only draws the row from the value and flags it is given.
 */
package cn.valrorio.book.pages.book.car.create.components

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

/** 货箱形式 */
@Composable
fun ContainerType(
    service: BillService = BillService.instance,
    modifier: Modifier = Modifier,
    containerType: String = service.bill.containerType,
    sync: Boolean = service.bill.billType != "新车",
    canModifyBasicInfo: Boolean = service.canModifyBasicInfo(),
    canModifyInfo: Boolean = service.canModifyInfo(),
    overviewAuth: Boolean = service.overviewAuth(),
    onContainerTypeChange: (String) -> Unit = { value ->
        if (service.bill.containerType != value) {
            // The bill is written and marked modified only when the value really changes, so
            // confirming the same type again does not flag the bill as edited.
            service.bill.containerType = value
            service.markModified()
        }
    },
    onPermissionDenied: () -> Unit = { service.showReadonlyTip() },
) {
    // The remembered onClick keeps these State holders, so every tap calls the newest callbacks
    // without rebuilding the click lambda.
    val latestOnContainerTypeChange = rememberUpdatedState(onContainerTypeChange)
    val latestOnPermissionDenied = rememberUpdatedState(onPermissionDenied)
    // Keyed on containerType, so a new incoming value replaces any local selection that was made
    // before it.
    val selectedContainerTypeState = remember(containerType) { mutableStateOf(containerType) }
    // Delegates to the same State object that onClick captures, so a write made in onConfirm
    // recomposes the content row.
    var selectedContainerType by selectedContainerTypeState
    val labelPickerController = remember { LabelPickerController() }
    // All three permissions must be true for editing; for example, true, true and false makes the
    // field readonly, and a tap only calls onPermissionDenied.
    val fieldReadonly = !(canModifyBasicInfo && canModifyInfo && overviewAuth)
    // Remembered without keys, so the list is built once per composition; value and label are both
    // the entry label, so the label text is what gets stored.
    val options = remember {
        BillData.containerType.map { PickerItem(value = it.label, label = it.label) }
    }

    LaunchedEffect(containerType) {
        selectedContainerType = containerType
    }

    // The selection is read through the delegated state when the lambda runs, not when it is
    // built, so a tap always sees the current pick.
    val onClick = remember(
        fieldReadonly,
        latestOnPermissionDenied,
        options,
        selectedContainerTypeState,
        labelPickerController,
        latestOnContainerTypeChange,
    ) {
        {
            if (fieldReadonly) {
                latestOnPermissionDenied.value()
            } else {
                // indexOfFirst returns -1 for a blank or unknown type, and the picker then opens
                // on index 0.
                val selectedIndex = options.indexOfFirst { it.label == selectedContainerType }
                labelPickerController.open(
                    LabelPickerOptions(
                        data = options,
                        value = listOf(if (selectedIndex < 0) 0 else selectedIndex),
                        onConfirm = { result ->
                            val value = result.value.getOrNull(0)?.ifBlank { null } ?: result.label
                            if (!value.isNullOrBlank() && value != selectedContainerType) {
                                // The first picked value is used, with a blank value falling back
                                // to result.label; for example, value [""] with label "A" gives
                                // "A". Blank or unchanged results are dropped.
                                selectedContainerType = value
                                latestOnContainerTypeChange.value(value)
                            }
                        },
                    ),
                )
            }
        }
    }

    // The content shows the local selection, so the row updates as soon as the user confirms,
    // before the caller passes a new containerType.
    ContainerTypeContent(
        modifier = modifier,
        containerType = selectedContainerType,
        sync = sync,
        onClick = onClick,
    )
    // Hosts the picker UI for labelPickerController, so open() in onClick has somewhere to show.
    LabelPicker(labelPickerController)
}

/**
 * Stateless drawing of the row: a label, the value or a grey placeholder, a trailing icon, an
 * optional sync note and a thin divider.
 */
@Composable
private fun ContainerTypeContent(
    modifier: Modifier,
    containerType: String,
    sync: Boolean,
    onClick: () -> Unit,
) {
    // 使用 MutableInteractionSource 来检测按压状态（无延迟，按下即变色）
    val interactionSource = remember { MutableInteractionSource() }
    // This pressed flag picks the background colour of the tappable Box, which is the row's only
    // press feedback.
    val pressed by collectIsPressedWithQuickTapAsState(interactionSource)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The min height scales through displayService.getFontSize, and indication is null, so the
        // colour swap above replaces the default ripple.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = displayService.getFontSize(41f).dp)
                .background(colorResource(if (pressed) R.color.color_pressed else R.color.color_FFFFFF))
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick,
                ),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = displayService.getFontSize(41f).dp)
                    .padding(start = 15f.dp, end = 13f.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "货箱形式",
                    color = colorResource(R.color.color_000000),
                    fontSize = displayService.getFontSize(14f).sp,
                    fontWeight = FontWeight.Normal,
                    style = createFormCompactTextStyle,
                )

                // isBlank also treats whitespace-only values as empty, so they show the
                // placeholder in grey with normal weight, while a real value shows bold black.
                val isEmpty = containerType.isBlank()
                val text = if (isEmpty) "请选择" else containerType
                val textColor = if (isEmpty) R.color.color_A9A9A9 else R.color.color_000000
                val fontWeight = if (isEmpty) FontWeight.Normal else FontWeight.Bold

                // weight(1f) takes the width left after the label and icon, so the end-aligned
                // value sits beside the icon and is cut to one line with an ellipsis.
                Text(
                    text = text,
                    modifier = Modifier.weight(1f),
                    color = colorResource(textColor),
                    fontSize = displayService.getFontSize(16f).sp,
                    fontWeight = fontWeight,
                    textAlign = TextAlign.End,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = createFormCompactTextStyle,
                )

                Icon(
                    "\ueab5",
                    iconSize = 14f,
                    iconColor = colorResource(R.color.color_8B8B8B),
                    modifier = Modifier.padding(start = 6f.dp),
                )
            }
            // This reads the global BillService.instance, not the caller's service. With the
            // default sync, the note shows for every billType except "新车", and only when sell-car
            // mode is off.
            if (sync && !BillService.instance.isSellCarMode()) {
                Text(
                    text = "(同步店铺)",
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 15f.dp),
                    color = colorResource(R.color.color_C4C4C4),
                    fontSize = displayService.getFontSize(10f).sp,
                    fontWeight = FontWeight.Normal,
                    style = createFormCompactTextStyle,
                )
            }
        }
        // A 0.5dp divider inset by 15dp on both sides separates this row from the next form field.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15f.dp, end = 15f.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                Modifier
                    .weight(1f)
                    .height(0.5f.dp)
                    .background(colorResource(R.color.color_F0F0F0)),
            )
        }
    }
}
