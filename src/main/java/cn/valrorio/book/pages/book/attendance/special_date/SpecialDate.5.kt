package cn.valrorio.book.pages.book.attendance.special_date

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

// One row of the special date list: the date text opens the editor, the icon on the right deletes it.
@Composable
private fun SpecialDateItemRow(
    date: String,
    onModify: () -> Unit,
    onDelete: () -> Unit
) {
    // Collected as state so the delete icon switches variant when dark mode changes.
    val isDarkMode by displayService.isDarkMode().collectAsState()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 5.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // At 92 percent width, centred by the outer row, about 4 percent is left free on each
        // side.
        Row(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .height(50.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1 gives the date all the width left after the fixed 35 dp delete box, so a
            // long date is cut with an ellipsis and never pushes the icon out. Click comes before
            // padding, so the padding is tappable too.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(50.dp)
                    .clickable(onClick = onModify)
                    .padding(start = 10.dp, end = 10.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                Text(
                    text = date,
                    color = colorResource(R.color.color_000000),
                    fontSize = displayService.getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            // The 35 by 45 dp box is the delete tap area, much larger than the 15 dp icon inside
            // it.
            Box(
                modifier = Modifier
                    .size(35.dp, 45.dp)
                    .clickable(onClick = onDelete),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(if (isDarkMode) R.drawable.delete_white else R.drawable.delete),
                    contentDescription = null,
                    modifier = Modifier.size(15.dp)
                )
            }
        }
    }
}
