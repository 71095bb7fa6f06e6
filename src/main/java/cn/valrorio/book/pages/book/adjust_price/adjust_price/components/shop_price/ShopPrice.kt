/*
 * Renders one settings row for a shop-specific price adjustment: a title, a type picker, then a
 * tappable group with the "原价" label, an operator sign, a display-only amount field and a unit
 * picker, with a small grey note and a divider along the bottom. The Int type code (0 to 3) is the
 * only input to the three helpers at the end of the file, which produce the picker label, the sign
 * and the unit. The amount field never takes focus itself: the caller owns the text through price
 * and onInputChange, and owns the highlight through cursor, which it sets after onInputFocus
 * fires. A remembered isEditing flag links picker taps with the clickable group, so the first
 * group tap after a picker tap is swallowed.
 */
package cn.valrorio.book.pages.book.adjust_price.adjust_price.components.shop_price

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
import cn.valrorio.common.services.displayService

/**
 * Maps each type code to its label: 0 is a fixed-amount cut, 1 a fixed-amount rise, 2 a percentage
 * cut and 3 a percentage rise. Only typeName reads this list; operatorText and unitText test the
 * same codes directly.
 */
private val adjustPriceTypes = listOf(
    AdjustPriceTypeItem(
        label = "固定额降价",
        value = 0
    ),
    AdjustPriceTypeItem(
        label = "固定额加价",
        value = 1
    ),
    AdjustPriceTypeItem(
        label = "百分比降价",
        value = 2
    ),
    AdjustPriceTypeItem(
        label = "百分比加价",
        value = 3
    ),
)

/**
 * Stateless apart from isEditing: price, cursor and type must be held by the caller and passed
 * back after each callback. Any type outside 0 to 3 still renders; see the helpers below for what
 * each piece shows.
 */
@Composable
fun ShopPrice(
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
    onInputChange: (String) -> Unit = {},
) {
    // Remembered without a key, so the flag survives recompositions and changes to every
    // parameter, and it is reset only by onInputClick.
    val isEditing = remember { mutableStateOf(false) }
    // Keyed on onType so a new caller lambda replaces the wrapper; otherwise the remembered
    // closure would keep calling the first onType it saw.
    val onTypeClick: () -> Unit = remember(onType) { {
        isEditing.value = true
        onType()
    } }
    val onUnitClick: () -> Unit = remember(onUnit) { {
        isEditing.value = true
        onUnit()
    } }
    // Example: the user taps the unit picker, so isEditing becomes true; the next tap handled here
    // only clears the flag and returns, and the tap after that calls onInput.
    val onInputClick: () -> Unit = remember(onInput) { click@{
        if (isEditing.value) {
            isEditing.value = false
            return@click
        }
        onInput()
    } }
    // The outer Box is 52dp tall while the content row is 50dp, and the note and divider are
    // aligned to its bottom, so they overlap the lower edge of the row area.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        // The title takes weight 1f, so it shrinks and ellipsizes first, and the fixed-width
        // controls on the right keep their size.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // 标题
            Text(
                text = "店铺独立标价",
                color = colorResource(R.color.color_333333),
                fontSize = displayService.getFontSize(14f).sp,
                modifier = Modifier
                    .padding(start = 15.dp, end = 10.dp)
                    .weight(1f),
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
            // 按钮区
            Row(
                modifier = Modifier
                    .padding(end = 15.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // 类型选择器
                ShopPricePickerButton(
                    text = typeName(type),
                    modifier = Modifier
                        .height(45.dp)
                        .padding(end = 8.dp),
                    onClick = onTypeClick,
                )
                // Every control in this group, including the unit picker, shares one clickable
                // parent whose handler is onInputClick.
                Row(
                    modifier = Modifier
                        .clickable(onClick = onInputClick),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The fixed 44dp width keeps the amount field in the same place whether the
                    // sign is "-" or "+" and whatever the font scale.
                    Row(
                        modifier = Modifier
                            .width(44.dp)
                            .padding(end = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Text(
                            text = "原价",
                            color = colorResource(R.color.color_333333),
                            fontSize = displayService.getFontSize(12f).sp,
                        )
                        // 运算符
                        Text(
                            text = operatorText(type),
                            color = colorResource(R.color.color_C40000),
                            fontSize = displayService.getFontSize(15f).sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(start = 3.dp),
                        )
                    }
                    // Receives only display and focus callbacks; onInput from the parent is not
                    // passed in, so taps on the field itself go to onInputFocus.
                    ShopPriceInput(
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
                    // Unlike the type picker, this one sits inside the clickable group, and it
                    // sets isEditing through onUnitClick.
                    ShopPricePickerButton(
                        text = unitText(type),
                        modifier = Modifier
                            .width(42.dp)
                            .height(45.dp),
                        onClick = onUnitClick,
                    )
                }
            }
        }
        // Drawn after the row, so it sits on top of the row's lower area instead of pushing the
        // row upward.
        Text(
            "不同步账本",
            color = colorResource(R.color.color_A9A9A9),
            fontSize = displayService.getFontSize(10f).sp,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 15.dp, bottom = 2.dp),
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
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
 * A single-line label with a small tinted down arrow. Clicks go through pressEffectClickable with
 * Left and Right as tight sides.
 */
@Composable
private fun ShopPricePickerButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Row(
        modifier = modifier
            .pressEffectClickable(
                position = PressPosition.Normal,
                tightSides = setOf(PressSide.Left, PressSide.Right),
                onClick = onClick,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // 显示文字
        Text(
            text = text,
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(12f).sp,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
        // 下拉图标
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
 * Shows price in a styled box and reports taps. The border colour follows cursor, so the caller
 * decides when the field looks active.
 */
@Composable
private fun ShopPriceInput(
    price: String,
    cursor: Boolean,
    inputMaxLength: Int,
    onInputFocus: () -> Unit,
    onInputBlur: () -> Unit,
    onInputChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val borderRadius = 3.dp
    // With cursor false an empty Modifier is passed to then(), so the box keeps only its
    // background shape.
    val borderModifier = if (cursor) {
        Modifier.border(
            width = 1.dp,
            color = colorResource(R.color.color_C40000),
            shape = RoundedCornerShape(borderRadius),
        )
    } else {
        Modifier
    }
    val keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
    val color = colorResource(R.color.color_333333)
    val bgColor = colorResource(R.color.color_F0F0F0)
    // The text field and the overlay below fill the same Box, and the overlay, drawn last, sits on
    // top.
    Box(modifier = modifier) {
        // 只读且不可获取焦点的输入框，仅用于显示
        BasicTextField(
            value = price,
            onValueChange = { newValue ->
                // 限制输入长度
                val maxLength = inputMaxLength.coerceAtLeast(0)
                val truncated = newValue.take(maxLength)
                onInputChange(truncated)
            },
            modifier = Modifier
                .fillMaxSize()
                .focusProperties { canFocus = false },
            readOnly = true, // 只读
            textStyle = TextStyle(
                color = color,
                fontSize = displayService.getFontSize(12f).sp,
                fontWeight = FontWeight.Bold,
            ),
            keyboardOptions = keyboardOptions,
            singleLine = true,
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(bgColor, RoundedCornerShape(borderRadius))
                        .then(borderModifier)
                        .padding(horizontal = 10.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The text is drawn only where innerTextField is called; the surrounding Box
                    // supplies the background, border and 10dp side padding.
                    innerTextField()
                }
            }
        )
        // 整个区域都可以点击，阻止软键盘弹起并通知外部
        val onTransparentClick: () -> Unit = remember(onInputFocus) { {
            // Only notifies the caller; no focus or keyboard state changes here, because the field
            // has canFocus set to false.
            onInputFocus()
        } }
        // An empty, full-size clickable layer above the read-only field. It catches taps so the
        // field never gets a press that could show the system keyboard.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(onClick = onTransparentClick)
        )
    }
}

/**
 * Strips the "固定额" or "百分比" prefix from the matching label. For example, type 1 gives "固定额加价",
 * which becomes "加价". A code with no match, such as 7, falls back to "降价".
 */
private fun typeName(type: Int): String =
    adjustPriceTypes.find { it.value == type }
        ?.label
        ?.replace("固定额", "")
        ?.replace("百分比", "")
        ?: "降价"

/**
 * Codes 0 and 2 give "-"; every other value, including codes outside 0 to 3, gives "+".
 */
private fun operatorText(type: Int): String =
    if (type == 0 || type == 2) "-" else "+"

/**
 * Codes 0 and 1 give "万元"; every other value, including codes outside 0 to 3, gives "%".
 */
private fun unitText(type: Int): String =
    if (type == 0 || type == 1) "万元" else "%"
