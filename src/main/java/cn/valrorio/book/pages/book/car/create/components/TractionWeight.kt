/*
 * Renders a form row where the user enters a traction total mass in tons, stored on the bill held
 * by BillService. TractionWeight fills its defaults from the service and keeps a local copy of the
 * text. It cuts each edit to six characters and forwards only values that differ from the current
 * text. TractionWeightContent lays out the label, an optional sync hint and a divider, and
 * TractionWeightInput draws the right-aligned field with a placeholder and a unit. If any of the
 * three permission flags is false, the field goes read-only, and taps on the row, the label or the
 * input call the denied callback instead.
 */
package cn.valrorio.book.pages.book.car.create.components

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
import cn.valrorio.common.services.getDisplayService

/**
 * Edits are cut to this many characters, and the decimal point counts as one, so "123.456" becomes
 * "123.45".
 */
private const val TRACTION_WEIGHT_MAX_LENGTH = 6

/**
 * 牵引总质量输入控件。
 */
@Composable
fun TractionWeight(
    service: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    tractionWeight: String = service.getBill().tractionWeight,
    sync: Boolean = service.getBill().billType != "新车",
    canModifyBasicInfo: Boolean = service.canModifyBasicInfo(),
    canModifyInfo: Boolean = service.canModifyInfo(),
    overviewAuth: Boolean = service.overviewAuth(),
    onTractionWeightInput: (String) -> Unit = { newValue ->
        if (service.getBill().tractionWeight != newValue) {
            // The default handler writes straight into the bill and marks it modified only when
            // the text actually changed, so sending the same value again does not flag the bill as
            // edited.
            service.getBill().tractionWeight = newValue
            service.markModified()
        }
    },
    onPermissionDenied: () -> Unit = { service.showReadonlyTip() }
) {
    // The lambdas passed down read these holders, so they always call the callbacks given in the
    // latest recomposition.
    val latestOnTractionWeightInput by rememberUpdatedState(onTractionWeightInput)
    val latestOnPermissionDenied by rememberUpdatedState(onPermissionDenied)
    // Keyed on tractionWeight, so a new value from the caller resets the local text. Between such
    // changes the local copy holds what the user typed, and the field updates without waiting for
    // the caller to pass the value back.
    var currentTractionWeight by remember(tractionWeight) {
        mutableStateOf(tractionWeight)
    }
    // Editing needs all three flags: basic-info rights, info rights and overview authority. Any
    // one of them being false makes the field read-only.
    val disabled = !(canModifyBasicInfo && canModifyInfo && overviewAuth)

    LaunchedEffect(tractionWeight) {
        currentTractionWeight = tractionWeight
    }

    TractionWeightContent(
        modifier = modifier,
        tractionWeight = currentTractionWeight,
        sync = sync,
        disabled = disabled,
        onValueChange = { newValue ->
            when {
                // While disabled, any change the field reports is dropped and the user gets the
                // read-only notice instead.
                disabled -> latestOnPermissionDenied()
                else -> {
                    // take keeps at most the first six characters, so pasting "1234567" yields
                    // "123456", and shorter input passes through unchanged. No other filtering of
                    // the content happens here.
                    val sanitized = newValue.take(TRACTION_WEIGHT_MAX_LENGTH)
                    // If truncation leaves the text equal to the current value, nothing is
                    // reported. For example, typing a seventh digit after "123456" truncates back
                    // to "123456".
                    if (sanitized != currentTractionWeight) {
                        currentTractionWeight = sanitized
                        // Local state is set before the callback, so the field shows the new text
                        // even if the caller does not feed it back through tractionWeight.
                        latestOnTractionWeightInput(sanitized)
                    }
                }
            }
        },
        onDisabledClick = { latestOnPermissionDenied() }
    )
}

/**
 * Stateless layout that only forwards events: it places the label and input in a row with a
 * minimum height, an optional sync hint, and a hairline divider underneath.
 */
@Composable
private fun TractionWeightContent(
    modifier: Modifier,
    tractionWeight: String,
    sync: Boolean,
    disabled: Boolean,
    onValueChange: (String) -> Unit,
    onDisabledClick: () -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The outer Box is clickable only while disabled, so taps on empty space also trigger
        // onDisabledClick. When enabled, the clickable is off and taps reach the text field.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = getDisplayService().getFontSize(41f).dp)
                .background(colorResource(R.color.color_FFFFFF))
                .clickable(enabled = disabled, onClick = onDisabledClick),
            contentAlignment = Alignment.Center
        ) {
            // The minimum height of 41 goes through the display service's font scaling, so the row
            // grows with the user's font size.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = getDisplayService().getFontSize(41f).dp)
                    .padding(start = 15.dp, end = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The label box is also clickable only while disabled, so tapping the label gives
                // the same read-only notice.
                Box(
                    modifier = Modifier
                        .height(getDisplayService().getFontSize(40f).dp)
                        .clickable(enabled = disabled, onClick = onDisabledClick),
                    contentAlignment = Alignment.CenterStart
                ) {
                    Text(
                        text = "牵引总质量",
                        style = createFormCompactTextStyle,
                        color = colorResource(R.color.color_000000),
                        fontSize = getDisplayService().getFontSize(14f).sp,
                        fontWeight = FontWeight.Normal
                    )
                }

                // weight(1f) gives the input all of the width left over after the label.
                TractionWeightInput(
                    value = tractionWeight,
                    disabled = disabled,
                    onValueChange = onValueChange,
                    onDisabledClick = onDisabledClick,
                    modifier = Modifier.weight(1f)
                )
            }

            // The hint shows only when sync is true and the shared BillService instance is not in
            // sell-car mode. By default, sync is true for any bill type other than "新车". The mode
            // check uses BillService.getInstance() rather than the service parameter.
            if (sync && !BillService.getInstance().isSellCarMode()) {
                // Aligned to BottomStart inside the Box, so the hint sits on the lower edge of the
                // row, below the label.
                Text(
                    text = "(同步店铺)",
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 15.dp),
                    style = createFormCompactTextStyle,
                    color = colorResource(R.color.color_C4C4C4),
                    fontSize = getDisplayService().getFontSize(10f).sp,
                    fontWeight = FontWeight.Normal
                )
            }
        }

        // The divider is a 0.5dp line inset 15dp on each side, spanning the rest of the width.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(0.5.dp)
                    .background(colorResource(R.color.color_F0F0F0))
            )
        }
    }
}

@Composable
private fun TractionWeightInput(
    value: String,
    disabled: Boolean,
    onValueChange: (String) -> Unit,
    onDisabledClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Fixed at 40dp high. Like the outer rows, it is clickable only while disabled, so taps on the
    // unit text also show the notice.
    Row(
        modifier = modifier
            .height(40.dp)
            .clickable(enabled = disabled, onClick = onDisabledClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // When disabled, enabled is false and readOnly is true, so the field neither takes focus
        // nor accepts edits. When enabled, each edit passes the whole new text to onValueChange.
        // The text turns bold once it is non-blank.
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
                fontSize = getDisplayService().getFontSize(16f).sp,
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
                    // The placeholder is drawn only for blank values, including text made only of
                    // spaces, in the same Box as the inner field so both stay right-aligned.
                    if (value.isBlank()) {
                        Text(
                            text = "请输入",
                            modifier = Modifier.fillMaxWidth(),
                            style = createFormCompactTextStyle,
                            color = colorResource(R.color.color_A9A9A9),
                            fontSize = getDisplayService().getFontSize(16f).sp,
                            fontWeight = FontWeight.Normal,
                            textAlign = TextAlign.End,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                    // innerTextField is drawn after the placeholder, so the cursor and any text
                    // sit on top of it.
                    innerTextField()
                }
            }
        )

        // The unit "吨" sits outside BasicTextField, so it is never part of the value sent to
        // onValueChange.
        Text(
            text = "吨",
            style = createFormCompactTextStyle,
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = FontWeight.Bold
        )
    }
}
