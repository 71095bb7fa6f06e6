package cn.valrorio.book.pages.book.car.album.album.components

import android.view.MotionEvent
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

fun invokeOtherVideoCardCallback(function: (String) -> Unit, s: String) {
    function(s)
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun AddOtherImageCard(
    width: Dp,
    onTouchStateChange: (Boolean) -> Unit,
    onClick: () -> Unit
) {
    // Reports the pressed state without consuming the event, so clickable still gets it.
    val touchHandler = remember(onTouchStateChange) {
        { event: MotionEvent ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> onTouchStateChange(true)
                // CANCEL also clears the pressed state, so it cannot stay stuck when a parent
                // takes over the gesture.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onTouchStateChange(false)
            }
            false
        }
    }

    // Height follows the width at 4:3, so an 88dp-wide card is 66dp tall.
    Box(
        modifier = Modifier
            .width(width)
            .aspectRatio(4f / 3f)
            .clip(RoundedCornerShape(0.dp))
            .pointerInteropFilter(onTouchEvent = touchHandler)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(R.drawable.upload_add),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )
    }
}

@Composable
private fun EmptyOtherRow() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(100.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        // Font size goes through the display service rather than a fixed sp value.
        Text(
            text = "暂无图片",
            color = colorResource(id = R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(12f).sp
        )
        Image(
            painter = painterResource(R.drawable.no_data),
            contentDescription = null,
            modifier = Modifier.size(80.dp)
        )
    }
}

@Composable
private fun FourColumnGrid(
    itemCount: Int,
    modifier: Modifier = Modifier,
    content: @Composable (columnIndex: Int, cellWidth: Dp) -> Unit
) {
    BoxWithConstraints(modifier.fillMaxWidth()) {
        val spacing = 2.dp
        val columns = 4
        // Space left after the three 2dp gaps is split evenly, e.g. a 360dp width gives (360 - 6)
        // / 4 = 88.5dp per cell.
        val cellWidth = (maxWidth - spacing * (columns - 1)) / columns
        // Rounds up so a partial last row still gets drawn: 9 items give 3 rows, and 0 items give
        // 0 rows, so nothing is laid out.
        val rows = (itemCount + columns - 1) / columns

        Column(verticalArrangement = Arrangement.spacedBy(spacing)) {
            repeat(rows) { row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(spacing),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    repeat(columns) { col ->
                        val index = row * columns + col
                        if (index < itemCount) {
                            // The first argument is the flat item index (row * 4 + col), not the
                            // column within the row.
                            content(index, cellWidth)
                        } else {
                            // Empty cells in the last row are padded with spacers so the filled
                            // cells keep the same widths and positions as the full rows above.
                            Spacer(Modifier.width(cellWidth))
                        }
                    }
                }
            }
        }
    }
}
