/*
 * Renders one form row where a user enters a volume in cubic metres, with a label, a required
 * marker, an optional "(同步店铺)" hint, a unit suffix and a divider. TruckMeasure takes its default
 * value, flags and permission checks from BillService and its current bill, and keeps a local copy
 * of the text. It decides whether editing is allowed and caps the length of the input. It sends
 * accepted text to onTruckMeasureInput and then to onModified. TruckMeasureContent and
 * TruckMeasureInput hold no state; they only draw what they are given and pass events back up.
 * While editing is disabled, taps on the row go to onPermissionDenied, which by default shows the
 * read-only tip.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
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
import cn.valrorio.common.services.getDisplayService

/**
 * 方量输入行
 * 用于车辆信息中的方量录入
 */
@Composable
fun TruckMeasure(
    service: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    truckMeasure: String = service.bill.truckMeasure,
    truckType: String = service.bill.truckType,
    billType: String = service.bill.billType,
    sync: Boolean = billType != "新车",
    required: Boolean = truckType == "搅拌车" && billType != "抵押车",
    canModifyBasicInfo: Boolean = service.canModifyBasicInfo(),
    canModifyInfo: Boolean = service.canModifyInfo(),
    overviewAuth: Boolean = service.overviewAuth(),
    onTruckMeasureInput: (String) -> Unit = { service.bill.truckMeasure = it },
    onModified: () -> Unit = {},
    onPermissionDenied: () -> Unit = {
        service.showReadonlyTip()
    }
) {
    // The local copy is keyed on truckMeasure, so a new value from the caller replaces whatever
    // was typed. Until then, typed text shows at once without waiting for the caller to recompose.
    var currentTruckMeasure by remember(truckMeasure) { mutableStateOf(truckMeasure) }
    // Editing needs all three checks to pass. For example, true, true and false gives disabled =
    // true.
    val disabled = !(canModifyBasicInfo && canModifyInfo && overviewAuth)

    // This copies the incoming value again after composition whenever truckMeasure changes.
    LaunchedEffect(truckMeasure) {
        currentTruckMeasure = truckMeasure
    }

    // 使用 rememberUpdatedState 始终调用最新的回调
    val latestOnTruckMeasureInput by rememberUpdatedState(onTruckMeasureInput)
    val latestOnModified by rememberUpdatedState(onModified)
    val latestOnPermissionDenied by rememberUpdatedState(onPermissionDenied)

    // Every edit passes through here. When disabled, nothing is stored and the denied callback
    // runs instead.
    val handleInput = { value: String ->
        if (disabled) {
            latestOnPermissionDenied()
        } else {
            // Only the length is capped here; the characters are not checked. For example,
            // "12345678" becomes "123456".
            val truncatedValue = value.take(TRUCK_MEASURE_MAX_LENGTH)
            // With a value at the cap, typing a seventh character truncates back to the same
            // "123456". No update happens, so neither callback fires and the field keeps six
            // characters.
            if (currentTruckMeasure != truncatedValue) {
                currentTruckMeasure = truncatedValue
                // The value is stored before onModified runs, so the modified hook sees the new
                // value already written.
                latestOnTruckMeasureInput(truncatedValue)
                latestOnModified()
            }
        }
    }

    // The local state is passed down, not the parameter, so the field shows the truncated text
    // even if the caller ignores the callback.
    TruckMeasureContent(
        modifier = modifier,
        truckMeasure = currentTruckMeasure,
        sync = sync,
        required = required,
        disabled = disabled,
        onTruckMeasureInput = handleInput,
        onDisabledClick = { latestOnPermissionDenied() }
    )
}

/**
 * This draws the row from the values given, with no state of its own.
 */
@Composable
private fun TruckMeasureContent(
    modifier: Modifier,
    truckMeasure: String,
    sync: Boolean,
    required: Boolean,
    disabled: Boolean,
    onTruckMeasureInput: (String) -> Unit,
    onDisabledClick: () -> Unit
) {
    // The marker shows only when the value is blank and required. The sync hint shows only when
    // the marker does not. For example, required and sync with "" gives the marker; with "8" it
    // gives the hint.
    val shouldShowRequired = truckMeasure.isBlank() && required
    val shouldShowSyncText = !shouldShowRequired && sync

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 内容区域：标签在左，输入框在右
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = getDisplayService().getFontSize(41f).dp)
                .background(colorResource(R.color.color_FFFFFF))
                .clickable(enabled = disabled, onClick = { onDisabledClick() }),
            contentAlignment = Alignment.Center
        ) {
            // This Row sits inside the Box. The Box also anchors the sync hint, which can overlap
            // the bottom of this Row.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = getDisplayService().getFontSize(41f).dp)
                    .padding(start = 15.dp, end = 15.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The label area has its own clickable, enabled only while disabled, so taps on
                // the label also reach onDisabledClick.
                Row(
                    modifier = Modifier
                        .heightIn(min = getDisplayService().getFontSize(40f).dp)
                        .clickable(enabled = disabled, onClick = { onDisabledClick() }),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "方量",
                        color = colorResource(R.color.color_000000),
                        fontSize = getDisplayService().getFontSize(14f).sp,
                        fontWeight = FontWeight.Normal,
                        style = createFormCompactTextStyle
                    )
                    // The marker is padded at the bottom so it sits near the top of the label
                    // text.
                    if (shouldShowRequired) {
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
                // The weight lets the input take all the width left after the label.
                TruckMeasureInput(
                    value = truckMeasure,
                    disabled = disabled,
                    onValueChange = onTruckMeasureInput,
                    onDisabledClick = onDisabledClick,
                    modifier = Modifier.weight(1f)
                )
            }
            // 卖车模式下不显示同步提示
            if (shouldShowSyncText && !BillService.getInstance().isSellCarMode()) {
                // The hint is aligned to the bottom-left of the Box, under the label, inside the
                // minimum height scaled from 41.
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

        // 分隔线：左右缩进 15.dp
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The weighted Box draws a 0.5dp line across the width left inside the 15dp side
            // padding.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(0.5.dp)
                    .background(colorResource(R.color.color_F0F0F0))
            )
        }
    }
}

/**
 * This hosts the text field and the m³ suffix and passes every change straight to onValueChange.
 */
@Composable
private fun TruckMeasureInput(
    value: String,
    disabled: Boolean,
    onValueChange: (String) -> Unit,
    onDisabledClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The height here is a fixed 40dp, while the outer rows scale their minimum height through
    // getDisplayService.
    Row(
        modifier = modifier
            .height(40.dp)
            .clickable(enabled = disabled, onClick = { onDisabledClick() }),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 输入框为空时在装饰框中显示"请输入"占位符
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
                fontSize = getDisplayService().getFontSize(15f).sp,
                fontWeight = if (value.isNotBlank()) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.End
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Decimal,
                imeAction = ImeAction.Done
            ),
            singleLine = true,
            cursorBrush = SolidColor(colorResource(R.color.color_C40000)),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    // The placeholder and the inner field share one end-aligned Box. The
                    // placeholder is drawn first, so typed text appears on top of it.
                    if (value.isBlank()) {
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
                    // The field only appears and can only be edited if innerTextField is called
                    // inside decorationBox.
                    innerTextField()
                }
            },
        )
        // The unit sits outside BasicTextField, so it never becomes part of the value.
        Text(
            text = "m³",
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
            style = createFormCompactTextStyle
        )
    }
}

/**
 * This is the largest number of characters handleInput keeps, through take.
 */
private const val TRUCK_MEASURE_MAX_LENGTH = 6
