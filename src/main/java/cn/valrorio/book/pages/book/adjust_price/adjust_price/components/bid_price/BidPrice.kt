/*
 * Draws one row of a price-adjustment form: a caption, a picker for the adjustment type, the "原价"
 * base label with a plus or minus sign, the amount box and a unit picker, with a "同步" note and a
 * divider along the bottom edge. It keeps no price of its own: the caller passes `price`, `cursor`
 * and `type` in and re-renders after each callback. The amount box is read-only and cannot take
 * focus, so the caller must supply every edit through `price`. The sign, unit and picker text are
 * all derived from `type` by the small helpers below.
 */
package cn.valrorio.book.pages.book.adjust_price.adjust_price.components.bid_price

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.getDisplayService

/**
 * Codes 0 and 1 are fixed-amount changes and codes 2 and 3 are percentage changes. Only `typeName`
 * reads this list; `operatorText` and `unitText` test the same codes directly, so a new code must
 * be handled in all three places.
 */
private val adjustPriceTypes = listOf(
    AdjustPriceTypeItem(label = "固定额降价", value = 0),
    AdjustPriceTypeItem(label = "固定额加价", value = 1),
    AdjustPriceTypeItem(label = "百分比降价", value = 2),
    AdjustPriceTypeItem(label = "百分比加价", value = 3),
)

/**
 * The outer Box is 52dp tall while the control row is 50dp, which leaves a 2dp strip. The
 * bottom-aligned caption and divider overlap that strip.
 */
@Composable
fun BidPrice(
    type: Int = 0,
    price: String = "",
    cursor: Boolean = false,
    isBook: Boolean = true,
    inputId: String = "",
    inputMaxLength: Int = 12,
    modifier: Modifier = Modifier,
    customKeyboard: (@Composable () -> Unit)? = null,
    onType: () -> Unit = {},
    onUnit: () -> Unit = {},
    onInput: () -> Unit = {},
    onInputFocus: () -> Unit = {},
    onInputBlur: () -> Unit = {},
    onInputChange: (String) -> Unit = {},
) {
    // Only the three click handlers below read or write this flag. While it is true, the next tap
    // on the input row only clears it instead of calling `onInput`.
    val state = remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(colorResource(R.color.color_FFFFFF)),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // `weight(1f)` gives the caption whatever width the right-hand controls leave, and
            // `maxLines = 1` with ellipsis stops a narrow screen from wrapping it.
            Text(
                text = "线上店铺标价",
                modifier = Modifier
                    .padding(start = 15.dp, end = 10.dp)
                    .weight(1f),
                color = colorResource(R.color.color_333333),
                fontSize = getDisplayService().getFontSize(14f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Row(
                modifier = Modifier.padding(end = 15.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The picker shows only the increase or decrease part of the label, for example
                // "降价" for both 0 and 2. The unit picker carries the amount-versus-percent part.
                BidPricePickerButton(
                    text = typeName(type),
                    modifier = Modifier
                        .height(45.dp)
                        .padding(end = 8.dp),
                    onClick = { handleTypeClick(onType, state) },
                )

                // This clickable covers the base label, the amount box and the unit picker. Taps
                // on the amount box go to its own overlay instead, and taps on the unit picker go
                // to that picker, so in practice only the "原价" and sign area reaches
                // `handleInputClick`.
                Row(
                    modifier = Modifier.clickable { handleInputClick(onInput, state) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The fixed 44dp width stops the amount box from shifting sideways when the
                    // sign changes.
                    Row(
                        modifier = Modifier
                            .width(44.dp)
                            .padding(end = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = "原价",
                            color = colorResource(R.color.color_333333),
                            fontSize = getDisplayService().getFontSize(12f).sp,
                        )
                        Text(
                            text = operatorText(type),
                            modifier = Modifier.padding(start = 3.dp),
                            color = colorResource(R.color.color_C40000),
                            fontSize = getDisplayService().getFontSize(15f).sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }

                    // The box is fixed at 74dp wide, so long values are limited by
                    // `inputMaxLength` rather than by the layout.
                    BidPriceInput(
                        price = price,
                        cursor = cursor,
                        inputMaxLength = inputMaxLength,
                        onInputFocus = onInputFocus,
                        onInputBlur = onInputBlur,
                        onInputChange = onInputChange,
                        modifier = Modifier
                            .width(74.dp)
                            .height(35.dp),
                    )

                    // The unit picker sits inside the input row, yet it calls `onUnit` through its
                    // own clickable.
                    BidPricePickerButton(
                        text = unitText(type),
                        modifier = Modifier
                            .width(42.dp)
                            .height(45.dp),
                        onClick = { handleUnitClick(onUnit, state) },
                    )
                }
            }
        }

        // The suffix follows `isBook`: true gives "同步店铺" and false gives "同步账本".
        Text(
            text = "同步${if (isBook) "店铺" else "账本"}",
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 15.dp, bottom = 2.dp),
            color = colorResource(R.color.color_A9A9A9),
            fontSize = getDisplayService().getFontSize(10f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )

        // A 0.5dp divider drawn across the full width at the bottom edge.
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .height(0.5.dp)
                .background(colorResource(R.color.color_DCDCDC)),
        )
    }
}

/**
 * Type and unit clicks clear the flag, so the next tap on the input row calls onInput. Their taps
 * are consumed by their own clickables and never reach the input row.
 */
private fun handleTypeClick(onClick: () -> Unit, state: MutableState<Boolean>) {
    state.value = false
    onClick()
}

private fun handleUnitClick(onClick: () -> Unit, state: MutableState<Boolean>) {
    state.value = false
    onClick()
}

/**
 * When the flag is set, this tap is swallowed and the flag is reset, so only the following tap
 * calls `onClick`.
 */
private fun handleInputClick(onClick: () -> Unit, state: MutableState<Boolean>) {
    if (state.value) {
        state.value = false
        return
    }

    onClick()
}

@Composable
private fun BidPricePickerButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The press effect is applied to the left and right sides. The text is ellipsized to one line
    // because the type picker has no fixed width.
    Row(
        modifier = modifier.pressEffectClickable(
            PressPosition.Normal,
            setOf(PressSide.Left, PressSide.Right),
            onClick = onClick,
        ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_333333),
            fontSize = getDisplayService().getFontSize(12f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Image(
            painter = painterResource(R.drawable.book_down),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 1.dp)
                .width(8.dp)
                .height(8.dp),
            colorFilter = ColorFilter.tint(colorResource(R.color.color_333333)),
        )
    }
}

@Composable
private fun BidPriceInput(
    price: String,
    cursor: Boolean,
    inputMaxLength: Int,
    onInputFocus: () -> Unit,
    onInputBlur: () -> Unit,
    onInputChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(3.dp)
    // A red 1dp border appears only while `cursor` is true. It is appended after the grey
    // background inside the decoration box, so it draws over the fill.
    val borderModifier = if (cursor) {
        Modifier.border(1.dp, colorResource(R.color.color_C40000), shape)
    } else {
        Modifier
    }

    Box(modifier = modifier) {
        // Because the field is `readOnly` and cannot take focus, it only renders `price`. If
        // `onValueChange` does run, it keeps the first `inputMaxLength` characters. For example, a
        // limit of 12 cuts a 15-character value to 12, and a negative limit is coerced to 0, which
        // sends an empty string.
        BasicTextField(
            value = price,
            onValueChange = { value ->
                onInputChange(value.take(inputMaxLength.coerceAtLeast(0)))
            },
            modifier = Modifier
                .fillMaxSize()
                .focusProperties { canFocus = false },
            readOnly = true,
            textStyle = TextStyle(
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(12f).sp,
                fontWeight = FontWeight.Bold,
            ),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(colorResource(R.color.color_F0F0F0), shape)
                        .then(borderModifier)
                        .padding(horizontal = 10.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    innerTextField()
                }
            },
        )

        // This overlay is declared after the text field, so it sits on top of it and receives
        // every tap on the box, calling `onInputFocus`. It also keeps the tap from reaching the
        // surrounding input-row clickable.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable { onInputFocus() },
        )
    }
}

/**
 * The label is found by code and its amount or percent prefix is stripped. For example, 3
 * ("百分比加价") becomes "加价". A code missing from the list falls back to "降价".
 */
private fun typeName(type: Int): String {
    return adjustPriceTypes.firstOrNull { it.value == type }
        ?.label
        ?.replace("固定额", "")
        ?.replace("百分比", "")
        ?: "降价"
}

/**
 * Codes 0 and 2 are decreases and get "-". Every other code, including ones missing from the list,
 * gets "+".
 */
private fun operatorText(type: Int): String {
    return if (type == 0 || type == 2) "-" else "+"
}

/**
 * Codes 0 and 1 are fixed amounts shown in "万元". Every other code is shown as a percentage.
 */
private fun unitText(type: Int): String {
    return if (type == 0 || type == 1) "万元" else "%"
}
