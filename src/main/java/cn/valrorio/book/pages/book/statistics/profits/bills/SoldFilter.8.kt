package cn.valrorio.book.pages.book.statistics.profits.bills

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
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R

// Scrollable strip of the selected filter tags, followed by a button that clears them all.
@Composable
private fun SoldFilterSelectedRow(
    selectedList: List<SoldSelectedItem>,
    currentLoan: List<String>,
    onRemoveSelectedClick: (Int) -> Unit,
    onClearClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp)
            .background(colorResource(R.color.color_F0F0F0)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Weight 1 gives the tags only the width the fixed 30dp clear button leaves over, and
        // horizontal scrolling lets a long selection overflow without pushing that button off
        // screen.
        Row(
            modifier = Modifier
                .weight(1f)
                .horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            selectedList.forEachIndexed { index, item ->
                SoldSelectedTag(
                    getSelectedText(item, currentLoan)
                ) {
                    // The callback receives the tag's position in selectedList, not the item
                    // itself, so the caller must remove by index against this same list order.
                    onRemoveSelectedClick(index)
                }
            }
            // The trailing gap keeps the last tag from ending flush against the clear button when
            // scrolled to the end.
            Spacer(modifier = Modifier.width(30.dp))
        }
        Box(
            modifier = Modifier
                .size(30.dp)
                .pressClickable(
                    colorResource(R.color.color_F0F0F0)
                ) {
                    onClearClick()
                },
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(id = R.drawable.delete_old),
                contentDescription = null,
                modifier = Modifier.size(14.dp)
            )
        }
    }
}
