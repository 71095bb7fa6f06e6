/*
 * Draws one fixed-height row for adjusting a nationwide wholesale price: a label, a type picker
 * button, the text "原价" followed by a +/- sign, a read-only price field, a unit picker button,
 * plus a caption and a divider overlaid along the bottom edge. The integer type passed in drives
 * three lookups (button label, sign, unit), so changing it restyles the whole row. The price text
 * and the cursor highlight come from the caller, and every change goes back out through callbacks.
 * The only local state is a flag saying a picker was opened, which decides whether the next tap on
 * the input area is swallowed.
 */
package cn.valrorio.book.pages.book.adjust_price.adjust_price.components.wholesale_price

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
 * Maps each adjustment type value 0..3 to its label: fixed-amount decrease, fixed-amount increase,
 * percentage decrease, percentage increase; typeName looks values up here by value, not by index.
 */
private val adjustPriceTypes = listOf(
    AdjustPriceTypeItem("固定额降价", 0),
    AdjustPriceTypeItem("固定额加价", 1),
    AdjustPriceTypeItem("百分比降价", 2),
    AdjustPriceTypeItem("百分比加价", 3)
)

@Composable
fun WholesalePrice(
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
    // Set true by either picker button and cleared only by handleInputClick, so it is remembered
    // per instance of this composable and never observed by the caller.
    val isPickerVisible = remember { mutableStateOf(false) }

    // The box is 52dp tall while the main row is 50dp, leaving space at the bottom for the caption
    // and divider, which are aligned to BottomStart over it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(colorResource(id = R.color.color_FFFFFF))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the label whatever width the right-hand controls leave, so on
            // narrow screens the label is ellipsized instead of the controls shrinking.
            Text(
                text = "全国批发价",
                modifier = Modifier
                    .padding(start = 15.dp, end = 10.dp)
                    .weight(1f),
                color = colorResource(id = R.color.color_333333),
                fontSize = getDisplayService().getFontSize(14f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )

            Row(
                modifier = Modifier.padding(end = 15.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Shows only the increase or decrease part of the type label; opening the picker
                // is left to the caller through onType.
                WholesalePricePickerButton(
                    text = typeName(type),
                    modifier = Modifier
                        .height(45.dp)
                        .padding(end = 8.dp),
                    onClick = {
                        handleTypeClick(isPickerVisible = isPickerVisible, onType = onType)
                    }
                )

                // This row wraps the sign, the field and the unit button, so a tap on its free
                // area runs handleInputClick, which may only dismiss an open picker.
                Row(
                    modifier = Modifier.clickable {
                        handleInputClick(
                            isPickerVisible = isPickerVisible,
                            onInput = onInput
                        )
                    },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        modifier = Modifier
                            .width(44.dp)
                            .padding(end = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "原价",
                            color = colorResource(id = R.color.color_333333),
                            fontSize = getDisplayService().getFontSize(12f).sp
                        )
                        Text(
                            text = operatorText(type),
                            modifier = Modifier.padding(start = 3.dp),
                            color = colorResource(id = R.color.color_C40000),
                            fontSize = getDisplayService().getFontSize(15f).sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // The field is read-only; the caller must update price and cursor in response
                    // to onInputFocus and onInputChange for anything to change on screen.
                    WholesalePriceInput(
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

                    WholesalePricePickerButton(
                        text = unitText(type),
                        modifier = Modifier
                            .width(42.dp)
                            .height(45.dp),
                        onClick = {
                            handleUnitClick(isPickerVisible = isPickerVisible, onUnit = onUnit)
                        }
                    )
                }
            }
        }

        // Drawn after the row so it sits on top of it, in the strip below the 50dp row.
        Text(
            text = "同步至全国批发",
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 15.dp, bottom = 2.dp),
            color = colorResource(id = R.color.color_A9A9A9),
            fontSize = getDisplayService().getFontSize(10f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )

        // A 0.5dp divider along the bottom edge of the 52dp box.
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .height(0.5.dp)
                .background(colorResource(id = R.color.color_DCDCDC))
        )
    }
}

/**
 * Marks a picker as open before handing control to the caller, so the next input-area tap is
 * treated as a dismissal.
 */
private fun handleTypeClick(
    isPickerVisible: MutableState<Boolean>,
    onType: () -> Unit
) {
    isPickerVisible.value = true
    onType()
}

private fun handleUnitClick(
    isPickerVisible: MutableState<Boolean>,
    onUnit: () -> Unit
) {
    isPickerVisible.value = true
    onUnit()
}

// While a picker is open, a click on the input area only dismisses it.
private fun handleInputClick(
    isPickerVisible: MutableState<Boolean>,
    onInput: () -> Unit
) {
    // Returns early so the tap that closes a picker does not also trigger onInput; the following
    // tap calls onInput normally.
    if (isPickerVisible.value) {
        isPickerVisible.value = false
        return
    }
    onInput()
}

@Composable
private fun WholesalePricePickerButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The whole row, text and arrow, is one press target, so the arrow image needs no handler of
    // its own.
    Row(
        modifier = modifier.pressEffectClickable(
            PressPosition.Normal,
            setOf(PressSide.Left, PressSide.Right),
            onClick = onClick
        ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = colorResource(id = R.color.color_333333),
            fontSize = getDisplayService().getFontSize(12f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // contentDescription is null, so accessibility services skip the arrow and read only the
        // text beside it.
        Image(
            painter = painterResource(id = R.drawable.book_down),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 1.dp)
                .width(8.dp)
                .height(8.dp),
            colorFilter = ColorFilter.tint(colorResource(id = R.color.color_333333))
        )
    }
}

/**
 * The field never takes focus or shows the system keyboard; text comes only from the caller's
 * price, and the red border appears while cursor is true.
 */
@Composable
private fun WholesalePriceInput(
    price: String,
    cursor: Boolean,
    inputMaxLength: Int,
    onInputFocus: () -> Unit,
    onInputBlur: () -> Unit,
    onInputChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(3.dp)
    // Chosen once per composition and chained into the decoration box, so toggling cursor adds or
    // removes the border without changing the layout size.
    val borderModifier = if (cursor) {
        Modifier.border(1.dp, colorResource(id = R.color.color_C40000), shape)
    } else {
        Modifier
    }
    Box(modifier = modifier) {
        // readOnly together with canFocus = false keeps the platform text input from opening; the
        // customKeyboard parameter is not used here.
        BasicTextField(
            value = price,
            onValueChange = { value ->
                onInputChange(value.take(if (inputMaxLength < 0) 0 else inputMaxLength))
            },
            modifier = Modifier
                .fillMaxSize()
                .focusProperties { canFocus = false },
            readOnly = true,
            textStyle = TextStyle(
                color = colorResource(id = R.color.color_333333),
                fontSize = getDisplayService().getFontSize(12f).sp,
                fontWeight = FontWeight.Bold
            ),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(colorResource(id = R.color.color_F0F0F0), shape)
                        .then(borderModifier)
                        .padding(horizontal = 10.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    innerTextField()
                }
            }
        )
        // Declared after the text field, so it is drawn on top, covers the field completely and
        // routes taps on it to onInputFocus.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(onClick = onInputFocus)
        )
    }
}

/**
 * Strips the amount/percentage prefix from the label, so types 0 and 2 both show "降价" and types 1
 * and 3 both show "加价"; a value with no entry, such as 7, also falls back to "降价".
 */
private fun typeName(type: Int): String {
    return adjustPriceTypes
        .firstOrNull { item -> item.value == type }
        ?.label
        ?.replace("固定额", "")
        ?.replace("百分比", "")
        ?: "降价"
}

private fun operatorText(type: Int): String {
    // Types 0 and 2 are the decrease types and get "-"; every other value, including ones not in
    // the list, gets "+".
    return if (type == 0 || type == 2) "-" else "+"
}

private fun unitText(type: Int): String {
    // Types 0 and 1 are fixed amounts shown in "万元"; every other value, such as 2, 3 or an
    // unlisted 9, gets "%".
    return if (type == 0 || type == 1) "万元" else "%"
}
