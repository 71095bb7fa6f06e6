package cn.valrorio.discover.pages.discover.market.publish

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.discover.R
import kotlin.math.ceil
import kotlin.ranges.coerceAtLeast

@Composable
private fun RemarksEditor(value: String, onChange: (String) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(start = 12.5.dp, end = 12.5.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val textStyle = TextStyle(
            color = colorResource(R.color.color_333333),
            fontSize = 13.sp,
            lineHeight = 15.sp
        )
        val editorModifier = Modifier
            .fillMaxWidth()
            .height(remarksInputHeightDp(value).dp)
            .clip(RoundedCornerShape(2.5.dp))
            .background(colorResource(R.color.color_F5F5F5))
            .padding(10.dp)
        BasicTextField(
            value = value,
            onValueChange = { onChange(it.take(255)) },
            modifier = editorModifier,
            textStyle = textStyle,
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Whitespace-only text also shows the hint.
                    if (value.isBlank()) {
                        Text(
                            text = "其他备注",
                            color = colorResource(R.color.color_C4C4C4),
                            fontSize = 13.sp,
                            lineHeight = 15.sp
                        )
                    }
                    // This is drawn after the hint so typed text sits above it.
                    innerTextField()
                }
            }
        )
    }
}

/** Estimate wrapped lines by CJK-aware char width (CJK = 1 unit, other chars = 0.5). */
private fun remarksInputHeightDp(text: String): Float {
    val cjkCharsPerLine = 26
    val lineHeightPx = 26
    val lineGapPx = 10
    val textVerticalPadding = 25 + 25
    var lines = 0
    text.split('\n').forEach { segment ->
        var width = 0f
        segment.forEach { ch ->
            width += if (ch.code in 0x4E00..0x9FA5) 1f else 0.5f
        }
        // An empty segment, such as a blank line, still counts as one line. 60 CJK chars give
        // ceil(60/26) = 3 lines, so 78 + 20 + 50 = 148, which is 74 dp.
        lines += ceil(width / cjkCharsPerLine).toInt().coerceAtLeast(1)
    }
    val rawHeightPx = lines * lineHeightPx + (lines - 1) * lineGapPx + textVerticalPadding
    // The floor of 120 keeps the box at least 60 dp. Empty text is one line: 26 + 50 = 76, raised
    // to 120, then halved to 60.
    return rawHeightPx.coerceAtLeast(120) / 2f
}
