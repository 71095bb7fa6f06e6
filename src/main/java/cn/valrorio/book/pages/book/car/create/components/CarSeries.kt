/*
 * Shows a one-line car series entry row: a label on the left, a right-aligned 60dp text field and
 * a thin divider below. CarSeries keeps its own copy of the text, resets it whenever the caller
 * passes a new carSeries, trims typed input to CAR_SERIES_MAX_LENGTH and forwards only real
 * changes to onInput. CarSeriesContent lays out the row and divider, and CarSeriesInput draws the
 * field with a placeholder while the text is blank. When disabled, the field cannot be edited, and
 * taps on the label or the field area call onTap.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import cn.valrorio.common.services.getDisplayService

/**
 * Stateful entry point: the caller owns the saved value through carSeries and onInput, while this
 * function holds the text shown between updates.
 */
@Composable
fun CarSeries(
    modifier: Modifier = Modifier,
    carSeries: String = "",
    disabled: Boolean = false,
    onTap: () -> Unit = {},
    onInput: (String) -> Unit = {}
) {
    // Reading the callbacks through updated state lets the lambdas built below always call the
    // caller's newest onTap and onInput, even if those lambdas were made in an earlier
    // composition.
    val latestOnTap = rememberUpdatedState(onTap)
    val latestOnInput = rememberUpdatedState(onInput)
    // Keyed on carSeries, so a new value from the caller replaces the local text instead of being
    // ignored in favour of what was typed.
    val inputValue = remember(carSeries) { mutableStateOf(carSeries) }

    // Also copies carSeries into the local state after composition whenever it changes, keeping
    // the two in step.
    LaunchedEffect(carSeries) {
        inputValue.value = carSeries
    }

    // When disabled, any input is treated as a tap; otherwise the value is cut to the maximum length.
    val handleInput: (String) -> Unit = { input ->
        if (disabled) {
            latestOnTap.value()
        } else {
            // Input is cut before it is compared, so typing past the limit gives the same value
            // back and fires no callback. With a limit of 20, a 21st character is dropped.
            val sliceValue = input.take(CAR_SERIES_MAX_LENGTH)
            // Only a changed value is stored and reported. If the field already holds "A3" and
            // "A3" arrives again, onInput is not called.
            if (inputValue.value != sliceValue) {
                inputValue.value = sliceValue
                latestOnInput.value(sliceValue)
            }
        }
    }

    // The content is given the local text, not carSeries, so typed characters appear at once even
    // before the caller passes the new value back.
    CarSeriesContent(
        modifier = modifier,
        carSeries = inputValue.value,
        disabled = disabled,
        onTap = { latestOnTap.value() },
        onInput = handleInput
    )
}

@Composable
private fun CarSeriesContent(
    modifier: Modifier,
    carSeries: String,
    disabled: Boolean,
    onTap: () -> Unit,
    onInput: (String) -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        // Minimum row height comes from getFontSize(41f), and the 15dp side padding matches the
        // divider row below.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = getDisplayService().getFontSize(41f).dp)
                .background(colorResource(R.color.color_FFFFFF))
                .padding(start = 15.dp, end = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label is clickable too, so tapping it calls onTap just like tapping the field
            // area.
            Text(
                text = "车系",
                modifier = Modifier.clickable(onClick = onTap),
                fontSize = getDisplayService().getFontSize(14f).sp,
                color = colorResource(R.color.color_000000),
                fontWeight = FontWeight.Normal
            )
            // Weight 1 gives this row all width left after the label, and the input pushes its
            // field to the right end.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically
            ) {
                CarSeriesInput(
                    value = carSeries,
                    disabled = disabled,
                    onTap = onTap,
                    onValueChange = onInput,
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 10.dp)
                )
            }
        }

        // Divider row spanning the width minus 15dp on each side.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp),
            verticalAlignment = Alignment.Top
        ) {
            // A 0.5dp-high box drawn as the divider line under the entry row.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(0.5f.dp)
                    .background(colorResource(R.color.color_F0F0F0))
            )
        }
    }
}

/**
 * Stateless field: it shows value as given and passes every edit to onValueChange without
 * trimming, as the length limit lives only in CarSeries.
 */
@Composable
private fun CarSeriesInput(
    value: String,
    disabled: Boolean,
    onTap: () -> Unit,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // isBlank treats whitespace-only text such as "  " as empty, so it also gets the placeholder
    // colour and placeholder text.
    val isPlaceholder = value.isBlank()
    // The 33dp box is clickable as a whole, so taps on the empty area to the left of the 60dp
    // field call onTap.
    Box(
        modifier = modifier
            .height(33.dp)
            .clickable(onClick = onTap),
        contentAlignment = Alignment.CenterEnd
    ) {
        // The field is fixed at 60dp and aligned to the end, and when disabled it is both not
        // enabled and read-only.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.width(60.dp),
            enabled = !disabled,
            readOnly = disabled,
            textStyle = TextStyle(
                color = colorResource(if (isPlaceholder) R.color.color_A9A9A9 else R.color.color_000000),
                fontSize = getDisplayService().getFontSize(15f).sp,
                fontWeight = if (isPlaceholder) FontWeight.Normal else FontWeight.Bold,
                textAlign = TextAlign.End
            ),
            keyboardOptions = KeyboardOptions(
                imeAction = ImeAction.Done
            ),
            singleLine = true,
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.width(60.dp),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    // The placeholder is drawn in the same box as the inner field, so it sits
                    // behind the field's own blank text.
                    if (isPlaceholder) {
                        Text(
                            text = "请输入",
                            modifier = Modifier.width(60.dp),
                            fontSize = getDisplayService().getFontSize(15f).sp,
                            color = colorResource(R.color.color_A9A9A9),
                            fontWeight = FontWeight.Normal,
                            textAlign = TextAlign.End,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                    // The inner field must always be drawn, placeholder or not, or no typed text
                    // would show and the field could not take input.
                    innerTextField()
                }
            }
        )
    }
}

/**
 * Applied in CarSeries by cutting input with take, e.g. 25 typed characters keep only the first
 * 20.
 */
private const val CAR_SERIES_MAX_LENGTH = 20
