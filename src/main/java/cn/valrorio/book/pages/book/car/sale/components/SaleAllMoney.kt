/*
 * Renders one 60dp row for a sale's total amount, with a bold title, a value area and a trailing
 * "元" label, and holds the helpers that clean typed money text. SaleAllMoney picks one of three
 * value boxes from canEdit and useCustomKeyboard: a display for a custom keyboard with a GIF
 * cursor, a decimal BasicTextField, or read-only text. Typed text is cut to 11 characters,
 * sanitized and checked for extra decimals, then stored in local state and passed to
 * onValueChange. applySaleAllMoneyChange is a separate, non-UI path that pushes a new total
 * through a SaleAllMoneyChangeContext.
 */
package cn.valrorio.book.pages.book.car.sale.components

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
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni

/**
 * Applies a new total amount: sanitizes it, stores it, resets the item index and,
 * when items exist, copies the amount to the first item before syncing the sale money.
 */
fun applySaleAllMoneyChange(value: String, context: SaleAllMoneyChangeContext) {
    // The context's own sanitizer is used here, not sanitizeSaleAllMoneyText, so the two cleaning
    // rules are only the same if the context makes them so.
    val sanitizedValue = context.sanitizeMoneyInput(value)
    context.setAllMoneyValue(sanitizedValue)
    context.setInputFlag(true)
    // The index is reset to 0 whether or not items exist, so hasItems below never changes which
    // index is in use.
    context.setItemIndex(0)
    if (context.hasItems()) {
        context.setFirstItemMoney(sanitizedValue)
        // The first item's money is set before syncVoucherMoney(0) is called, so that call runs
        // after index 0 already holds the new amount.
        context.syncVoucherMoney(0)
    }
    // This runs in both branches, last, so the sale money is synced after any first-item update.
    context.syncSaleMoney()
}

@Composable
fun SaleAllMoney(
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
    // Holds the shown text, so typed input appears at once without waiting for the parent; the
    // remember initializer reads value only on first composition.
    var rememberValue by remember { mutableStateOf(value) }
    val interactionSource = remember { MutableInteractionSource() }
    // The press state comes from the interactionSource that is given to clickable in
    // custom-keyboard and read-only modes. In plain-input mode no clickable uses it, so the
    // background stays white there.
    val isPressed by interactionSource.collectIsPressedAsState()
    val bgColor = if (isPressed) R.color.color_pressed else R.color.color_FFFFFF

    // Keyed on value, this runs on first composition and whenever the parent passes a different
    // value, replacing any local text. If the parent echoes back the same text, it does not run
    // again.
    LaunchedEffect(value) {
        rememberValue = value
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(60.dp)
            .background(colorResource(bgColor))
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(colorResource(R.color.color_DCDCDC))
        )
        // weight(1f) gives this row the 60dp height that is left after the 0.5dp top divider and
        // the bottom divider, when that divider is shown.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The fixed 125dp width includes the 15dp start padding, so every title column lines
            // up; long titles are cut to one line with an ellipsis.
            Text(
                text = title,
                modifier = Modifier
                    .width(125.dp)
                    .padding(start = 15.dp),
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(19f).sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // Custom-keyboard editing routes taps to onEditClick, read-only routes them to
            // onReadonlyClick, and plain input adds no clickable so the text field takes touches
            // itself. indication = null removes the ripple, so the only press feedback is bgColor.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .let { baseModifier ->
                        when {
                            canEdit && useCustomKeyboard -> baseModifier.clickable(
                                interactionSource = interactionSource,
                                indication = null,
                                onClick = onEditClick
                            )

                            !canEdit -> baseModifier.clickable(
                                interactionSource = interactionSource,
                                indication = null,
                                onClick = onReadonlyClick
                            )

                            else -> baseModifier
                        }
                    },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (canEdit) {
                    if (useCustomKeyboard) {
                        SaleAllMoneyCustomValueBox(
                            scope = this,
                            value = rememberValue,
                            isRefund = isRefund,
                            showCursor = showCursor
                        )
                    } else {
                        // Example: typing "12.345" stays "12.345" after take(11), sanitizes to
                        // "12.34", and counts as overflowed because the decimal part "345" has 3
                        // characters. The overflow check reads the text before sanitizing, so it
                        // sees the digits that are about to be cut.
                        SaleAllMoneyInputBox(
                            scope = this,
                            value = rememberValue,
                            isRefund = isRefund,
                            onInputFocusChange = onInputFocusChange,
                            onValueChange = { text ->
                                val limitedText = text.take(11)
                                val nextText = sanitizeSaleAllMoneyText(limitedText)
                                val overflowed = hasSaleAllMoneyPrecisionOverflow(limitedText)
                                if (overflowed) {
                                    // The toast only warns; the text already cut to two decimals
                                    // is still stored and forwarded.
                                    Uni.showToast("最多精确到小数点后2位数")
                                }
                                rememberValue = nextText
                                onValueChange(nextText)
                            }
                        )
                    }
                } else {
                    SaleAllMoneyReadonlyValueBox(
                        scope = this,
                        value = rememberValue,
                        isRefund = isRefund
                    )
                }
                // The unit label is gray for refunds and red otherwise; unlike
                // saleAllMoneyValueColor, it ignores whether the value is blank.
                Text(
                    text = "元",
                    modifier = Modifier.padding(start = 5.dp, end = 15.dp),
                    color = if (isRefund) colorResource(R.color.color_606060) else colorResource(R.color.color_C40000),
                    fontSize = displayService.getFontSize(19f).sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        // The bottom divider is drawn only while the value is blank; once a value exists, only the
        // top divider separates rows.
        if (rememberValue.isBlank()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(0.5.dp)
                    .background(colorResource(R.color.color_DCDCDC))
            )
        }
    }
}

/**
 * The RowScope is passed in so weight(1f) can be used inside with(scope). Blank values show the
 * "请输入" placeholder in the placeholder color.
 */
@Composable
private fun SaleAllMoneyCustomValueBox(
    scope: RowScope,
    value: String,
    isRefund: Boolean,
    showCursor: Boolean
) {
    with(scope) {
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(start = 5.dp, end = 5.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = value.ifBlank { "请输入" },
                modifier = Modifier.weight(1f),
                color = saleAllMoneyValueColor(isRefund, value),
                fontSize = displayService.getFontSize(19f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The cursor box keeps its 2dp by 16dp size whether or not showCursor is set, so the
            // text never shifts as the cursor blinks.
            Box(
                modifier = Modifier
                    .width(2.dp)
                    .height(16.dp),
                contentAlignment = Alignment.Center
            ) {
                // Hiding the cursor with alpha 0 instead of leaving it out keeps the layout the
                // same in both states.
                GifResourceImage(
                    resId = R.drawable.cursor,
                    modifier = Modifier
                        .width(2.dp)
                        .height(16.dp)
                        .alpha(if (showCursor) 1f else 0f)
                )
            }
        }
    }
}

@Composable
private fun SaleAllMoneyInputBox(
    scope: RowScope,
    value: String,
    isRefund: Boolean,
    onInputFocusChange: (Boolean) -> Unit,
    onValueChange: (String) -> Unit
) {
    // Remembered so onInputFocusChange fires only on real focus changes. The first focus report
    // when unfocused matches the initial false and is dropped.
    val focusState = remember { mutableStateOf(false) }
    val keyboardOptions = KeyboardOptions(
        keyboardType = KeyboardType.Decimal
    )
    // The color is chosen from the current value, so text switches from placeholder gray to red as
    // soon as it is non-blank, unless this is a refund.
    val textStyle =
        TextStyle(
            color = saleAllMoneyValueColor(isRefund, value),
            fontSize = displayService.getFontSize(19f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End
        )

    with(scope) {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .weight(1f)
                .padding(start = 5.dp, end = 5.dp)
                .onFocusChanged { inputFocus ->
                    if (focusState.value != inputFocus.isFocused) {
                        focusState.value = inputFocus.isFocused
                        onInputFocusChange(inputFocus.isFocused)
                    }
                },
            textStyle = textStyle,
            keyboardOptions = keyboardOptions,
            singleLine = true,
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    // The placeholder sits in the same Box under the inner field and is shown only
                    // while the value is blank, so the cursor stays usable over it.
                    if (value.isBlank()) {
                        Text(
                            text = "请输入",
                            modifier = Modifier.fillMaxWidth(),
                            color = colorResource(R.color.color_8B8B8B),
                            fontSize = displayService.getFontSize(19f).sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.End,
                            maxLines = 1
                        )
                    }
                    // Compose's decorationBox must call innerTextField exactly once; without it
                    // the field neither draws nor accepts input.
                    innerTextField()
                }
            }
        )
    }
}

@Composable
private fun SaleAllMoneyReadonlyValueBox(
    scope: RowScope,
    value: String,
    isRefund: Boolean
) {
    with(scope) {
        Text(
            text = value.ifBlank { "请输入" },
            modifier = Modifier
                .weight(1f)
                .padding(start = 5.dp, end = 5.dp),
            color = saleAllMoneyValueColor(isRefund, value),
            fontSize = displayService.getFontSize(19f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * Refund gray wins over everything, even for a blank value; otherwise a non-blank value is red and
 * a blank one uses the placeholder gray.
 */
@Composable
private fun saleAllMoneyValueColor(
    isRefund: Boolean,
    value: String
) = when {
    isRefund -> colorResource(R.color.color_606060)
    value.isNotBlank() -> colorResource(R.color.color_C40000)
    else -> colorResource(R.color.color_8B8B8B)
}

/**
 * Example: " 1a2.3.456 " loses spaces and the letter to give "12.3.456", keeps only the first dot
 * to give "12.3456", and is cut to "12.34". A trailing dot survives, so "5." stays "5." while the
 * user is still typing.
 */
internal fun sanitizeSaleAllMoneyText(value: String): String {
    val noSpaceValue = value.trim().replace("\\s".toRegex(), "")
    if (noSpaceValue.isEmpty()) return ""
    val noLetterValue = noSpaceValue.replace("[^0-9.]".toRegex(), "")
    val firstDotIndex = noLetterValue.indexOf('.')
    val noMultipleDotValue = if (firstDotIndex >= 0) {
        val prefix = noLetterValue.substring(0, firstDotIndex + 1)
        val suffix = noLetterValue.substring(firstDotIndex + 1).replace(".", "")
        prefix + suffix
    } else {
        noLetterValue
    }
    // A lone dot or text with no digits or dots at all returns empty instead of a bare ".".
    if (noMultipleDotValue.isEmpty() || noMultipleDotValue == ".") return ""
    // Without a dot the integer part is returned unchanged, with no length cap and leading zeros
    // kept, for example "007".
    if (noMultipleDotValue.split(".").size <= 1) return noMultipleDotValue
    var noMaxDecimal2 = noMultipleDotValue
    val splitValue = noMaxDecimal2.split(".")
    // At most one dot remains here, so the split has at most two parts and only the fraction part
    // is cut to two characters.
    if (splitValue.size > 1 && splitValue[1].length > 2) {
        noMaxDecimal2 = "${splitValue[0]}.${splitValue[1].substring(0, 2)}"
    }
    return noMaxDecimal2
}

/**
 * Counts every character after the first dot, leaving out whitespace and any further dots, and
 * reports whether that count is over 2; "1.2.34" gives "234", so it returns true.
 */
private fun hasSaleAllMoneyPrecisionOverflow(value: String): Boolean {
    val noSpaceValue = value.trim().replace("\\s".toRegex(), "")
    val firstDotIndex = noSpaceValue.indexOf('.')
    if (firstDotIndex < 0) return false
    val decimalText = noSpaceValue.substring(firstDotIndex + 1).replace(".", "")
    return decimalText.length > 2
}
