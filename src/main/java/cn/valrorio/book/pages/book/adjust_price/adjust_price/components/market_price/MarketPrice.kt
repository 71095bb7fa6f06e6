/*
 * Draws one row of a price-adjustment form. The row has a label, a picker for the adjustment
 * direction, an operator sign, a read-only amount field and a unit picker, with a caption and a
 * divider along the bottom edge. MarketPrice keeps only a one-click suppression flag. Price,
 * highlight and adjustment type all come from the caller, and each tap goes back out through a
 * callback. The integer type picks the displayed text through typeName, operatorText and unitText.
 * The amount field itself never takes focus or shows the system keyboard, so its text changes only
 * when the caller passes a new price.
 */
package cn.valrorio.book.pages.book.adjust_price.adjust_price.components.market_price

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
 * Each entry pairs a type code with its full label, and typeName looks entries up by value. Codes
 * 0 and 2 are decreases and codes 1 and 3 are increases, by fixed amount and by percentage
 * respectively.
 */
private val adjustPriceTypes = listOf(
    AdjustPriceTypeItem(label = "固定额降价", value = 0),
    AdjustPriceTypeItem(label = "固定额加价", value = 1),
    AdjustPriceTypeItem(label = "百分比降价", value = 2),
    AdjustPriceTypeItem(label = "百分比加价", value = 3)
)

/**
 * The type code drives the picker label, the sign and the unit. Price is shown unchanged, and
 * cursor switches on the red input border. inputMaxLength caps any value that MarketPriceInput
 * reports through onInputChange.
 */
@Composable
fun MarketPrice(
    type: Int = 0,
    price: String = "",
    cursor: Boolean = false,
    inputId: String = "",
    inputMaxLength: Int = 12,
    modifier: Modifier = Modifier,
    customKeyboard: (@Composable () -> Unit)? = null,
    onType: () -> Unit = {},
    onUnit: () -> Unit = {},
    onInput: () -> Unit = {},
    onInputFocus: () -> Unit = {},
    onInputBlur: () -> Unit = {},
    onInputChange: (String) -> Unit = {}
) {
    // One-shot flag that makes the next click on the input row be swallowed; the picker buttons clear it.
    val preventInputClickOnce = remember { mutableStateOf(false) }
    // Picker clicks are consumed by the picker buttons and never reach the input row, so both
    // handlers clear the one-shot flag before forwarding.
    val handleTypeClick = {
        preventInputClickOnce.value = false
        onType()
    }
    val handleUnitClick = {
        preventInputClickOnce.value = false
        onUnit()
    }
    // A row click made while the flag is set only clears the flag and does not call onInput.
    // Only the click after that reaches onInput.
    val handleInputClick = {
        if (preventInputClickOnce.value) {
            preventInputClickOnce.value = false
        } else {
            onInput()
        }
    }

    // The 52dp box holds the 50dp control row at its top. The caption and the divider are aligned
    // to the box's bottom edge, so they overlap the row's lower part rather than stacking below
    // it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(color = colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the label whatever width the controls leave over, and long text is
            // cut with an ellipsis, so the fixed-width controls on the right are never squeezed.
            Text(
                text = "同行内网底价",
                modifier = Modifier
                    .padding(start = 15.dp, end = 10.dp)
                    .weight(1f),
                color = colorResource(R.color.color_333333),
                fontSize = getDisplayService().getFontSize(14f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )

            Row(
                modifier = Modifier.padding(end = 15.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The picker shows only the direction word, for example "加价" for type 1, and
                // clicking it goes through handleTypeClick.
                MarketPricePickerButton(
                    text = typeName(type),
                    modifier = Modifier
                        .height(45.dp)
                        .padding(end = 8.dp),
                    onClick = handleTypeClick
                )

                // This row wraps the operator block, the input and the unit picker. The input
                // overlay and the unit picker consume their own taps, so in practice only taps on
                // the operator block reach handleInputClick.
                Row(
                    modifier = Modifier.clickable(onClick = handleInputClick),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The fixed 44dp width, which includes the 8dp end padding, keeps the input
                    // from shifting when the sign switches between "+" and "-".
                    Row(
                        modifier = Modifier
                            .width(44.dp)
                            .padding(end = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "原价",
                            color = colorResource(R.color.color_333333),
                            fontSize = getDisplayService().getFontSize(12f).sp
                        )

                        Text(
                            text = operatorText(type),
                            modifier = Modifier.padding(start = 3.dp),
                            color = colorResource(R.color.color_C40000),
                            fontSize = getDisplayService().getFontSize(15f).sp,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    // The cursor flag is passed through only to draw the border. Focus, blur and
                    // change events go straight to the caller's callbacks.
                    MarketPriceInput(
                        price = price,
                        cursor = cursor,
                        inputMaxLength = inputMaxLength,
                        onInputFocus = onInputFocus,
                        onInputBlur = onInputBlur,
                        onInputChange = onInputChange,
                        modifier = Modifier
                            .width(74.dp)
                            .height(35.dp)
                    )

                    MarketPricePickerButton(
                        text = unitText(type),
                        modifier = Modifier
                            .width(42.dp)
                            .height(45.dp),
                        onClick = handleUnitClick
                    )
                }
            }
        }

        // The caption is drawn after the row and pinned to the bottom-left corner, 2dp above the
        // edge.
        Text(
            text = "同步至同行内网里",
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 15.dp, bottom = 2.dp),
            color = colorResource(R.color.color_A9A9A9),
            fontSize = getDisplayService().getFontSize(10f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )

        // The 0.5dp divider is drawn last along the bottom edge, so it sits over anything above it
        // in the box.
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .height(0.5.dp)
                .background(color = colorResource(R.color.color_DCDCDC))
        )
    }
}

/**
 * Draws the picker's text with a small down-arrow tinted in the same colour. The arrow is
 * decorative, so it has a null content description, and clicks are handled by pressEffectClickable
 * for both the left and right sides.
 */
@Composable
private fun MarketPricePickerButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Row(
        modifier = modifier
            .pressEffectClickable(
                PressPosition.Normal,
                setOf(PressSide.Left, PressSide.Right),
                onClick = onClick
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_333333),
            fontSize = getDisplayService().getFontSize(12f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )

        Image(
            painter = painterResource(R.drawable.book_down),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 1.dp)
                .width(8.dp)
                .height(8.dp),
            colorFilter = ColorFilter.tint(colorResource(R.color.color_333333))
        )
    }
}

/**
 * Draws the amount as a bold single line on a grey rounded background. A transparent overlay
 * covers the field, so a tap calls onInputFocus instead of focusing the text field.
 */
@Composable
private fun MarketPriceInput(
    price: String,
    cursor: Boolean,
    inputMaxLength: Int,
    onInputFocus: () -> Unit,
    onInputBlur: () -> Unit,
    onInputChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val inputShape = RoundedCornerShape(3.dp)
    // When cursor is true, a 1dp red border with the same 3dp rounded shape is chained after the
    // background inside the decoration box, so it outlines the grey fill exactly.
    val inputModifier = if (cursor) {
        Modifier.border(
            width = 1.dp,
            color = colorResource(R.color.color_C40000),
            shape = inputShape
        )
    } else {
        Modifier
    }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        // Editing is off and canFocus is false, so no IME opens and the shown text always equals
        // price. If a value change is reported anyway, it is cut to inputMaxLength characters:
        // with 12, "1234567890123" becomes "123456789012", and a negative maximum becomes 0 and
        // yields an empty string.
        BasicTextField(
            value = price,
            onValueChange = { value ->
                onInputChange(value.take(inputMaxLength.coerceAtLeast(0)))
            },
            readOnly = true,
            singleLine = true,
            modifier = Modifier
                .fillMaxSize()
                .focusProperties { canFocus = false },
            textStyle = TextStyle(
                color = colorResource(R.color.color_333333),
                fontSize = getDisplayService().getFontSize(12f).sp,
                fontWeight = FontWeight.Bold
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Decimal
            ),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            color = colorResource(R.color.color_F0F0F0),
                            shape = inputShape
                        )
                        .then(inputModifier)
                        .padding(horizontal = 10.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    innerTextField()
                }
            }
        )

        // This box is declared after the text field and fills the same area, so it sits on top and
        // receives every tap on the input.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(onClick = onInputFocus)
        )
    }
}

/**
 * Looks up the label and strips the amount-kind prefix. Type 1 "固定额加价" becomes "加价", and type 2
 * "百分比降价" becomes "降价". A code with no entry falls back to "降价".
 */
private fun typeName(type: Int): String =
    adjustPriceTypes.firstOrNull { it.value == type }?.label
        ?.replace("固定额", "")
        ?.replace("百分比", "")
        ?: "降价"

/**
 * Types 0 and 2 give "-", and every other code gives "+"; for example, 3 gives "+".
 */
private fun operatorText(type: Int): String =
    if (type != 0 && type != 2) "+" else "-"

/**
 * Types 0 and 1 give "万元", and every other code gives "%"; for example, 2 gives "%".
 */
private fun unitText(type: Int): String =
    if (type != 0 && type != 1) "%" else "万元"
