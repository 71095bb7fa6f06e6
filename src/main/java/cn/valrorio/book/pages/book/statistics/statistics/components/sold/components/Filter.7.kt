package cn.valrorio.book.pages.book.statistics.statistics.components.sold.components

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
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R

// Horizontally scrollable row of the selected tags, followed by a clear button.
@Composable
private fun SoldSelectedTagBar(
    list: List<SoldSelectedTagItem>,
    onTapTag: (Int) -> Unit,
    onClear: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp)
            .background(colorResource(R.color.color_F0F0F0)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the tags only the width left after the fixed 30dp clear button, so the
        // button stays visible and long tag lists scroll inside this row.
        Row(
            modifier = Modifier
                .weight(1f)
                .height(30.dp)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Callbacks carry the tag's index in list, not the item. With an empty list only the
            // spacer and the clear button show.
            list.forEachIndexed { index, item ->
                SoldSelectedTag(item, { onTapTag(index) })
            }
            // Leaves a 30dp gap after the last tag, so it does not sit flush against the clear
            // button when scrolled to the end.
            Spacer(modifier = Modifier.width(30.dp))
        }
        // A 30dp square, matching the bar height.
        Box(
            modifier = Modifier
                .size(30.dp)
                .clickablePressed(colorResource(R.color.color_F0F0F0), block = onClear),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(id = R.drawable.delete_old),
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                contentScale = ContentScale.Fit,
                colorFilter = ColorFilter.tint(colorResource(R.color.color_333333))
            )
        }
    }
}
