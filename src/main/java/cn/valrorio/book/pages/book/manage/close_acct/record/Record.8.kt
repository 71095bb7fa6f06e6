package cn.valrorio.book.pages.book.manage.close_acct.record

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

// This file holds part of the record screen's composables: the item click
// handler, the status button, the date range line and the empty-state view.

// Reports the item's toggled closed state.
private fun toggleClosed(
    onItemClick: (Boolean) -> Unit,
    item: RecordItemState,
) {
    // Passes the opposite of the current state, so the callback gets the state to switch to, not
    // the one shown.
    onItemClick(!item.closed)
}

@Composable
private fun RecordStatusButton(
    closed: Boolean,
    redColor: Color,
    onClick: () -> Unit,
) {
    // Padding comes before background, border and clickable, so the 8dp gap stays outside the pill
    // and is not tappable. A corner radius of 15dp is half the 30dp height, which gives fully
    // rounded ends.
    val boxModifier = Modifier
        .padding(start = 8.dp)  // 8dp的space
        .width(60.dp)
        .height(30.dp)
        .background(
            color = if (closed) Color.Transparent else redColor,
            shape = RoundedCornerShape(15.dp),
        )
        .border(
            width = 1.dp,
            color = redColor,
            shape = RoundedCornerShape(15.dp),
        )
        .clickable(onClick = onClick)

    Box(
        modifier = boxModifier,
        contentAlignment = Alignment.Center,
    ) {
        // A closed record shows an outlined button with red text. An open one shows a filled red
        // button with white text.
        Text(            text = if (closed) "解封" else "封账",
            color = if (closed) redColor else Color.White,
            fontSize = getDisplayService().getFontSize(12f).sp,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun RecordRangeLine(
    title: String,
    range: RecordRange,
    color: Color,
) {
    val fontSize = getDisplayService().getFontSize(12f).sp
    val lineHeight = getDisplayService().getFontSize(13f).sp

    // Kept to one unwrapped line. Auto-size shrinks the 12 size in 0.5sp steps down to the 8 size,
    // then clips whatever still does not fit.
    Text(
        text = "$title ${range.sdate} - ${range.edate}",
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 1.dp),
        color = color,
        autoSize = TextAutoSize.StepBased(
            minFontSize = getDisplayService().getFontSize(8f).sp,
            maxFontSize = fontSize,
            stepSize = 0.5.sp,
        ),
        fontSize = fontSize,
        lineHeight = lineHeight,
        overflow = TextOverflow.Clip,
        softWrap = false,
        maxLines = 1,
    )
}

@Composable
private fun EmptyRecord(placeholderColor: Color) {
    // The fixed 400dp height keeps the empty state from collapsing.
    Column(
        modifier = Modifier.fillMaxWidth().height(400.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            modifier = Modifier
                .padding(top = 100.dp)
                .size(125.dp),
            painter = painterResource(R.drawable.no_data),
            contentDescription = null,
            colorFilter = ColorFilter.tint(placeholderColor),
        )

        Text(
            modifier = Modifier.padding(top = 10.dp),
            text = "暂无封账记录",
            color = placeholderColor,
            fontSize = getDisplayService().getFontSize(14f).sp,
        )
    }
}
