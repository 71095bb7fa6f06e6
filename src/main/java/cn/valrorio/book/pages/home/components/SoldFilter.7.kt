package cn.valrorio.book.pages.home.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R

// Draws the selected-item tags in a horizontally scrolling row,
// followed by a clear button.
@Composable
private fun SoldFilterSelectedRow(
    selectedList: List<SoldSelectedItem>,
    currentLoan: List<String>,
    onRemoveSelectedClick: (Int) -> Unit,
    onClearClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp)
            .background(colorResource(R.color.color_F0F0F0))
            .clip(RoundedCornerShape(0.dp)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // weight(1f) gives the scrolling tags only the width left after the fixed 30dp clear
        // button, so the button stays pinned at the right edge however many tags there are.
        Row(
            modifier = Modifier
                .weight(1f)
                .horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The index passed to onRemoveSelectedClick is the tag's position in selectedList as
            // drawn now, so the caller must remove from that same list.
            selectedList.forEachIndexed { index, item ->
                SoldSelectedTag(
                    item.getSelectedText(currentLoan),
                    { onRemoveSelectedClick(index) }
                )
            }
            // Trailing 30dp gap keeps the last tag from sitting flush against the clear button
            // when scrolled fully to the end.
            Spacer(modifier = Modifier.width(30.dp))
        }
        // Square 30dp tap target matching the row height.
        Box(
            modifier = Modifier
                .size(30.dp)
                .clickablePressed(colorResource(R.color.color_F0F0F0), onClick = onClearClick),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(R.drawable.delete_old),
                contentDescription = null,
                modifier = Modifier.size(14.dp)
            )
        }
    }
}
