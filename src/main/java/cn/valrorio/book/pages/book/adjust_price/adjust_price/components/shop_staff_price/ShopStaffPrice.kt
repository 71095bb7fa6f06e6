/*
 * Draws one 52dp settings row for a shop base sale price. It holds a label, a picker for the
 * adjustment direction, a "原价" prefix with a sign, a read-only price box and a unit picker, with a
 * small sync caption and a hairline divider along the bottom. The caller owns the data: type
 * drives the sign, the unit and the picker text through three small helpers, and price and cursor
 * are shown as given. Taps are only reported through callbacks. The one local state is a flag that
 * makes the tap after a picker press skip onInput. The price box never takes focus, so no editing
 * happens inside this row.
 */
package cn.valrorio.book.pages.book.adjust_price.adjust_price.components.shop_staff_price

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
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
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
 * Pairs a label with each type code from 0 to 3. Only typeName reads this list; operatorText and
 * unitText test the codes directly.
 */
private val adjustPriceTypes = listOf(
    AdjustPriceTypeItem("固定额降价", 0),
    AdjustPriceTypeItem("固定额加价", 1),
    AdjustPriceTypeItem("百分比降价", 2),
    AdjustPriceTypeItem("百分比加价", 3),
)

/**
 * type is read as one of the codes in adjustPriceTypes. inputMaxLength caps the text handed to
 * onInputChange. modifier applies only to the outer box, which fixes the height at 52dp.
 */
@Composable
fun ShopStaffPrice(
    type: Int = 0,
    price: String = "",
    cursor: Boolean = false,
    isBook: Boolean = true,
    inputId: String = "",
    inputMaxLength: Int = 12,
    modifier: Modifier = Modifier,
    customKeyboard: (@Composable () -> Unit)? = null,
    onType: () -> Unit = { },
    onUnit: () -> Unit = { },
    onInput: () -> Unit = { },
    onInputFocus: () -> Unit = { },
    onInputBlur: () -> Unit = { },
    onInputChange: (String) -> Unit = { },
) {
    // Set by the picker buttons so that the next tap on the input row only clears it
    val isOperating = remember { mutableStateOf(false) }
    // The content row fills only the top 50dp. The caption and divider are bottom-aligned in this
    // 52dp box, so they overlap the lower edge of the row instead of adding height.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(colorResource(id = R.color.color_FFFFFF))
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(50.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the label whatever width the controls leave, and it ellipsizes to a
            // single line.
            Text(
                modifier = Modifier
                    .padding(start = 15.dp, end = 10.dp)
                    .weight(1f),
                text = "店铺销售底价",
                fontSize = getDisplayService().getFontSize(14f).sp,
                color = colorResource(id = R.color.color_333333),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Row(
                Modifier
                    .padding(end = 15.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This picker sits outside the tappable input group, so its press never reaches
                // that group's handler. It still sets the flag, so the next tap on the group is
                // swallowed.
                ShopStaffPricePickerButton(
                    text = typeName(type),
                    modifier = Modifier
                        .height(45.dp)
                        .padding(end = 8.dp),
                    onClick = {
                        isOperating.value = true
                        onType()
                    }
                )
                // Handles taps on the whole sign, price and unit group. Example: a tap on the unit
                // picker sets the flag and calls onUnit. The next tap on the group clears the flag
                // and skips onInput. The tap after that calls onInput.
                Row(
                    Modifier
                        .clickable {
                            // The flag is checked first, so a pending picker press always wins
                            // over onInput for exactly one tap.
                            if (isOperating.value) {
                                isOperating.value = false
                                return@clickable
                            }
                            onInput()
                        },
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Holds the prefix and sign in a fixed 44dp slot, 8dp of which is end padding,
                    // so the price box starts at a constant offset.
                    Row(
                        Modifier
                            .width(44.dp)
                            .padding(end = 8.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "原价",
                            fontSize = getDisplayService().getFontSize(12f).sp,
                            color = colorResource(id = R.color.color_333333),
                        )
                        // Shows the sign from operatorText, in bold red, next to the prefix.
                        Text(
                            modifier = Modifier
                                .padding(start = 3.dp),
                            text = operatorText(type),
                            fontSize = getDisplayService().getFontSize(15f).sp,
                            color = colorResource(id = R.color.color_C40000),
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // price is shown exactly as passed, and cursor only toggles a red border. Taps
                    // on this box are routed to onInputFocus, not to the group's onInput.
                    ShopStaffPriceInput(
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
                    // Unlike the direction picker, this button is nested inside the clickable
                    // group. Its own click handler takes the press and sets the flag as well.
                    ShopStaffPricePickerButton(
                        text = unitText(type),
                        modifier = Modifier
                            .width(42.dp)
                            .height(45.dp),
                        onClick = {
                            isOperating.value = true
                            onUnit()
                        }
                    )
                }
            }
        }
        // Reads "同步" followed by "店铺" when isBook is true, and "账本" otherwise.
        Text(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 15.dp, top = 0.dp, end = 0.dp, bottom = 2.dp),
            text = "同步" + if (isBook) "店铺" else "账本",
            fontSize = getDisplayService().getFontSize(10f).sp,
            color = colorResource(id = R.color.color_A9A9A9),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // A full-width 0.5dp divider drawn along the bottom edge.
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
 * A text label followed by an 8dp down-arrow tinted to match the text. pressEffectClickable is
 * given the Normal position and both left and right sides, and it forwards onClick.
 */
@Composable
private fun ShopStaffPricePickerButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Row(
        modifier = modifier.pressEffectClickable(
            PressPosition.Normal,
            setOf(PressSide.Left, PressSide.Right),
            onClick = onClick
        ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            fontSize = getDisplayService().getFontSize(12f).sp,
            color = colorResource(id = R.color.color_333333),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Image(
            modifier = Modifier
                .padding(start = 1.dp)
                .width(8.dp)
                .height(8.dp),
            painter = painterResource(id = R.drawable.book_down),
            contentDescription = null,
            colorFilter = ColorFilter.tint(colorResource(id = R.color.color_333333))
        )
    }
}

/**
 * Displays the price in a rounded grey box. The box is not editable in place and reports taps
 * through onInputFocus.
 */
@Composable
private fun ShopStaffPriceInput(
    price: String,
    cursor: Boolean,
    inputMaxLength: Int,
    onInputFocus: () -> Unit,
    onInputBlur: () -> Unit,
    onInputChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The background and the border share this shape, so the border follows the same 3dp corners.
    val inputShape = RoundedCornerShape(3.dp)
    // When cursor is true, a 1dp red border is added. When it is false, the bare Modifier adds
    // nothing.
    val focusModifier = if (cursor) {
        Modifier.border(
            width = 1.dp,
            color = colorResource(id = R.color.color_C40000),
            shape = inputShape
        )
    } else {
        Modifier
    }
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        // readOnly plus canFocus = false keep the field from gaining focus, so the Decimal
        // keyboard option never brings up a system keyboard from here. Any value that does pass
        // through onValueChange is cut to inputMaxLength characters, with a negative limit treated
        // as 0. For example, a limit of 12 and 15 characters keeps the first 12.
        BasicTextField(
            modifier = Modifier
                .fillMaxSize()
                .focusProperties { canFocus = false },
            value = price,
            readOnly = true,
            onValueChange = { nextValue ->
                onInputChange(nextValue.take(inputMaxLength.coerceAtLeast(0)))
            },
            textStyle = TextStyle(
                color = colorResource(id = R.color.color_333333),
                fontSize = getDisplayService().getFontSize(12f).sp,
                fontWeight = FontWeight.Bold,
            ),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            color = colorResource(id = R.color.color_F0F0F0),
                            shape = inputShape
                        )
                        .then(focusModifier)
                        .padding(horizontal = 10.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // Draws the text inside the filled box. The border is applied after the
                    // background so it paints on top, and the 10dp horizontal padding insets the
                    // text from both.
                    innerTextField()
                }
            }
        )
        // Declared after the text field, so it is drawn above it. It covers the whole box, takes
        // every tap there and calls onInputFocus.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable { onInputFocus() }
        )
    }
}

/**
 * Looks up the label for the code and strips either prefix, leaving the direction word. For
 * example, type 3 gives "百分比加价", which becomes "加价". A code with no entry falls back to "降价".
 */
private fun typeName(type: Int): String {
    val item = adjustPriceTypes.firstOrNull { it.value == type }
    return item?.label?.replace("固定额", "")?.replace("百分比", "") ?: "降价"
}

/**
 * Codes 0 and 2 give "-". Every other value gives "+", including codes outside 0 to 3.
 */
private fun operatorText(type: Int): String {
    return if (type == 0 || type == 2) "-" else "+"
}

/**
 * Codes 0 and 1 give "万元". Every other value gives "%".
 */
private fun unitText(type: Int): String {
    return if (type == 0 || type == 1) "万元" else "%"
}
