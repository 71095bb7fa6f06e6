/*
 * Draws one 52dp form row for a price adjustment that only book members see: a label, a direction
 * picker, an operator sign, a read-only price box and a unit picker. All displayed text comes from
 * the integer type, mapped through adjustPriceTypes and three small helpers. The price string
 * belongs to the caller, and this code never edits it directly. Taps leave through callbacks: the
 * pickers call onType and onUnit, the price box calls onInputFocus, and the surrounding row calls
 * onInput. A remembered flag links the pickers to that row, so the row's next click after a picker
 * tap is absorbed.
 */
package cn.valrorio.book.pages.book.adjust_price.adjust_price.components.staff_price

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
 * Maps each type code from 0 to 3 to a label. Codes 0 and 1 are fixed amounts and 2 and 3 are
 * percentages. Even codes lower the price and odd codes raise it, which matches the branches in
 * operatorText and unitText.
 */
private val adjustPriceTypes = listOf(
    AdjustPriceTypeItem("固定额降价", 0),
    AdjustPriceTypeItem("固定额加价", 1),
    AdjustPriceTypeItem("百分比降价", 2),
    AdjustPriceTypeItem("百分比加价", 3)
)

/**
 * Type, price and cursor all come from the caller, which must change them in response to the
 * callbacks for the row to update. inputMaxLength only limits the text passed to onInputChange.
 */
@Composable
fun StaffPrice(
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
    val displayService = getDisplayService()
    // Either picker sets this to true. The row's click handler reads it and clears it, so the
    // first row click after a picker tap does not reach onInput. It is remembered without a key,
    // so it survives recomposition but resets when StaffPrice leaves composition.
    val state = remember { mutableStateOf(false) }

    // The outer box is 2dp taller than the row, which leaves room for the hint text and divider to
    // overlay its bottom edge.
    Box(
            modifier =
                    modifier.fillMaxWidth().height(52.dp)
                            .background(colorResource(R.color.color_FFFFFF))
    ) {
        Row(
                modifier = Modifier.fillMaxWidth().height(50.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the label whatever width is left and lets it ellipsize, so the
            // controls on the right keep their fixed sizes.
            Text(
                    text = "账本内部底价",
                    modifier = Modifier.padding(start = 15.dp, end = 10.dp).weight(1f),
                    color = colorResource(R.color.color_333333),
                    fontSize = displayService.getFontSize(14f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
            )
            Row(
                    modifier = Modifier.padding(end = 15.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
            ) {
                // The picker text comes from typeName, so types 0 and 2 show the same word, and so
                // do types 1 and 3.
                StaffPricePickerButton(
                        text = typeName(type),
                        modifier = Modifier.height(45.dp).padding(end = 8.dp),
                        onClick = {
                            state.value = true
                            onType()
                        }
                )
                Row(
                        modifier = Modifier.clickable {
                            // If a picker was just tapped, this click is consumed by clearing the
                            // flag instead of being treated as a request for input.
                            if (state.value) {
                                state.value = false
                            } else {
                                onInput()
                            }
                        },
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                ) {
                    // This fixed 44dp column keeps the price box in the same place whichever
                    // operator sign is shown.
                    Row(
                            modifier = Modifier.width(44.dp).padding(end = 8.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                                text = "原价",
                                color = colorResource(R.color.color_333333),
                                fontSize = displayService.getFontSize(12f).sp
                        )
                        // The red sign is "-" for types 0 and 2 and "+" for every other code.
                        Text(
                                text = operatorText(type),
                                modifier = Modifier.padding(start = 3.dp),
                                color = colorResource(R.color.color_C40000),
                                fontSize = displayService.getFontSize(15f).sp,
                                fontWeight = FontWeight.Bold
                        )
                    }
                    // Width and height are fixed here, and StaffPriceInput fills exactly the size
                    // this modifier gives it.
                    StaffPriceInput(
                            price = price,
                            cursor = cursor,
                            inputMaxLength = inputMaxLength,
                            onInputFocus = onInputFocus,
                            onInputBlur = onInputBlur,
                            onInputChange = onInputChange,
                            modifier = Modifier.width(74.dp).height(35.dp)
                    )
                    // The unit picker sets the same flag as the type picker, so either one
                    // suppresses the row's next onInput.
                    StaffPricePickerButton(
                            text = unitText(type),
                            modifier = Modifier.width(42.dp).height(45.dp),
                            onClick = {
                                state.value = true
                                onUnit()
                            }
                    )
                }
            }
        }
        // The hint is aligned to the bottom of the 52dp box, so it sits just under the 50dp row
        // and overlaps it slightly.
        Text(
                text = "仅账本内成员可见",
                modifier =
                        Modifier.align(Alignment.BottomStart).padding(start = 15.dp, bottom = 2.dp),
                color = colorResource(R.color.color_A9A9A9),
                fontSize = displayService.getFontSize(10f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
        )
        // This box is declared last, so the 0.5dp divider draws above the hint and the row along
        // the very bottom edge.
        Box(
                modifier =
                        Modifier.align(Alignment.BottomStart)
                                .fillMaxWidth()
                                .height(0.5.dp)
                                .background(colorResource(R.color.color_DCDCDC))
        )
    }
}

/**
 * A shared text-plus-arrow button; only the text, modifier and click action differ between the
 * type and unit pickers.
 */
@Composable
private fun StaffPricePickerButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
        val displayService = getDisplayService()
    // pressEffectClickable is chained onto the caller's modifier, so the sizes StaffPrice sets
    // still apply.
    Row(
            modifier =
                    modifier.pressEffectClickable(
                            position = PressPosition.Normal,
                            tightSides = setOf(PressSide.Left, PressSide.Right),
                        onClick = onClick
                    ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
                text = text,
                color = colorResource(R.color.color_333333),
                fontSize = displayService.getFontSize(12f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
        )
        // The arrow is decorative, with a null contentDescription, and is tinted to match the text
        // colour.
        Image(
                painter = painterResource(id = R.drawable.book_down),
                contentDescription = null,
                modifier = Modifier.padding(start = 1.dp).width(8.dp).height(8.dp),
                colorFilter = ColorFilter.tint(colorResource(R.color.color_333333))
        )
    }
}

/**
 * Shows the price without opening the system keyboard. The field is read-only and cannot take
 * focus, and a box on top turns taps into onInputFocus, leaving text entry to the caller.
 */
@Composable
private fun StaffPriceInput(
    price: String,
    cursor: Boolean,
    inputMaxLength: Int,
    onInputFocus: () -> Unit,
    onInputBlur: () -> Unit,
    onInputChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
        val displayService = getDisplayService()
    val shape = RoundedCornerShape(3.dp)
    // The 1dp red border is the only visible effect of the cursor flag.
    val borderModifier =
            if (cursor) {
                Modifier.border(1.dp, colorResource(R.color.color_C40000), shape)
            } else {
                Modifier
            }
    Box(
            modifier = modifier
    ) {
        // onValueChange trims the text to inputMaxLength. coerceAtLeast(0) stops take from
        // throwing on a negative limit. For example, a limit of 12 and a 15-character string
        // passes the first 12 characters, and a limit of -1 passes an empty string.
        BasicTextField(
                value = price,
                onValueChange = { next ->
                    onInputChange(next.take(inputMaxLength.coerceAtLeast(0)))
                },
                modifier = Modifier.fillMaxSize().focusProperties { canFocus = false },
                readOnly = true,
                textStyle =
                        TextStyle(
                            color = colorResource(R.color.color_333333),
                            fontSize = displayService.getFontSize(12f).sp,
                            fontWeight = FontWeight.Bold
                        ),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
                decorationBox = { innerTextField ->
                        Box(
                                modifier =
                                        Modifier.fillMaxSize()
                                                .background(colorResource(R.color.color_F0F0F0), shape)
                                                .then(borderModifier)
                                                .padding(horizontal = 10.dp),
                        contentAlignment = Alignment.CenterStart
                        ) {
                                // The price is drawn inside the grey rounded background. The
                                // border is applied after the background, so it is painted over
                                // it.
                                innerTextField()
                        }
                }
        )
        // This box is declared after the text field, so it lies on top of it and receives every
        // tap on the price box.
        Box(
                modifier =
                        Modifier.fillMaxSize()
                                .clickable { onInputFocus() }
        )
    }
}

/**
 * Looks up the label for type and strips both prefixes, so 0 and 2 give the same text and so do 1
 * and 3. A type outside 0 to 3 falls back to the same text as type 0.
 */
private fun typeName(type: Int): String {
    return adjustPriceTypes
            .firstOrNull { it.value == type }
            ?.label
            ?.replace("固定额", "")
            ?.replace("百分比", "")
            ?: "降价"
}

private fun operatorText(type: Int): String {
    // Every type other than 0 and 2, including unknown codes, gets "+".
    return if (type == 0 || type == 2) "-" else "+"
}

private fun unitText(type: Int): String {
    // Types 0 and 1 are fixed amounts and show the amount unit. Every other code, including
    // unknown ones, shows "%".
    return if (type == 0 || type == 1) "万元" else "%"
}
