/*
 * Shows a 61dp cost row with a bold title, the total amount and a 元 unit, and provides
 * applyCostAllMoneyChange for passing a new total into a change context. CostAllMoney picks one of
 * three value boxes: a text field on the system keyboard, a tap target with a blinking cursor for
 * the custom keyboard, or read-only text. Typed input is cut to 11 characters, sanitized, shown as
 * local text and reported through onValueChange. A new value from the parent replaces the local
 * text, and one interaction source tints the row while it is pressed.
 */
package cn.valrorio.book.pages.book.car.cost.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni

/**
 * Calls the context in a fixed order: it builds money from the input, sets the total, sets the
 * input flag and resets the item index to 0. Only when items exist does the first item get the
 * same money and have its voucher synced for index 0. Cost money is synced last, after the first
 * item has been updated.
 */
internal fun applyCostAllMoneyChange(value: String, context: CostAllMoneyChangeContext) {
    val money = context.createMoneyByInput(value)
    context.setAllMoney(money)
    context.setInputFlag(true)
    context.setItemIndex(0)
    if (context.hasItems()) {
        context.setFirstItemMoney(money)
        context.syncVoucherMoney(0)
    }
    context.syncCostMoney()
}

/**
 * 费用总金额区域组件
 */
@Composable
fun CostAllMoney(
    modifier: Modifier = Modifier,
    title: String = "",
    value: String = "",
    isRefund: Boolean = false,
    canEdit: Boolean = false,
    isApprOK: Boolean = false,
    focusId: String = "",
    useCustomKeyboard: Boolean = false,
    showCursor: Boolean = false,
    onValueChange: (String) -> Unit = {},
    onInputFocusChange: (Boolean) -> Unit = {},
    onEditClick: () -> Unit = {},
    onReadonlyClick: () -> Unit = {}
) {
    // Local copy, so each keystroke shows at once even before the parent recomposes with a new
    // value.
    var text by remember { mutableStateOf(value) }
    val interactionSource = remember { MutableInteractionSource() }
    // Only the clickable modifiers below feed this source, so in system-keyboard mode the
    // background stays white.
    val isPressed by interactionSource.collectIsPressedAsState()

    // Keyed on value, so the effect reruns only when the parent passes a different string. When
    // the parent echoes back the text it just received, nothing is overwritten.
    LaunchedEffect(value) {
        text = value
    }

    // The height is fixed at 61dp: a 0.5dp top border, then a row that takes the remaining space
    // through weight.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(61.dp)
            .background(
                colorResource(
                    if (isPressed) R.color.color_pressed
                    else R.color.color_FFFFFF
                )
            )
    ) {
        // 上边框
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(colorResource(R.color.color_DCDCDC))
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 标题
            Text(
                text = title,
                modifier = Modifier
                    .width(125.dp)
                    .padding(start = 15.dp),
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(19f).sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )

            // 值
            Row(
                modifier = Modifier
                    .weight(1f)
                    .then(
                        if (canEdit && useCustomKeyboard) {
                            // Custom-keyboard mode has no ripple; the tap goes to onEditClick and
                            // the press tints the whole row through isPressed.
                            Modifier.clickable(
                                interactionSource = interactionSource,
                                indication = null
                            ) {
                                onEditClick()
                            }
                        } else if (!canEdit) {
                            // Read-only rows still take taps, so the caller can react, for example
                            // to explain why editing is blocked.
                            Modifier.clickable(
                                interactionSource = interactionSource,
                                indication = null
                            ) {
                                onReadonlyClick()
                            }
                        } else {
                            // System-keyboard mode adds no click handler, so the text field gets
                            // the taps and focus itself.
                            Modifier
                        }
                    ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (canEdit) {
                    if (useCustomKeyboard) {
                        CostAllMoneyCustomValueBox(text, isRefund, showCursor)
                    } else {
                        // Example: typing "12.345" keeps all 6 characters under take(11),
                        // sanitizes to "12.34" and shows the toast, because three digits follow
                        // the dot.
                        CostAllMoneyInputBox(
                            value = text,
                            isRefund = isRefund,
                            onInputFocusChange = onInputFocusChange,
                            onValueChange = { inputValue ->
                                val limitedValue = inputValue.take(11)
                                val filteredValue = sanitizeCostAllMoneyText(limitedValue)
                                if (hasCostAllMoneyPrecisionOverflow(limitedValue)) {
                                    // The check runs on the cut but unsanitized input, so it sees
                                    // the extra digits that sanitizing drops.
                                    Uni.showToast("最多精确到小数点后2位数")
                                }
                                text = filteredValue
                                onValueChange(filteredValue)
                            }
                        )
                    }
                } else {
                    CostAllMoneyReadonlyValueBox(text, isRefund)
                }

                // 单位元
                Text(
                    text = "元",
                    modifier = Modifier.padding(start = 5.dp, end = 15.dp),
                    color = colorResource(if (isRefund) R.color.color_606060 else R.color.color_279F45),
                    fontSize = getDisplayService().getFontSize(19f).sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // 下边框
        if (text.isBlank()) {
            // The bottom border is drawn only while the amount is blank.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(0.5.dp)
                    .background(colorResource(R.color.color_DCDCDC))
            )
        }
    }
}

@Composable
private fun RowScope.CostAllMoneyCustomValueBox(value: String, isRefund: Boolean, showCursor: Boolean) {
    // Shows the amount right-aligned, followed by a cursor image the custom keyboard turns on and
    // off through showCursor.
    Row(
        modifier = Modifier
            .weight(1f)
            .padding(start = 5.dp, end = 5.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = if (value.isBlank()) "请输入" else value,
            modifier = Modifier.weight(1f),
            color = costAllMoneyValueColor(isRefund, value),
            fontSize = getDisplayService().getFontSize(19f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Box(
            modifier = Modifier
                .width(2.dp)
                .height(16.dp),
            contentAlignment = Alignment.Center
        ) {
            // The cursor is hidden with alpha 0 rather than removed, so its 2dp slot stays and the
            // text does not shift as the cursor toggles.
            GifResourceImage(
                R.drawable.cursor,
                modifier = Modifier
                    .width(2.dp)
                    .height(16.dp)
                    .alpha(if (showCursor) 1f else 0f)
            )
        }
    }
}

@Composable
private fun RowScope.CostAllMoneyInputBox(
    value: String,
    isRefund: Boolean,
    onInputFocusChange: (Boolean) -> Unit,
    onValueChange: (String) -> Unit
) {
    // Remembers the last reported focus so that onInputFocusChange fires only on a real change,
    // not on every onFocusChanged call with the same state.
    var hasFocus by remember { mutableStateOf(false) }

    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .weight(1f)
            .padding(start = 5.dp, end = 5.dp)
            .onFocusChanged { focusState ->
                if (hasFocus != focusState.isFocused) {
                    hasFocus = focusState.isFocused
                    onInputFocusChange(focusState.isFocused)
                }
            },
        textStyle = TextStyle(
            color = costAllMoneyValueColor(isRefund, value),
            fontSize = getDisplayService().getFontSize(19f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End
        ),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.CenterEnd
            ) {
                // The placeholder sits in the same end-aligned box as the inner field, so the
                // cursor appears over it while the value is empty.
                if (value.isBlank()) {
                    Text(
                        text = "请输入",
                        modifier = Modifier.fillMaxWidth(),
                        color = colorResource(R.color.color_8B8B8B),
                        fontSize = getDisplayService().getFontSize(19f).sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.End,
                        maxLines = 1
                    )
                }
                innerTextField()
            }
        }
    )
}

@Composable
private fun RowScope.CostAllMoneyReadonlyValueBox(value: String, isRefund: Boolean) {
    // Blank values show the "请输入" placeholder in the blank color, the same as the editable modes.
    Text(
        text = if (value.isBlank()) "请输入" else value,
        modifier = Modifier
            .weight(1f)
            .padding(start = 5.dp, end = 5.dp),
        color = costAllMoneyValueColor(isRefund, value),
        fontSize = getDisplayService().getFontSize(19f).sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.End,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}

@Composable
private fun costAllMoneyValueColor(isRefund: Boolean, value: String): Color {
    // Refund comes first, so a refund row stays gray 606060 even when it is blank.
    return when {
        isRefund -> colorResource(R.color.color_606060)
        value.isBlank() -> colorResource(R.color.color_8B8B8B)
        else -> colorResource(R.color.color_279F45)
    }
}

/**
 * Example: " 1a2.3.45 6" loses its whitespace to give "1a2.3.456", loses non-digits to give
 * "12.3.456", keeps only its first dot to give "12.3456", and ends as "12.34". The digits after
 * the dot are cut, not rounded. Leading zeros and a leading dot such as ".5" are kept.
 */
private fun sanitizeCostAllMoneyText(value: String): String {
    val sanitized = value.trim().replace("\\s".toRegex(), "").replace(Regex("[^0-9.]"), "").let { candidate ->
        val firstDotIndex = candidate.indexOf('.')
        if (firstDotIndex < 0) {
            candidate
        } else {
            // Everything up to and including the first dot stays; each later dot is removed from
            // the rest.
            candidate.substring(0, firstDotIndex + 1) + candidate.substring(firstDotIndex + 1).replace(".", "")
        }
    }
    // A lone dot counts as no amount, so the field goes back to its placeholder.
    if (sanitized.isEmpty() || sanitized == ".") {
        return ""
    }
    val firstDotIndex = sanitized.indexOf('.')
    if (firstDotIndex < 0) {
        return sanitized
    }

    // By this point there is exactly one dot, so the split gives an integer part and a fraction
    // part, either of which may be empty ("5." gives "5.").
    val parts = sanitized.split(".")
    if (parts.size <= 1) {
        return sanitized
    }
    val integerPart = parts[0]
    val fractionPart = if (parts[1].length > 2) parts[1].substring(0, 2) else parts[1]
    return integerPart + "." + fractionPart
}

/**
 * Counts what follows the first dot, with later dots removed; letters are still counted. Example:
 * "1.2.34" leaves "234", which is 3 long, so the result is true, while "1.2a" leaves "2a", which
 * gives false.
 */
private fun hasCostAllMoneyPrecisionOverflow(value: String): Boolean {
    val dotIndex = value.trim().replace("\\s".toRegex(), "").indexOf('.')
    if (dotIndex < 0) {
        return false
    }
    return value.trim().replace("\\s".toRegex(), "")
        .substring(dotIndex + 1)
        .replace(".", "")
        .length > 2
}
