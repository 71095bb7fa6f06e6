/*
 * Renders a price-range row with two decimal input fields, one for the start and one for the end,
 * and reports the combined text through onInput. The caller passes the current value as text such
 * as "8-10", and parseAppraisalPrice splits it into the two local field states each time it
 * changes. Each keystroke is sanitized, stored, and merged with the other field into a new value,
 * which keeps the caller's previous value while the range is incomplete. When either field loses
 * focus, the final value is emitted, with the bounds swapped if the start is numerically larger
 * than the end.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

/**
 * Limits the sanitized text, dot included, so "1234567" is cut to "123456".
 */
private const val APPRAISAL_PRICE_MAX_LENGTH = 6

@Composable
fun AppraisalPrice(
    isCursor: Boolean = false,
    appraisalPrice: String = "",
    onInput: ((String) -> Unit)? = null
) {
    // The two field texts are local state, so a new appraisalPrice from the caller replaces
    // whatever is being typed.
    var startPrice by remember { mutableStateOf("") }
    var endPrice by remember { mutableStateOf("") }

    // This runs again only when the caller's value changes, so an emit that hands back the same
    // previous value leaves the fields untouched.
    LaunchedEffect(appraisalPrice) {
        val range = parseAppraisalPrice(appraisalPrice)
        startPrice = range.start
        endPrice = range.end
    }

    // While only the start is being typed, the previous value is kept until a valid end exists
    fun emitValueByStartInput(startValue: String, endValue: String) {
        // With end "10", typing start "8" gives "8-10". With an empty end, the caller's old value
        // is sent back. Clearing the start sends just "10".
        val merged = when {
            startValue.isBlank() -> if (endValue.isBlank()) "" else endValue
            endValue.isBlank() -> appraisalPrice
            !endValue.isValidAppraisalNumber() -> appraisalPrice
            else -> "$startValue-$endValue"
        }
        onInput?.invoke(merged)
    }

    // While only the end is being typed, the previous value is kept until a valid start exists
    fun emitValueByEndInput(startValue: String, endValue: String) {
        // This mirrors the start handler. Start "8" with a new end "1" gives "8-1", and the
        // ordering is not fixed until blur.
        val merged = when {
            endValue.isBlank() -> if (startValue.isBlank()) "" else startValue
            startValue.isBlank() -> appraisalPrice
            !startValue.isValidAppraisalNumber() -> appraisalPrice
            else -> "$startValue-$endValue"
        }
        onInput?.invoke(merged)
    }

    fun onStartPriceChange(input: String) {
        // The sanitized text, not the raw input, is stored, so the field never shows rejected
        // characters.
        val sanitized = input.sanitizeAppraisalPriceInput()
        startPrice = sanitized
        emitValueByStartInput(sanitized, endPrice)
    }

    fun onEndPriceChange(input: String) {
        val sanitized = input.sanitizeAppraisalPriceInput()
        endPrice = sanitized
        emitValueByEndInput(startPrice, sanitized)
    }

    // Runs on either field's blur and emits even if nothing changed, so a single bound goes out as
    // a bare number. For example, start "5" with an empty end sends "5", which parseAppraisalPrice
    // then places in the end field.
    fun onPriceBlur() {
        var finalStart = startPrice
        var finalEnd = endPrice
        val finalValue = when {
            finalStart.isBlank() && finalEnd.isBlank() -> ""
            finalStart.isBlank() -> finalEnd
            finalEnd.isBlank() -> finalStart
            else -> {
                val startNumber = finalStart.toDoubleOrNull()
                val endNumber = finalEnd.toDoubleOrNull()
                // The comparison is numeric, so "9" and "10" stay in place, while start "12" and
                // end "8" become "8-12". If either side fails to parse, nothing is swapped.
                if (startNumber != null && endNumber != null && startNumber > endNumber) {
                    val temp = finalStart
                    finalStart = finalEnd
                    finalEnd = temp
                    // The swap is written back to the field states so that what is shown matches
                    // the emitted range.
                    startPrice = finalStart
                    endPrice = finalEnd
                }
                "$finalStart-$finalEnd"
            }
        }
        onInput?.invoke(finalValue)
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The minimum row height is scaled through getFontSize, so it grows with the display's
        // font setting.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = getDisplayService().getFontSize(41f).dp)// 确保最小高度
                .padding(start = 15.dp, end = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "评估价",
                color = colorResource(id = R.color.color_000000),
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Normal
            )

            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The start text turns bold only once it has content, while the end field is
                // always bold.
                AppraisalPriceInput(
                    value = startPrice,
                    fontWeight = if (startPrice.isBlank()) FontWeight.Normal else FontWeight.Bold,
                    onValueChange = ::onStartPriceChange,
                    onBlur = ::onPriceBlur
                )

                Text(
                    text = "-",
                    modifier = Modifier.padding(start = 10.dp, end = 10.dp),
                    color = colorResource(id = R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(18f).sp,
                    fontWeight = FontWeight.Bold
                )

                AppraisalPriceInput(
                    value = endPrice,
                    fontWeight = FontWeight.Bold,
                    onValueChange = ::onEndPriceChange,
                    onBlur = ::onPriceBlur
                )

                Text(
                    text = "万",
                    modifier = Modifier.padding(start = 8.dp),
                    color = colorResource(id = R.color.color_C40000),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                )
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // A 0.5dp divider inset by the same 15dp padding as the row above.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(0.5.dp)
                    .background(colorResource(id = R.color.color_F0F0F0))
            )
        }
    }
}

@Composable
private fun AppraisalPriceInput(
    value: String,
    fontWeight: FontWeight,
    onValueChange: (String) -> Unit,
    onBlur: () -> Unit
) {
    // Remembers the previous focus so a blur is detected only on a focused-to-unfocused change.
    var isFocused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(6.dp)
    // The decimal keyboard does not rule out pasted or other characters, so sanitizing in
    // onValueChange is still needed.
    val keyboardOptions = KeyboardOptions(
        keyboardType = KeyboardType.Decimal,
        imeAction = ImeAction.Done
    )
    val textStyle = TextStyle(
        color = colorResource(id = R.color.color_C40000),
        fontSize = getDisplayService().getFontSize(16f).sp,
        fontWeight = fontWeight,
        textAlign = TextAlign.Center
    )

    // Each field is a fixed 80 by 35dp box, and its text is centered over a rounded grey
    // background.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .width(80.dp)
            .height(35.dp)
            .onFocusChanged { focusState ->
                if (isFocused && !focusState.isFocused) {
                    // The first onFocusChanged call, made while unfocused, does not trigger onBlur
                    // because isFocused is still false.
                    onBlur()
                }
                isFocused = focusState.isFocused
            },
        textStyle = textStyle,
        keyboardOptions = keyboardOptions,
        singleLine = true,
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(id = R.color.color_F0F0F0), shape),
                contentAlignment = Alignment.Center
            ) {
                // BasicTextField draws its editable text only where the decoration box calls this
                // lambda.
                innerTextField()
            }
        }
    )
}


/**
 * 编辑期评估价过滤：
 * 1. 只保留数字和小数点
 * 2. 仅保留第一个小数点
 * 3. 限制总长度，防止超长输入
 */
private fun String.sanitizeAppraisalPriceInput(): String {
    // Scans each character once. For example, "1a2.3.4" becomes "12.34", because later dots and
    // non-digits are dropped.
    val filtered = buildString {
        var hasDot = false
        this@sanitizeAppraisalPriceInput.forEach { ch ->
            when {
                ch in '0'..'9' -> append(ch)
                ch == '.' && !hasDot -> {
                    hasDot = true
                    append(ch)
                }

                else -> Unit
            }
        }
    }
    // A lone dot is cleared, but ".5" and "5." are kept as typed.
    if (filtered == ".") return ""
    // Truncation happens after filtering, so only accepted characters count toward the limit.
    return filtered.take(APPRAISAL_PRICE_MAX_LENGTH)
}

/**
 * Blank text, or text that Kotlin cannot parse as a Double, counts as invalid.
 */
private fun String.isValidAppraisalNumber(): Boolean {
    if (isBlank()) return false
    return toDoubleOrNull() != null
}

// The two bounds of an appraisal price text such as "8-10".
private data class AppraisalPriceRange(val start: String, val end: String)

/**
 * Whitespace around the value is trimmed before splitting.
 */
private fun parseAppraisalPrice(value: String): AppraisalPriceRange {
    val normalized = value.trim()
    return if (normalized.contains('-')) {
        // Only the first dash splits, so "8-10-12" yields start "8" and end "10-12", and "-5"
        // yields an empty start and end "5".
        val parts = normalized.split("-", limit = 2)
        AppraisalPriceRange(parts.getOrNull(0) ?: "", parts.getOrNull(1) ?: "")
    } else {
        // A value without a dash becomes the end bound, so "5" leaves the start field empty.
        AppraisalPriceRange("", normalized)
    }
}
