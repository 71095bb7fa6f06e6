/*
 * Shows a tappable row with the registration transfer count and lets the user change it through a
 * single-choice picker. The public composable takes its defaults from BillService and keeps a
 * local selected value that follows the value passed in. A tap either reports a permission denial
 * or opens the shared controller with the current value and the option labels. When the picker
 * confirms, the new value goes out through the change and modified callbacks. The private content
 * composable only draws the row and divider and holds no selection state.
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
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
import cn.valrorio.common.components.SelectSingle
import cn.valrorio.common.components.SelectSingleController
import cn.valrorio.common.components.SelectSingleOpenParams
import cn.valrorio.common.components.SelectSingleResult
import cn.valrorio.common.constants.BillData
import cn.valrorio.common.services.displayService

/**
 * 过户次数选择组件。
 * 使用 SelectSingle 单选，选项来源于 BillData.registransferTimes。
 */
@Composable
fun RegistransferTimes(
    billService: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    registransferTimes: String = billService.bill.registransferTimes,
    canModifyBasicInfo: Boolean = billService.canModifyBasicInfo(),
    canModifyInfo: Boolean = billService.canModifyInfo(),
    overviewAuth: Boolean = billService.overviewAuth(),
    onRegistransferTimesChange: (String) -> Unit = { billService.bill.registransferTimes = it },
    onModified: () -> Unit = {},
    onPermissionDenied: () -> Unit = { billService.showReadonlyTip() }
) {
    // rememberUpdatedState lets the onClick and onConfirm lambdas, created once, always call the
    // newest callbacks the caller passed.
    val currentOnChange = rememberUpdatedState(onRegistransferTimesChange)
    val currentOnModified = rememberUpdatedState(onModified)
    val currentOnPermissionDenied = rememberUpdatedState(onPermissionDenied)
    // Remembered once, so the controller that onClick opens is the same one the SelectSingle below
    // listens to.
    val controller = remember { SelectSingleController() }
    // Only the labels are kept; with no remember key, the list is built once on first composition.
    val options = remember { BillData.registransferTimes.map { it.label } }

    // Keyed on the incoming value, so a new value from the parent resets local state, while a
    // confirmed pick shows at once even if the parent never passes it back.
    var selected by remember(registransferTimes) { mutableStateOf(registransferTimes) }
    // Copies the incoming value into selected again each time that value changes.
    LaunchedEffect(registransferTimes) { selected = registransferTimes }

    // Editing needs all three flags; if canModifyBasicInfo and canModifyInfo are true but
    // overviewAuth is false, the row is disabled.
    val disabled = !(canModifyBasicInfo && canModifyInfo && overviewAuth)

    RegistransferTimesContent(
        modifier = modifier,
        registransferTimes = selected,
        onClick = {
            if (disabled) {
                // Read through the updated state so the newest denial callback runs.
                currentOnPermissionDenied.value.invoke()
                // Returning here means a read-only user never sees the picker.
                return@RegistransferTimesContent
            }
            controller.open(
                SelectSingleOpenParams(
                    value = selected,
                    tip = "登记证上的过户次数",
                    options = options
                )
            )
        }
    )

    // The picker is composed next to the row and is opened by the controller, not by any
    // visibility flag here.
    SelectSingle(
        controller = controller,
        onConfirm = { result: SelectSingleResult ->
            val value = result.label.trim()
            if (value.isNotBlank() && value != selected) {
                // For example, with "1" selected, a label of " 2 " trims to "2" and is applied;
                // "1" or a blank label changes nothing and fires no callback.
                selected = value
                // The change callback runs before the modified callback, so the new value is
                // written before the edit is reported.
                currentOnChange.value.invoke(value)
                currentOnModified.value.invoke()
            }
        }
    )
}

@Composable
private fun RegistransferTimesContent(
    modifier: Modifier = Modifier,
    registransferTimes: String,
    onClick: () -> Unit = {}
) {
    // The same interaction source goes to clickable and to the press check, so the row tint
    // follows real touches while the default indication is off.
    val interactionSource = remember { MutableInteractionSource() }
    val isTap = interactionSource.collectIsPressedWithQuickTapAsState()
    // Whitespace-only values count as empty and show the grey, normal-weight placeholder.
    val isEmpty = registransferTimes.isBlank()

    // The minimum row height of 41 and the font sizes go through displayService.getFontSize, so
    // they scale with the display setting.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 过户次数行（整行点击）
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = displayService.getFontSize(41f).dp)
                .background(colorResource(if (isTap.value) R.color.color_pressed else R.color.color_FFFFFF))
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick
                )
                .padding(start = 15.dp, end = 13.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 标题
            Text(
                text = "登记证上的过户次数",
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(14f).sp,
                fontWeight = FontWeight.Normal
            )

            // 已选过户次数（右对齐，超出省略）
            Text(
                text = if (isEmpty) "请选择" else registransferTimes,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 10.dp),
                color = colorResource(if (isEmpty) R.color.color_A9A9A9 else R.color.color_000000),
                fontSize = displayService.getFontSize(16f).sp,
                fontWeight = if (isEmpty) FontWeight.Normal else FontWeight.Bold,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )

            // 箭头
            Icon(
                symbol = "\uEAC3",
                iconSize = 14f,
                iconColor = colorResource(R.color.color_8B8B8B),
                modifier = Modifier.padding(start = 5.dp)
            )
        }

        // 分割线
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The weighted Box 0.5dp high draws the divider line, inset 15dp on each side by its
            // Row.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height((0.5).dp)
                    .background(colorResource(R.color.color_F0F0F0))
            )
        }
    }
}
