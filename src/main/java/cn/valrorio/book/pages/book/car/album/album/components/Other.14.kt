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

// Lays out `count` cells in rows of four; the last row is padded with spacers.
@Composable
fun FourColumnGrid(
    count: Int,
    content: @Composable (index: Int, cellWidth: Dp) -> Unit
) {
    BoxWithConstraints {
        val hGap = 8.dp
        // Four cells share a row with three gaps between them. For example, a maxWidth of 360dp
        // gives (360 - 24) / 4 = 84dp per cell.
        val cellWidth = (maxWidth - hGap * 3) / 4

        Column(
            modifier=Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(hGap)
        ) {
            // Ceiling division, so a partial last row still gets drawn: 5 items give 2 rows. A
            // count of zero or less gives no rows.
            val rowCount = (count + 3) / 4
            for (row in 0 until rowCount) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(hGap),
                    verticalAlignment = Alignment.Top
                ) {
                    for (column in 0 until 4) {
                        val index = row * 4 + column
                        if (index < count) {
                            Box(
                                modifier = Modifier.width(cellWidth),
                                contentAlignment = Alignment.TopStart
                            ) {
                                content(index, cellWidth)
                            }
                        } else {
                            // Fills each empty slot in the last row with a cell-width spacer, so
                            // every row keeps four slots.
                            Spacer(modifier = Modifier.width(cellWidth))
                        }
                    }
                }
            }

        }

    }
}
