/*
 * Renders the reduction gear brand row of a bill form, backed by BillService. ReductionGears takes
 * its defaults from the service's bill and permission checks. It keeps a local copy of the text
 * and passes it down through ReductionGearsContent to ReductionGearsInput. Each edit comes back
 * up, is cut to 20 characters, stored locally, then handed to the input callback, which by default
 * writes the bill and marks it modified. If any of the three permission flags is false, the field
 * is read-only and taps call the denial callback instead.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.services.getDisplayService

/**
 * Upper bound applied with take in onValueChange; a 25-character paste keeps only its first 20
 * characters.
 */
private const val REDUCTION_GEARS_MAX_LENGTH = 20
/**
 * 减速机品牌 Compose 组件
 * 点击/输入受限时交给 onPermissionDenied 处理
 */
@Composable
fun ReductionGears(
    service: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    reductionGears: String = service.bill.reductionGears,
    sync: Boolean = service.bill.billType != "新车",
    canModifyBasicInfo: Boolean = service.canModifyBasicInfo(),
    canModifyInfo: Boolean = service.canModifyInfo(),
    overviewAuth: Boolean = service.overviewAuth(),
    onReductionGearsInput: (String) -> Unit = { value ->
        if (service.bill.reductionGears != value) {
            // Writes and marks the bill modified only when the text really differs, so resending
            // the current text leaves the modified state alone.
            service.bill.reductionGears = value
            service.markModified()
        }
    },
    onPermissionDenied: () -> Unit = { service.showReadonlyTip() }
) {
    // rememberUpdatedState lets the lambdas handed to the children always call the newest
    // callbacks, even if the caller passes new lambdas on recomposition.
    val latestOnReductionGearsInput = rememberUpdatedState(onReductionGearsInput)
    val latestOnPermissionDenied = rememberUpdatedState(onPermissionDenied)
    // Keyed on reductionGears, so a different incoming value recreates the state with that value,
    // while local edits survive recompositions that pass the same value.
    val currentReductionGears = remember(reductionGears) { mutableStateOf(reductionGears) }

    // 计算权限状态
    val disabled = !(canModifyBasicInfo && canModifyInfo && overviewAuth)

    // 同步reductionGears参数变化
    LaunchedEffect(reductionGears) {
        // Runs whenever the reductionGears key changes, writing the new parameter value into the
        // local state after composition.
        currentReductionGears.value = reductionGears
    }

    ReductionGearsContent(
        modifier = modifier,
        reductionGears = currentReductionGears.value,
        sync = sync,
        disabled = disabled,
        onValueChange = { value ->
            if (disabled) {
                // The field is read-only while disabled, so this path is a guard: the typed text
                // is dropped and the denial callback runs instead.
                latestOnPermissionDenied.value.invoke()
                return@ReductionGearsContent
            }
            val limitedValue = value.take(REDUCTION_GEARS_MAX_LENGTH)
            if (currentReductionGears.value != limitedValue) {
                currentReductionGears.value = limitedValue
                latestOnReductionGearsInput.value.invoke(limitedValue)
            }
        },
        onDisabledClick = {
            latestOnPermissionDenied.value.invoke()
        }
    )
}

/**
 * Lays out the label, the input aligned to the end, an optional sync hint and a bottom divider
 * inside a white column.
 */
@Composable
private fun ReductionGearsContent(
    modifier: Modifier,
    reductionGears: String,
    sync: Boolean,
    disabled: Boolean,
    onValueChange: (String) -> Unit,
    onDisabledClick: () -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
    ) {
        // clickable is enabled only when disabled is true, so taps on a locked row show the denial
        // tip, while an editable row takes no clicks here.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = getDisplayService().getFontSize(41f).dp)
                .background(colorResource(R.color.color_FFFFFF))
                .clickable(enabled = disabled) { onDisabledClick() },
            contentAlignment = Alignment.Center
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = getDisplayService().getFontSize(41f).dp)
                    .padding(start = 15.dp, end = 15.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The label box repeats the disabled-only click, so tapping the label of a locked
                // row also reaches onDisabledClick.
                Box(
                    modifier = Modifier
                        .height(getDisplayService().getFontSize(40f).dp)
                        .clickable(enabled = disabled) { onDisabledClick() },
                    contentAlignment = Alignment.CenterStart
                ) {
                    Text(
                        text = "减速机品牌",
                        color = colorResource(R.color.color_000000),
                        fontSize = getDisplayService().getFontSize(14f).sp,
                        fontWeight = FontWeight.Normal,
                        style = createFormCompactTextStyle
                    )
                }

                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    ReductionGearsInput(
                        value = reductionGears,
                        disabled = disabled,
                        onValueChange = onValueChange,
                        onDisabledClick = onDisabledClick
                    )
                }
            }

            // 同步文本内嵌到框的左下角
            if (sync && !BillService.getInstance().isSellCarMode()) {
                // Shown only when sync is true and the service is not in sell-car mode. By default
                // sync is true when the bill type differs from "新车". The mode check reads
                // BillService.getInstance() rather than the service passed to ReductionGears.
                Text(
                    text = "(同步店铺)",
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 15.dp, bottom = 0.dp),
                    color = colorResource(R.color.color_C4C4C4),
                    fontSize = getDisplayService().getFontSize(10f).sp,
                    fontWeight = FontWeight.Normal,
                    style = createFormCompactTextStyle
                )
            }
        }

        // 底部分割线 - 贯穿左右，距离左右两侧15dp
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) stretches the 0.5dp line across the width left between the 15dp paddings.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(0.5f.dp)
                    .background(colorResource(R.color.color_F0F0F0))
            )
        }
    }
}

@Composable
private fun ReductionGearsInput(
    value: String,
    disabled: Boolean,
    onValueChange: (String) -> Unit,
    onDisabledClick: () -> Unit
) {
    // isNotBlank makes whitespace-only text count as empty, so the placeholder appears and the
    // text is drawn grey and normal weight.
    val isFilled = value.isNotBlank()
    Row(
        modifier = Modifier
            .height(33f.dp)
            .clickable(enabled = disabled) { onDisabledClick() },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // enabled and readOnly both follow disabled, so a locked field neither edits nor takes
        // focus. Taps on it fall to the surrounding Row's click handler.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.width(150f.dp),
            enabled = !disabled,
            readOnly = disabled,
            textStyle = TextStyle(
                color = colorResource(
                    if (isFilled) R.color.color_000000 else R.color.color_A9A9A9
                ),
                fontSize = getDisplayService().getFontSize(15f).sp,
                fontWeight = if (isFilled) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.End
            ),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            singleLine = true,
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.CenterEnd  // 右对齐垂直居中
                ) {
                    // placeholder
                    if (!isFilled) {
                        // The placeholder is drawn in the same end-aligned Box before
                        // innerTextField, so the empty field renders over it and shows the hint.
                        Text(
                            text = "请输入",
                            modifier = Modifier.fillMaxWidth(),
                            color = colorResource(R.color.color_A9A9A9),
                            fontSize = getDisplayService().getFontSize(15f).sp,
                            fontWeight = FontWeight.Normal,
                            textAlign = TextAlign.End,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = createFormCompactTextStyle
                        )
                    }
                    // The decoration box must call innerTextField, otherwise the editable text
                    // would not be drawn or receive input.
                    innerTextField()
                }
            }
        )
    }
}
