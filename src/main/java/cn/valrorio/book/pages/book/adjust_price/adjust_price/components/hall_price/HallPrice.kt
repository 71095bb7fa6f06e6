/*
 * Draws one form row for setting a store list price adjustment: a title, a picker for the
 * adjustment type, an "原价" label followed by a + or - sign, a read-only value box and a unit
 * picker, with a hint line and a divider along the bottom. All data arrives as parameters and
 * every user action leaves through a callback; the only state kept here is a remembered flag that
 * both pickers clear and the row's click handler reads. The integer type feeds three lookups that
 * pick the type picker's label, the sign and the unit. The value box cannot take focus or be typed
 * into directly: an empty overlay on top sends its taps to onInputFocus, and cursor = true draws a
 * red border around it.
 */
package cn.valrorio.book.pages.book.adjust_price.adjust_price.components.hall_price

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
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
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.services.getDisplayService

/**
 * Four label/value pairs with values 0 to 3; typeLabel finds an entry by value and reads its
 * label, so a value added here needs matching branches in adjustTypeToOperator and typeToUnit.
 */
private val adjustPriceTypes = listOf(
    AdjustPriceTypeItem("固定额降价", 0),
    AdjustPriceTypeItem("固定额加价", 1),
    AdjustPriceTypeItem("百分比降价", 2),
    AdjustPriceTypeItem("百分比加价", 3)
)

/**
 * The parent owns the type, the price text and the cursor highlight; this composable only displays
 * them and reports taps, and inputMaxLength (12 by default) is handed on to HallPriceInput to cut
 * incoming text.
 */
@Composable
fun HallPrice(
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
    onInputChange: (String) -> Unit = {}
) {
    // remember keeps the flag across recompositions of this row, so a value written in one click
    // handler is still there when the next click is handled.
    val lastClickedOnDropdown = remember { mutableStateOf(false) }

    // The Box is 52dp tall but the control Row fills only its top 50dp; the hint text and the
    // divider are aligned to BottomStart inside the same Box, so they sit along its bottom edge
    // and the hint overlaps the lower part of the Row.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title whatever width the controls leave over, so on narrow
            // screens the title shrinks to one ellipsized line while the fixed-width controls
            // (44dp label, 74dp box, 42dp unit) keep their size.
            Text(
                text = "线下店铺标价",
                modifier = Modifier
                    .padding(start = 15.dp, end = 10.dp)
                    .weight(1f),
                color = colorResource(R.color.color_333333),
                fontSize = getDisplayService().getFontSize(14f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Groups the type picker with the clickable input row so both sit at the right edge,
            // 15dp in from the border.
            Row(
                modifier = Modifier.padding(end = 15.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This picker sits outside the clickable row, so its tap never reaches the row's
                // handler; it clears the flag that the handler reads.
                HallPricePickerButton(
                    text = typeLabel(type),
                    modifier = Modifier
                        .height(45.dp)
                        .padding(end = 8.dp),
                    onClick = {
                        // 选择器的点击不会传到输入行：清除标记
                        lastClickedOnDropdown.value = false
                        onType()
                    }
                )
                // A picker's tap clears the flag, so the next tap on this row calls onInput. Taps on
                // the input box never reach this handler because its overlay consumes them.
                Row(
                    modifier = Modifier.clickable {
                        // 标记已设时只重置标记，否则交给父组件处理输入点击
                        if (lastClickedOnDropdown.value) {
                            // This branch only clears the flag and does not call onInput, so a tap
                            // that arrives while the flag is set has no other effect.
                            lastClickedOnDropdown.value = false
                        } else {
                            onInput()
                        }
                    },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // 原价标签及运算符
                    Row(
                        modifier = Modifier
                            .width(44.dp)
                            .padding(end = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The label and the sign share a 44dp box that includes 8dp of end
                        // padding, which leaves about 36dp for the two texts.
                        Text(
                            text = "原价",
                            color = colorResource(R.color.color_333333),
                            fontSize = getDisplayService().getFontSize(12f).sp
                        )
                        // The sign comes from adjustTypeToOperator and is drawn bold in the same
                        // red as the focused border; for example, type 2 shows "原价 -" followed by
                        // the value and "%".
                        Text(
                            text = adjustTypeToOperator(type),
                            modifier = Modifier.padding(start = 3.dp),
                            color = colorResource(R.color.color_C40000),
                            fontSize = getDisplayService().getFontSize(15f).sp,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    // 调价值输入框
                    HallPriceInput(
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

                    // 单位下拉
                    HallPricePickerButton(
                        text = typeToUnit(type),
                        modifier = Modifier
                            .width(42.dp)
                            .height(45.dp),
                        onClick = {
                            // 选择器的点击不会传到输入行：清除标记
                            lastClickedOnDropdown.value = false
                            onUnit()
                        }
                    )
                }
            }
        }

        // 底部提示文本
        Text(
            text = {
                if (isBook) {
                    "同步店铺并用于打印价格签"
                } else {
                    "同步账本"
                }
            }(),
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 15.dp, bottom = 2.dp, top = 0.dp),
            color = colorResource(R.color.color_A9A9A9),
            fontSize = getDisplayService().getFontSize(10f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )

        // 底部分隔线
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .height(0.5.dp)
                .background(colorResource(R.color.color_DCDCDC))
        )
    }
}

/**
 * 下拉选择器按钮
 */
@Composable
private fun HallPricePickerButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The whole Row (text plus arrow) is the tap target passed to pressEffectClickable, so a tap
    // on the arrow icon calls onClick just as a tap on the text does.
    Row(
        modifier = modifier.pressEffectClickable(
            PressPosition.Normal,
            setOf(PressSide.Left, PressSide.Right),
            onClick = onClick
        ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label stays on one line and is ellipsized, because callers give the row a fixed
        // width (42dp for the unit picker).
        Text(
            text = text,
            color = colorResource(R.color.color_333333),
            fontSize = getDisplayService().getFontSize(12f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // The down-arrow image has no content description and is tinted with the same color as the
        // label, so both parts of the button look alike.
        Image(
            painter = painterResource(id = R.drawable.book_down),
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
 * 调价值输入框
 *
 * 输入框只读且不可获得焦点，点击由覆盖层转交给 onInputFocus；
 * cursor 为 true 时显示红色边框。
 */
@Composable
private fun HallPriceInput(
    price: String,
    cursor: Boolean,
    inputMaxLength: Int,
    onInputFocus: () -> Unit,
    onInputBlur: () -> Unit,
    onInputChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // One shape object is used for both the background and the border, so the red outline follows
    // the same 3dp corners as the gray fill.
    val inputShape = RoundedCornerShape(3.dp)

    // Children of a Box are drawn in order, so the overlay declared after the text field lies on
    // top of it and receives its taps.
    Box(modifier = modifier) {
        // 输入框
        BasicTextField(
            value = price,
            onValueChange = { newValue ->
                // 限制输入长度
                onInputChange(newValue.take(inputMaxLength.coerceAtLeast(0)))
            },
            modifier = Modifier
                .fillMaxSize()
                .focusProperties { canFocus = false },
            readOnly = true,
            textStyle = TextStyle(
                color = colorResource(R.color.color_333333),
                fontSize = getDisplayService().getFontSize(12f).sp,
                fontWeight = FontWeight.Bold
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Decimal
            ),
            singleLine = true,
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            colorResource(R.color.color_F0F0F0),
                            shape = inputShape
                        )
                        .then(
                            if (cursor) {
                                // The border is chained after the background, so it is drawn on
                                // top of the gray fill; the padding applied next keeps the text
                                // 10dp inside the border.
                                Modifier.border(
                                    width = 1.dp,
                                    color = colorResource(R.color.color_C40000),
                                    shape = inputShape
                                )
                            } else {
                                // When cursor is false, the plain Modifier leaves the chain
                                // unchanged and no outline is drawn.
                                Modifier
                            }
                        )
                        .padding(horizontal = 10.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // innerTextField draws the actual text; the surrounding Box places it at the
                    // left, vertically centered.
                    innerTextField()
                }
            }
        )

        // 点击区域覆盖整个输入框
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable {
                    // Because the field cannot be focused, this overlay is the only way a tap on
                    // the box reaches the parent, which then decides how the value is edited.
                    onInputFocus()
                }
        )
    }
}

/**
 * 根据降价类型值获取降价类型名称
 */
private fun typeLabel(type: Int): String {
    // The label is found by value and its prefix is removed, so type 0 or 2 shows "降价" and type 1
    // or 3 shows "加价"; a value with no entry, such as 7, falls back to "降价".
    return adjustPriceTypes.find { it.value == type }?.label
        ?.replace("固定额", "")
        ?.replace("百分比", "")
        ?: "降价"
}

/**
 * 将降价类型的值转换为运算符：0 为 '-'，1 为 '+'，2 为 '-'，3 为 '+'
 */
private fun adjustTypeToOperator(type: Int): String {
    // Types 0 and 2 give "-", types 1 and 3 give "+", and any other value, including negatives,
    // also gives "+".
    return when (type) {
        0, 2 -> "-"  // 固定额降价、百分比降价都是减法
        1, 3 -> "+"  // 固定额加价、百分比加价都是加法
        else -> "+"
    }
}

/**
 * 将降价类型的值转换为单位：0 为 '万元'，1 为 '万元'，2 为 '%'，3 为 '%'
 */
private fun typeToUnit(type: Int): String {
    // The fixed-amount types 0 and 1 use "万元" and the percentage types 2 and 3 use "%"; any other
    // value also shows "%".
    return when (type) {
        0, 1 -> "万元"  // 固定额降价、固定额加价都是万元
        2, 3 -> "%"     // 百分比降价、百分比加价都是%
        else -> "%"
    }
}
