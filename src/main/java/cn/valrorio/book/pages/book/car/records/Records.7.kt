package cn.valrorio.book.pages.book.car.records

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService
import coil.compose.AsyncImage

@Composable
private fun RecordsRateRow(value: Int, heartMode: Boolean) {
    Row(
        modifier = Modifier.padding(top = 2.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Always draws five symbols. A value of 3 fills the first three (indices 0–2); a value of
        // 0 or less fills none, and 5 or more fills all five.
        repeat(5) { index ->
            val filled = index < value
            Text(
                text = when {
                    heartMode && filled -> "❤"
                    heartMode -> "♡"
                    filled -> "★"
                    else -> "☆"
                },
                color = if (filled) colorResource(R.color.color_C40000) else colorResource(R.color.color_C4C4C4),
                fontSize = displayService.getFontSize(14f).sp,
                modifier = Modifier.padding(end = 2.dp)
            )
        }
    }
}

@Composable
private fun RecordsImageThumb(
    url: String,
    index: Int,
    all: List<String>,
    onTap: (Int, List<String>) -> Unit
) {
    val modifier = Modifier
        .padding(top = 2.5.dp, end = 2.5.dp, bottom = 2.5.dp)
        .size(32.5.dp)
    // Keying remember on onTap, index and all keeps the same click lambda across recompositions,
    // and swaps it whenever any of the three changes, so a tap never reports a stale position or
    // list.
    val onClick = remember(onTap, index, all) { { onTap(index, all) } }
    AsyncImage(
        model = recordThumbUrl(url),
        contentDescription = null,
        modifier = modifier.clickable(onClick = onClick),
        contentScale = ContentScale.Crop
    )
}

@Composable
private fun RecordsRightArea(item: BillRecordItem) {
    Column(
        modifier = Modifier
            .width(110.dp)
            .padding(end = 10.dp),
        verticalArrangement = Arrangement.Bottom,
        horizontalAlignment = Alignment.End
    ) {
        RecordsSideText(item.person, item.isNew)
        RecordsSideText(item.updateTime, item.isNew, autoScale = true)
        // The extra line is shown only when sys is true. The Bottom arrangement keeps the stack
        // aligned to the column's bottom edge.
        if (item.sys) {
            RecordsSideText("使用自动记账功能", item.isNew)
        }
    }
}

@Composable
private fun RecordsSideText(
    text: String,
    isNew: Boolean,
    autoScale: Boolean = false
) {
    val fontSize = displayService.getFontSize(10f).sp
    val minFontSize = displayService.getFontSize(6f).sp
    // The update time may be wider than the 110dp column. Stepping the font down in 0.5sp steps
    // from the 10-unit size to the 6-unit floor keeps it whole on one line, and anything still too
    // wide is clipped rather than ellipsized.
    if (autoScale) {
        BasicText(
            text = text,
            modifier = Modifier.fillMaxWidth(),
            style = TextStyle(
                color = recordSideTextColor(isNew),
                fontSize = fontSize,
                textAlign = TextAlign.End,
                lineHeight = 13.sp
            ),
            autoSize = TextAutoSize.StepBased(
                minFontSize = minFontSize,
                maxFontSize = fontSize,
                stepSize = 0.5.sp
            ),
            softWrap = false,
            maxLines = 1,
            overflow = TextOverflow.Clip
        )
    } else {
        // Person and other side texts stay on one line and end in an ellipsis instead of
        // shrinking.
        Text(
            text = text,
            modifier = Modifier.fillMaxWidth(),
            color = recordSideTextColor(isNew),
            fontSize = fontSize,
            textAlign = TextAlign.End,
            lineHeight = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
private fun normalItemColor(isRed: Boolean): Color {
    return if (isRed) colorResource(R.color.color_C40000) else colorResource(R.color.color_333333)
}

/**
 * isNew is passed here, so new records show their side text in the highlight red.
 */
@Composable
private fun recordSideTextColor(isRed: Boolean): Color {
    return if (isRed) colorResource(R.color.color_C40000) else colorResource(R.color.color_A9A9A9)
}
