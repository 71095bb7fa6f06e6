package cn.valrorio.book.pages.book.car.album.album.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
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

// Lays out `total` cells in rows of four equal-width columns; empty slots in the last row are filled with spacers.
@Composable fun BoxWithConstraintsScope.fourColumnGridCells(
    total: Int,
    content: @Composable (index: Int, w: Dp) -> Unit
) {
    val colCount = 4
    val spacing = 8.dp
    // Three 8dp gaps are taken out before dividing, so four cells plus gaps fill the width
    // exactly: 360dp gives (360 - 24) / 4 = 84dp.
    val itemW = (maxWidth - spacing * (colCount - 1)) / colCount

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(spacing)
    ) {
        // Rounds up so a partial last row still renders: 9 cells give 3 rows; 0 gives none.
        val rows = (total + colCount - 1) / colCount
        repeat(rows) { row ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(spacing),
                verticalAlignment = Alignment.Top
            ) {
                repeat(colCount) { col ->
                    val idx = row * colCount + col
                    if (idx < total) {
                        Box(Modifier.width(itemW), Alignment.TopStart) { content(idx, itemW) }
                    } else {
                        // Keeps last-row cells aligned with the columns above.
                        Spacer(Modifier.width(itemW))
                    }
                }
            }
        }
    }
}
