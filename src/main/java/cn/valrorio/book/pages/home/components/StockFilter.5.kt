package cn.valrorio.book.pages.home.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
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

// This part of the file holds the stock filter's selected-items row: a scrolling list of
// selected tags, a spacer and a clear button. Members it uses that other parts declare:
//   @Composable private fun StockSelectedTag(s: String, function: () -> Unit)
//   @Composable private fun Modifier.clickablePressed(color: Color, shape: RoundedCornerShape = ..., function: () -> Unit): Modifier
//   private fun getSelectedText(item: StockSelectedItem, currentLoan: List<String>): String
@Composable
private fun StockFilterSelectedRow(
    selectedList: List<StockSelectedItem>,
    currentLoan: List<String>,
    onRemoveSelectedClick: (index: Int) -> Unit,
    onClearClick: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .height(30.dp)
            .background(colorResource(id = R.color.color_F0F0F0))
            .clip(RoundedCornerShape(0.dp)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted row takes only the width left after the fixed 30dp clear button, so long
        // tag lists scroll sideways and never push the button off the row.
        Row(
            modifier = Modifier.weight(1f)
                .horizontalScroll(
                    rememberScrollState()
                ), verticalAlignment = Alignment.CenterVertically
        ) {
            selectedList.forEachIndexed { index, selected ->
                val s = getSelectedText(selected, currentLoan)
                // The callback gets the tag's position in selectedList as of this composition, not
                // an id, so removal works by index.
                StockSelectedTag(s) { onRemoveSelectedClick(index) }
            }
            // Leaves 30dp of empty space after the last tag inside the scrolled content. It is
            // still drawn when selectedList is empty.
            Spacer(modifier = Modifier.width(30.dp))
        }
        // The 30dp square fills the full 30dp row height, and its pressed colour matches the row
        // background.
        Box(
            modifier = Modifier.size(30.dp).clickablePressed(
                colorResource(R.color.color_F0F0F0),
                function = onClearClick
            ),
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
