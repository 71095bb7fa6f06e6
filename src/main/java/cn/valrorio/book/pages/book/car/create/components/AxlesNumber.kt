/*
 * Shows a form row for a bill's axle count, and opens a label picker that lets the user change it.
 * AxlesNumber reads its defaults from the BillService singleton and keeps the chosen label in
 * local state. Clicks go through a permission check before the LabelPickerController opens with
 * the current choice preselected. A confirmed choice updates the local state and then calls
 * onAxlesNumberChange, which by default writes it into the bill. AxlesNumberContent only draws the
 * row from the values it is given and reports clicks back.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import cn.valrorio.common.components.PickerResult
import cn.valrorio.common.constants.BillData
import cn.valrorio.common.services.getDisplayService

/**
 * Every default is read from billService when the composable is called, so a caller can pass its
 * own value, flags or callbacks instead of the singleton's.
 */
@Composable
fun AxlesNumber(
    billService: BillService = BillService.getInstance(),
    axlesNumber: String = billService.bill.axlesNumber,
    sync: Boolean = true,
    required: Boolean = false,
    canModifyBasicInfo: Boolean = billService.canModifyBasicInfo(),
    canModifyInfo: Boolean = billService.canModifyInfo(),
    overviewAuth: Boolean = billService.overviewAuth(),
    onAxlesNumberChange: (String) -> Unit = { value ->
        if (billService.bill.axlesNumber != value) {
            // The bill is written and marked modified only when the value really differs, so
            // confirming the current value again leaves the bill unmodified.
            billService.bill.axlesNumber = value
            billService.markModified()
        }
    },
    onPermissionDenied: () -> Unit = {
        billService.showReadonlyTip()
    }
) {
    // Keyed on axlesNumber, so a new value from the caller recreates this state, while a confirmed
    // choice shows at once even before the caller passes it back.
    var selectedAxlesNumber by remember(axlesNumber) { mutableStateOf(axlesNumber) }
    // Editing needs all three flags to be true; any one of them being false sends clicks to
    // onPermissionDenied instead.
    val canModify = canModifyBasicInfo && canModifyInfo && overviewAuth

    // Remembered so that the same controller is shared across recompositions by openPicker and the
    // LabelPicker below.
    val controller = remember { LabelPickerController() }
    // Built once from BillData.axlesNumber, using each item's label as both label and value, so
    // the picker hands back label text and that text is what gets stored.
    val pickerItems = remember {
        BillData.axlesNumber.map { item ->
            PickerItem(label = item.label, value = item.label)
        }
    }

    // 外部传入的值变化时同步选中值
    LaunchedEffect(axlesNumber) {
        // Runs on the first composition and again whenever axlesNumber changes, and sets the
        // selection to the incoming value.
        selectedAxlesNumber = axlesNumber
    }

    fun openPicker() {
        // When editing is not allowed, only onPermissionDenied runs (showReadonlyTip by default)
        // and the picker never opens.
        if (!canModify) {
            onPermissionDenied()
            return
        }
        // An unmatched or blank selection gives -1 from indexOfFirst, takeIf turns that into null,
        // and the picker then starts on index 0, the first item.
        val selectedIndex = pickerItems.indexOfFirst { it.label == selectedAxlesNumber }
            .takeIf { it >= 0 } ?: 0

        // On confirm, the first returned value is used, or the result's label if that value is
        // blank. A blank result is ignored, so the picker can never clear the field.
        controller.open(
            LabelPickerOptions(
                data = pickerItems,
                value = listOf(selectedIndex),
                onConfirm = { data: PickerResult ->
                    val selectedValue = data.value.firstOrNull().orEmpty()
                        .ifBlank { data.label }
                    if (selectedValue.isNotBlank()) {
                        // Local state is set before the callback, so the row shows the choice even
                        // if a custom callback does not store it.
                        selectedAxlesNumber = selectedValue
                        onAxlesNumberChange(selectedValue)
                    }
                },
            )
        )
    }

    // The content only gets the displayed string and flags, and each click on the row goes to
    // openPicker.
    AxlesNumberContent(
        axlesNumber = selectedAxlesNumber,
        sync = sync,
        required = required,
        onClick = ::openPicker
    )
    // Placed after the row and driven only through the shared controller, so it stays idle until
    // openPicker calls open.
    LabelPicker(controller = controller)
}

/**
 * 轴数组件内容（不包含数据源）
 */
@Composable
private fun AxlesNumberContent(
    axlesNumber: String,
    sync: Boolean,
    required: Boolean,
    onClick: () -> Unit
) {
    // One interaction source feeds both the clickable and the pressed state, so the pressed
    // background follows the same touches. indication is null, so the background swap is the only
    // press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed = interactionSource.collectIsPressedWithQuickTapAsState()

    // Example: when the value is blank and required, the required marker appears and the sync hint
    // is hidden. When it is blank but not required, only the grey placeholder shows, and the sync
    // hint still shows if sync is true.
    val isEmptyRequired = axlesNumber.isBlank() && required
    val showSync = !isEmptyRequired && sync
    val isEmpty = axlesNumber.isBlank()
    // A blank value shows placeholder text instead, drawn in grey with normal weight below.
    val displayText = if (isEmpty) "请选择" else axlesNumber

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The minimum heights pass their base sizes through getDisplayService().getFontSize, the
        // same call that sizes the text.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = getDisplayService().getFontSize(41f).dp)
                .background(if (isPressed.value) colorResource(id = R.color.color_pressed) else colorResource(id = R.color.color_FFFFFF))
                .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = getDisplayService().getFontSize(41f).dp)
                    .padding(start = 15.dp, end = 15.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 标题单元格
                Row(
                    modifier = Modifier
                        .heightIn(min = getDisplayService().getFontSize(40f).dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "轴数",
                        color = colorResource(id = R.color.color_000000),
                        fontSize = getDisplayService().getFontSize(14f).sp,
                        fontWeight = FontWeight.Normal,
                        style = createFormCompactTextStyle
                    )
                    // The marker is drawn only while the field is blank and required, and it
                    // disappears once a value is chosen.
                    if (isEmptyRequired) {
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
                // 内容单元格
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = getDisplayService().getFontSize(40f).dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Takes the width left after the title, aligns to the end and cuts off at one
                    // line with an ellipsis. It is bold once a value exists.
                    Text(
                        text = displayText,
                        modifier = Modifier.weight(1f),
                        color = if (isEmpty) colorResource(id = R.color.color_A9A9A9) else colorResource(id = R.color.color_000000),
                        fontSize = getDisplayService().getFontSize(15f).sp,
                        fontWeight = if (isEmpty) FontWeight.Normal else FontWeight.Bold,
                        textAlign = TextAlign.End,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = createFormCompactTextStyle
                    )
                    Icon(
                        symbol = "\uEAC3",
                        iconSize = 14f,
                        iconColor = colorResource(id = R.color.color_8B8B8B),
                        modifier = Modifier.padding(start = 4.dp)
                    )
                }
            }
            // 同步店铺提示
            if (showSync && !BillService.getInstance().isSellCarMode()) {
                // Also hidden in sell-car mode, read from BillService.getInstance() rather than
                // the billService parameter. It is aligned to the Box's bottom-start corner, so it
                // sits over the lower edge of the row.
                Text(
                    text = "(同步店铺)",
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 15.dp, bottom = 0.dp),
                    color = colorResource(id = R.color.color_C4C4C4),
                    fontSize = getDisplayService().getFontSize(10f).sp,
                    fontWeight = FontWeight.Normal,
                    style = createFormCompactTextStyle
                )
            }
        }
        // 底部分割线
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // A 0.5dp line inset 15dp on each side, drawn under every row whatever its state.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(0.5.dp)
                    .background(colorResource(id = R.color.color_F0F0F0))
            )
        }
    }
}
