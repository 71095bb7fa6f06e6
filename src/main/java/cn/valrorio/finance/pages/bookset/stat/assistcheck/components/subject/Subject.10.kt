package cn.valrorio.finance.pages.bookset.stat.assistcheck.components.subject

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.finance.R
import cn.valrorio.finance.pages.bookset.stat.components.BooksetStatEmptyState

@Composable
private fun HeaderRow() {
    // Padding comes before background, so the white fill covers only the 30dp-high area inside the
    // padding (45 - 7.5 - 7.5), not the full row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .padding(start = 15.dp, end = 15.dp, top = 7.5.dp, bottom = 7.5.dp)
            .background(colorResource(id = R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The four cells are each 80dp wide, 320dp in all, and SpaceBetween spreads any leftover
        // width between them.
        HeaderSortCell()
        HeaderCell(text = "借方", alignment = Alignment.BottomCenter)
        HeaderCell(text = "贷方", alignment = Alignment.BottomCenter)
        // The last column aligns to the end so it sits against the row's right padding; the others
        // center.
        HeaderCell(text = "方向/余额", alignment = Alignment.BottomEnd)
    }
}

@Composable
private fun HeaderSortCell() {
    Box(
        modifier = Modifier.width(80.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "日期/摘要",
                fontSize = displayService.getFontSize(12.0f).sp,
                color = colorResource(
                    id = R.color.color_333333,
                ),
                lineHeight = displayService.getFontSize(14.0f).sp,
                maxLines = 1
            )
            // The sort icon is decorative, so its null contentDescription keeps it out of
            // accessibility services.
            Image(
                painter = painterResource(id = R.drawable.sort),
                modifier = Modifier
                    .padding(start = 2.5.dp)
                    .align(Alignment.CenterVertically)
                    .size(11.dp),
                contentDescription = null,
                contentScale = ContentScale.Fit
            )
        }
    }
}

@Composable
private fun HeaderCell(
    text: String,
    alignment: Alignment,
) {
    Box(
        modifier = Modifier.width(80.dp),
        contentAlignment = alignment,
    ) {
        // One line only; longer text is cut at the cell's 80dp width.
        Text(
            text = text,
            fontSize = displayService.getFontSize(12.0f).sp,
            color = colorResource(
                id = R.color.color_333333,
            ),
            maxLines = 1,
        )
    }
}

@Composable
private fun EmptyState(isLoading: Boolean) {
    BooksetStatEmptyState(isLoading = isLoading)
}
