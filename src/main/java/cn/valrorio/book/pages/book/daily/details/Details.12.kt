package cn.valrorio.book.pages.book.daily.details

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

// Selected tags as removable chips in a scrolling row, plus a button that clears them all.
@Composable
private fun DailyDetailsSelectedRow(
    selectedList: List<DetailsDailySelectedTag>,
    onRemoveSelected: (DetailsDailySelectedTag) -> Unit,
    onClearSelected: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp)
            .background(colorResource(R.color.color_F0F0F0)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the chips only the width left after the fixed 30dp clear button, and
        // horizontalScroll lets extra chips scroll instead of pushing that button off the row.
        Row(
            modifier = Modifier
                .weight(1f)
                .horizontalScroll(rememberScrollState())
                .height(30.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // An empty list leaves only the spacer, and the clear button still shows.
            selectedList.forEach { item ->
                Row(
                    modifier = Modifier
                        .padding(start = 10.dp)
                        .height(22.dp)
                        .background(colorResource(R.color.color_FFFFFF), RoundedCornerShape(3.dp))
                        .clickable { onRemoveSelected(item) }
                        .padding(horizontal = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = item.texts.joinToString(separator = "  "),
                        color = colorResource(R.color.color_000000),
                        fontSize = getDisplayService().getFontSize(11f).sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Image(
                        painter = painterResource(R.drawable.close),
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .size(9.dp),
                        contentDescription = null
                    )
                }
            }
            // Trailing 30dp inside the scrolling content, so the last chip can scroll clear of the
            // row's end.
            Spacer(modifier = Modifier.width(30.dp))
        }
        // A 30dp square matching the row height, so the whole cell is the tap target.
        Box(
            modifier = Modifier
                .size(30.dp)
                .clickable { onClearSelected() },
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(R.drawable.delete_old),
                modifier = Modifier.size(14.dp),
                contentDescription = null
            )
        }
    }
}
