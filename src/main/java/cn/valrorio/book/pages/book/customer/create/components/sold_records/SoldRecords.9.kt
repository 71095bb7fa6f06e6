package cn.valrorio.book.pages.book.customer.create.components.sold_records

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R

// A sold-record row: a timeline marker with a connecting line, beside the record card.
@Composable
private fun SoldRecordCell(
    map: Map<String, Any>,
    index: Int,
    size: Int,
    onClick: () -> Unit,
) {
    val lineColor = colorResource(R.color.color_8B8B8B)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .width(34.dp)
                .fillMaxHeight(),
        ) {
            // The line starts at the marker for the first item and ends at it for the last.
            if (size > 1) Canvas(modifier = Modifier.fillMaxSize()) {
                // Inside the Canvas, `this.size` is the drawing area, while the bare `size` below
                // is still the item count parameter.
                val x = this.size.width / 2

                val startY = if (index == 0)
                    // 10dp is the marker's center: 4dp top padding plus half of its 12dp size.
                    10.dp.toPx()
                else
                    0f

                val endY = if (index == size - 1)
                    10.dp.toPx()
                else
                    this.size.height

                drawLine(
                    color = lineColor,
                    start = Offset(x, startY),
                    end = Offset(x, endY),
                    strokeWidth = 1.dp.toPx(),
                )
            }

            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 4.dp)
                    .size(12.dp)
                    .clip(shape = RoundedCornerShape(6.dp))
                    .border(
                        width = 2.dp,
                        color = colorResource(R.color.color_C40000),
                        shape = RoundedCornerShape(6.dp)
                    )
                    .background(colorResource(R.color.color_FFFFFF))
            )
        }

        SoldRecordCard(
            map = map,
            modifier = Modifier
                .weight(1f)
                .padding(bottom = if (index < size - 1) 10.dp else 0.dp)
                .clickable(onClick = onClick)
        )
    }
}
