/*
 * Renders a remarks block for a car form: a title row, a thin divider, and a multi-line text field
 * whose box height grows with the text. CarRemarks keeps a local copy of the text seeded from
 * staffRemarks, caps input at 500 characters and forwards changes upward, while CarRemarksContent
 * only draws what it receives. Taps on the title row or the field box call onTap, and while
 * disabled an input attempt also calls onTap instead of changing the text. The box height comes
 * from calculateCarRemarksHeight, which estimates wrapped lines by counting CJK ideographs as full
 * width and every other character as half.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

import kotlin.math.ceil
import kotlin.math.max

/**
 * Upper bound on kept characters; handleInput truncates with take, so a 520-character paste keeps
 * only the first 500.
 */
private const val CAR_REMARKS_MAX_LENGTH = 500

/**
 * Width units per estimated visual line: an ideograph counts 1 and any other character 0.5, so
 * about 26 ideographs or 52 other characters fill one line.
 */
private const val CAR_REMARKS_WRAP_WEIGHT = 26f

/**
 * Owns the text state; remember keyed on staffRemarks resets the local copy whenever the caller
 * passes a new value, so the field shows user edits between recompositions yet adopts outside
 * changes.
 */
@Composable
fun CarRemarks(
    modifier: Modifier = Modifier,
    disabled: Boolean = false,
    staffRemarks: String = "",
    onTap: () -> Unit = {},
    onInput: (String) -> Unit = {},
) {
    // 数据穿透 - Remarks
    val remarksTextState = remember(staffRemarks) { mutableStateOf(staffRemarks) }

    // Handle External Updates
    LaunchedEffect(staffRemarks) { if (remarksTextState.value != staffRemarks) remarksTextState.value = staffRemarks }

    // Get current state
    val remarksText = remarksTextState.value

    // rememberUpdatedState lets the remembered handlers below call the newest callbacks without
    // being rebuilt when the caller passes fresh lambdas.
    val currentOnTap by rememberUpdatedState(onTap)
    val currentOnInput by rememberUpdatedState(onInput)

    // Stable event handlers (avoid creating new lambdas inline in body)
    val handleTap: () -> Unit = remember { { currentOnTap() } }
    // Rebuilt only when disabled changes, because the lambda captures disabled by value.
    val handleInput: (String) -> Unit = remember(disabled) {
        { newValue ->
            if (disabled) {
                // While disabled, a reported change is treated as a tap and the text stays
                // unchanged.
                currentOnTap()
            } else {
                val str = newValue.take(CAR_REMARKS_MAX_LENGTH)
                // Skips repeats: typing past 500 characters yields the same truncated string, so
                // the state is not rewritten and onInput is not called again.
                if (remarksTextState.value != str) {
                    remarksTextState.value = str
                    currentOnInput(str)
                }
            }
        }
    }

    // Passes the local text rather than staffRemarks so edits show at once, before the caller
    // echoes them back.
    CarRemarksContent(
        modifier = modifier,
        disabled = disabled,
        staffRemarks = remarksText,
        onTap = handleTap,
        onInput = handleInput,
    )
}// -- CarRemarks 逻辑区 结束 --

/**
 * Stateless layout; all text and events come from CarRemarks.
 */
@Composable
private fun CarRemarksContent(
    modifier: Modifier,
    disabled: Boolean,
    staffRemarks: String,
    onTap: () -> Unit,
    onInput: (String) -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF))
            .padding(start = 15.dp, end = 15.dp, bottom = 5.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(id = R.color.color_FFFFFF))
        ) {
            // 1. 标题
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = displayService.getFontSize(41f).dp)
                    .background(colorResource(id = R.color.color_FFFFFF))
                    .clickable(onClick = onTap),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "备注说明",
                    color = colorResource(id = R.color.color_000000),
                    fontSize = displayService.getFontSize(14f).sp,
                    fontWeight = FontWeight.Normal
                )
            }

            // 2. 分割线
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // Weighted Box draws a 0.5 dp full-width divider line.
                Box(modifier = Modifier
                    .weight(1f)
                    .height(0.5.dp)
                    .background(colorResource(id = R.color.color_F0F0F0))
                )
            }

            // 3. 输入项
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(calculateCarRemarksHeight(staffRemarks).dp)
                    .border(width = 0.5.dp, color = colorResource(id = R.color.color_F0F0F0))
                    .clickable(onClick = onTap),
                contentAlignment = Alignment.TopStart
            ) {
                // enabled and readOnly both follow disabled, while the surrounding Box stays
                // clickable and still fires onTap.
                BasicTextField(
                    value = staffRemarks,
                    onValueChange = onInput,
                    enabled = !disabled,
                    readOnly = disabled,
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(
                        color = colorResource(id = R.color.color_000000),
                        fontSize = displayService.getFontSize(15f).sp,
                        fontWeight = if (staffRemarks.isNotBlank()) {
                            // Bold only for non-blank text; the placeholder below always uses
                            // normal weight.
                            FontWeight.Bold
                        } else {
                            FontWeight.Normal
                        }
                    ),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default),
                    cursorBrush = SolidColor(colorResource(id = R.color.color_C40000)),
                    decorationBox = { innerTextField ->
                        Box(
                            contentAlignment = Alignment.TopStart,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // Placeholder shows for blank text, including whitespace only, and is
                            // drawn under the field in the same Box.
                            if (staffRemarks.isBlank()) {
                                Text(
                                    text = "备注说明",
                                    color = colorResource(id = R.color.color_A9A9A9),
                                    fontSize = displayService.getFontSize(15f).sp,
                                    fontWeight = FontWeight.Normal,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                )
                            }
                            innerTextField()
                        }
                    }
                )
            }
        }
    }
}

// -- 高度计算逻辑 开始 --
private fun calculateCarRemarksHeight(value: String): Float {
    // Splitting on newline yields n+1 pieces for n breaks; an empty string gives one empty piece.
    val lines = value.split('\n')
    var totalLines = 0
    val wrapWeight = CAR_REMARKS_WRAP_WEIGHT
    for (line in lines) {
        var lineWidth = 0f
        for (ch in line) {
            lineWidth += if (isChinese(ch)) 1f else 0.5f
        }
        // An empty line still counts as one row; 30 ideographs give 30/26, rounded up to 2 rows,
        // while 30 ASCII characters give 15/26, so 1 row.
        val wrapped = if (lineWidth == 0f) 1 else ceil(lineWidth / wrapWeight).toInt()
        totalLines += wrapped
    }
    val padding = 50
    // Each row adds 26, each gap between rows adds 5, plus a fixed 50; two rows give 52 + 5 + 50 =
    // 107.
    val textHeight = totalLines * 26 + (totalLines - 1) * 5 + padding
    // Floored at 150 then halved, so the box is at least 75 dp; 107 becomes 150 and then 75, while
    // six rows give 231, so 115.5.
    return max(textHeight, 150) / 2f
}

/**
 * Only the range U+4E00 to U+9FA5 counts as full width; punctuation, fullwidth symbols and other
 * scripts count as half.
 */
private fun isChinese(c: Char): Boolean = c in '\u4E00'..'\u9FA5'
// -- 高度计算逻辑 结束 --
