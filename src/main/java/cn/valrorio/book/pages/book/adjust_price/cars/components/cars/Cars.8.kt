package cn.valrorio.book.pages.book.adjust_price.cars.components.cars

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

// Draws the row of selected filter chips in a scrollable list, each chip showing its
// values and a close icon, plus a clear-all button at the end.
@Composable
private fun SelectedFilterBar(
    selectedList: List<CarsSelectedFilterItem>,
    onRemove: (CarsSelectedFilterItem) -> Unit,
    onClear: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp)
            .background(colorResource(R.color.color_F0F0F0)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight gives the chips only the width left after the fixed 30dp clear button, so long
        // selections scroll instead of pushing the button off screen. The padding comes after
        // horizontalScroll, so it pads the scrolled content and leaves 5dp after the last chip.
        Row(
            modifier = Modifier
                .weight(1f)
                .height(30.dp)
                .horizontalScroll(rememberScrollState())
                .padding(end = 5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With an empty list no chips are drawn, but the clear button is still shown.
            selectedList.forEach { item ->
                val valueTexts = item.selectedValueTexts()
                // The click handler sits after the clip and before the inner padding, so the whole
                // rounded chip removes the item. The 10dp gap outside it is not tappable.
                Row(
                    modifier = Modifier
                        .padding(start = 10.dp)
                        .height(22.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(colorResource(R.color.color_FFFFFF))
                        .clickable { onRemove(item) }
                        .padding(start = 10.dp, end = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Texts are spaced 5dp apart, and the last one gets none because the close
                    // icon adds its own 5dp start padding.
                    valueTexts.forEachIndexed { index, text ->
                        Text(
                            text = text,
                            modifier = Modifier.padding(end = if (index == valueTexts.lastIndex) 0.dp else 5.dp),
                            color = colorResource(R.color.color_000000),
                            fontSize = getDisplayService().getFontSize(11f).sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false
                        )
                    }
                    // The icon has no click handler of its own; tapping anywhere on the chip
                    // removes it.
                    Image(
                        painter = painterResource(R.drawable.close),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(start = 5.dp)
                            .size(9.dp)
                    )
                }
            }
        }
        Row(
            modifier = Modifier
                .width(30.dp)
                .height(30.dp)
                .background(colorResource(R.color.color_F0F0F0))
                .clickable { onClear() },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(R.drawable.delete_old),
                contentDescription = null,
                modifier = Modifier.size(14.dp)
            )
        }
    }
}
