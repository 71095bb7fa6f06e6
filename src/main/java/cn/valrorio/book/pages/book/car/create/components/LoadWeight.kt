/*
 * Renders the total-mass entry row of a bill form: a label, a right-aligned decimal text field
 * with a "吨" unit suffix, an optional "(同步店铺)" hint and a thin divider. LoadWeight takes its
 * defaults from BillService, keeps a local copy of the text and works out whether editing is
 * allowed from three permission checks. LoadWeightContent lays out the row, and LoadWeightInput
 * draws the field itself. Typed text travels up from the field through handleValueChange, which
 * truncates it and passes it to onLoadWeightInput; the default handler writes it to the bill and
 * marks the bill modified. While editing is denied, taps on the row, label or field call
 * onPermissionDenied instead.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.services.displayService

// 总质量最多保留的字符数
private const val LOAD_WEIGHT_MAX_LENGTH = 6

/**
 * 总质量输入项。
 */
@Composable
fun LoadWeight(
    // 开单服务，负责读写总质量和提示文案
    service: BillService = BillService.instance,
    // 组件外层使用的 Compose 修饰符
    modifier: Modifier = Modifier,
    // 总质量文案
    loadWeight: String = service.bill.loadWeight,
    // 是否需要显示同步店铺文案
    sync: Boolean = service.bill.billType != "新车",
    // 是否有基本信息编辑权限
    canModifyBasicInfo: Boolean = service.canModifyBasicInfo(),
    // 是否有车辆资料编辑权限
    canModifyInfo: Boolean = service.canModifyInfo(),
    // 是否有概览权限
    overviewAuth: Boolean = service.overviewAuth(),
    // 总质量输入事件
    onLoadWeightInput: (String) -> Unit = { value ->
        if (service.bill.loadWeight != value) {
            // Writing only on a real change keeps markModified from flagging the bill when the
            // same text is reported again.
            service.bill.loadWeight = value
            service.markModified()
        }
    },
    // 无权限操作事件
    onPermissionDenied: () -> Unit = { service.showReadonlyTip() },
) {
    // Lets the lambdas built below, which are handed to child composables, call the newest
    // callbacks a caller passes on recomposition rather than the ones captured at first
    // composition.
    val latestOnLoadWeightInput by rememberUpdatedState(onLoadWeightInput)
    val latestOnPermissionDenied by rememberUpdatedState(onPermissionDenied)
    // 输入框展示和编辑状态
    var currentLoadWeight by remember(loadWeight) { mutableStateOf(loadWeight) }

    // Assigns the incoming loadWeight to the local text whenever that parameter changes, so an
    // external update replaces what the field shows.
    LaunchedEffect(loadWeight) {
        currentLoadWeight = loadWeight
    }
    // Editing is allowed only when all three permissions are true. For example,
    // canModifyBasicInfo=true, canModifyInfo=true and overviewAuth=false gives disabled=true.
    val disabled = !(canModifyBasicInfo && canModifyInfo && overviewAuth)
    val handleValueChange: (String) -> Unit = { value ->
        if (disabled) {
            // Text changes arriving while disabled are not stored; the denial tip is shown
            // instead.
            latestOnPermissionDenied()
        } else {
            // take keeps at most LOAD_WEIGHT_MAX_LENGTH (6) characters, so "12.3456" becomes
            // "12.345". Shorter input passes through unchanged.
            val nextValue = value.take(LOAD_WEIGHT_MAX_LENGTH)
            // Comparing against the truncated value means characters typed past the limit cause no
            // state change and no callback, so the field stays at six characters.
            if (currentLoadWeight != nextValue) {
                currentLoadWeight = nextValue
                latestOnLoadWeightInput(nextValue)
            }
        }
    }

    // The local text is passed instead of loadWeight so what the user types shows at once, before
    // the caller's state catches up.
    LoadWeightContent(
        modifier = modifier,
        loadWeight = currentLoadWeight,
        sync = sync,
        disabled = disabled,
        onValueChange = handleValueChange,
        onDisabledClick = { latestOnPermissionDenied() },
    )
}

// 总质量内容
@Composable
private fun LoadWeightContent(
    modifier: Modifier,
    loadWeight: String,
    sync: Boolean,
    disabled: Boolean,
    onValueChange: (String) -> Unit,
    onDisabledClick: () -> Unit,
) {
    // Stacks the label row above a 0.5dp divider, both on a white background.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {

        // 总质量行
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = displayService.getFontSize(41f).dp)
                .background(colorResource(R.color.color_FFFFFF))
                .clickable(enabled = disabled) {
                    // Runs only while disabled, because the clickable is enabled just then; an
                    // editable row leaves taps to the field.
                    onDisabledClick()
                },
            contentAlignment = Alignment.Center,
        ) {

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = displayService.getFontSize(41f).dp)
                    .padding(start = 15.dp, end = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label box height follows the scaled size 40, and its own disabled click
                // makes taps on the label report the denial too.
                Box(
                    modifier = Modifier
                        .height(displayService.getFontSize(40f).dp)
                        .clickable(enabled = disabled) {
                            onDisabledClick()
                        },
                    contentAlignment = Alignment.CenterStart,
                ) {
                    Text(
                        text = "总质量",
                        color = colorResource(R.color.color_000000),
                        fontSize = displayService.getFontSize(14f).sp,
                        fontWeight = FontWeight.Normal,
                        style = createFormCompactTextStyle,
                    )
                }

                // weight(1f) gives the input all the width left after the label, so the
                // end-aligned value sits against the 12dp end padding.
                LoadWeightInput(
                    value = loadWeight,
                    disabled = disabled,
                    onValueChange = onValueChange,
                    onDisabledClick = onDisabledClick,
                    modifier = Modifier.weight(1f),
                )
            }

            // The hint shows only when sync is true (by default, any bill type other than "新车")
            // and BillService.instance is not in sell-car mode. That check reads the shared
            // instance directly, not the service parameter.
            if (sync && !BillService.instance.isSellCarMode()) {
                // BottomStart alignment inside the Box places the hint under the label,
                // overlapping the lower edge of the row.
                Text(
                    text = "(同步店铺)",
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 15.dp),
                    color = colorResource(R.color.color_C4C4C4),
                    fontSize = displayService.getFontSize(10f).sp,
                    fontWeight = FontWeight.Normal,
                    style = createFormCompactTextStyle,
                )
            }

        }

        // 横线
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) stretches the divider across the width between the 15dp side paddings.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(0.5.dp)
                    .background(colorResource(R.color.color_F0F0F0)),
            )
        }

    }

}

/**
 * Draws the value with a placeholder and a unit suffix. When disabled, the field is turned off and
 * taps on its row go to onDisabledClick.
 */
@Composable
private fun LoadWeightInput(
    // 输入框展示文案
    value: String,
    // 是否禁止编辑
    disabled: Boolean,
    // 输入内容变化事件
    onValueChange: (String) -> Unit,
    // 禁用无权限事件
    onDisabledClick: () -> Unit,
    // 输入框布局修饰符
    modifier: Modifier = Modifier,
) {
    // Blank covers empty and whitespace-only text. For example, "  " is blank, so it gets the
    // placeholder and normal weight, while "5" is drawn bold.
    val isBlank = value.isBlank()
    val hasText = !isBlank
    // The row has a fixed 40dp height, not the font-scaled size the label box uses.
    Row(
        modifier = modifier
            .height(40f.dp)
            .clickable(enabled = disabled) {
                onDisabledClick()
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A disabled state sets both enabled=false and readOnly, so the value cannot be edited
        // from the field.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .weight(1f)
                .padding(start = 5.dp, end = 5.dp),
            enabled = !disabled,
            readOnly = disabled,
            textStyle = TextStyle(
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(16f).sp,
                fontWeight = if (isBlank) FontWeight.Normal else FontWeight.Bold,
                textAlign = TextAlign.End,
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Decimal,
                imeAction = ImeAction.Done,
            ),
            singleLine = true,
            cursorBrush = SolidColor(colorResource(R.color.color_C40000)),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.CenterEnd,
                ) {
                    // The placeholder is drawn in the same end-aligned box as the inner field and
                    // only while the value is blank. A whitespace-only value therefore shows the
                    // spaces over the placeholder.
                    if (!hasText) {
                        Text(
                            text = "请输入",
                            modifier = Modifier.fillMaxWidth(),
                            color = colorResource(R.color.color_A9A9A9),
                            fontSize = displayService.getFontSize(16f).sp,
                            fontWeight = FontWeight.Normal,
                            textAlign = TextAlign.End,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = createFormCompactTextStyle,
                        )
                    }
                    // BasicTextField draws its editable text and cursor only where innerTextField
                    // is called, so the decoration box must call it.
                    innerTextField()
                }
            },
        )
        // The unit label sits outside the text field, so it never becomes part of the value passed
        // to onValueChange.
        Text(
            text = "吨",
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
            style = createFormCompactTextStyle,
        )
    }
}
