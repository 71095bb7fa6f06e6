package cn.valrorio.finance.pages.bookset.stat.balance

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R

val dateButtonContent: @Composable BoxScope.(String) -> Unit = { date ->
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Long dates stay on one line and end in an ellipsis rather than wrapping.
        Text(
            text = date,
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(12f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The arrow is decorative, so screen readers skip it.
        Image(
            painter = painterResource(R.drawable.book_down),
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .padding(start = 2.5.dp)
                .size(11.dp)
        )
    }
}

// Item key built from the item's type, value code and position.
val selectedFilterBarKey: (Int, SelectedItem) -> Any =
    { index, item -> "${item.type}_${item.value.code}_$index" }

@Composable
private fun SelectedFilterBar(
    selectedList: List<SelectedItem>,
    onRemoveSelected: (Int) -> Unit,
    onClearSelected: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp)
            .background(colorResource(R.color.color_F0F0F0)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // weight(1f) gives the chips only the width left over, so the 30dp clear button always
        // stays at the end of the row.
        LazyRow(
            modifier = Modifier
                .weight(1f)
                .height(30.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Keys carry the index, so two items with the same type and code stay distinct, but
            // removing one changes the keys of every item after it. The callback gets the
            // position, not the item.
            itemsIndexed(
                items = selectedList,
                key = selectedFilterBarKey,
            ) { index, selected ->
                SelectedFilterChip(
                    text = selected.value.name,
                    onClick = { onRemoveSelected(index) }
                )
            }
        }
        PressableBox(
            modifier = Modifier
                .width(30.dp)
                .height(30.dp),
            color = colorResource(R.color.color_F0F0F0),
            onClick = onClearSelected,
            content = clearSelectedContent
        )
    }
}

@Composable
private fun SelectedFilterChip(
    text: String,
    onClick: () -> Unit,
) {
    // The clip comes after the padding and height, so the rounded corners fit the 22dp chip and
    // not its start gap.
    PressableBox(
        modifier = Modifier
            .padding(start = 10.dp)
            .height(22.dp)
            .clip(RoundedCornerShape(3.dp)),
        color = colorResource(R.color.color_FFFFFF),
        onClick = onClick,
        content = { selectedFilterChipContent(text) }
    )
}
