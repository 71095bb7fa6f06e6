package cn.valrorio.book.pages.book.car.album.album.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Lays out a four-column grid of items, with each item's width derived from the available
// width and a fixed spacing. Empty cells in the last row are filled with spacers.
@Composable
fun FourColumnGrid(
    itemCount: Int,
    itemContent: @Composable (index: Int, itemWidth: Dp) -> Unit
) {
    BoxWithConstraints {
        val cols = 4
        val gap = 8.dp
        // Four widths plus three gaps fill the row exactly, so no item overflows. For example,
        // maxWidth 360.dp gives (360 - 24) / 4 = 84.dp per item.
        val itemWidth = (maxWidth - gap * (cols - 1)) / cols

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(gap)
        ) {
            // This rounds the row count up, so a partial last row is still drawn. For example, 9
            // items make 3 rows. A count of zero gives no rows.
            val rows = (itemCount + cols - 1) / cols
            for (row in 0 until rows) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.Top
                ) {
                    for (col in 0 until cols) {
                        // Indices run row by row, left to right.
                        val index = row * cols + col
                        if (index < itemCount) {
                            Box(modifier = Modifier.width(itemWidth), contentAlignment = Alignment.TopStart) {
                                itemContent(index, itemWidth)
                            }
                        } else {
                            Spacer(Modifier.width(itemWidth))
                        }
                    }
                }
            }
        }
    }
}
