/*
 * Renders a bar of selected tags: a scrollable row of removable chips, followed by a clear-all
 * button pinned at the right edge. SelectedTagsBar walks the items and hands each one to
 * SelectedTagChip. A tap on a chip reports that item's list index through onRemoveClick, and a tap
 * on the clear button calls onClearClick. Each chip shows one or several single-line texts, cut
 * off with an ellipsis, using a font size scaled by the display service.
 */
package cn.valrorio.book.pages.book.customer.customer.components.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

@Composable
fun SelectedTagsBar(
    items: List<SelectedTagItem> = emptyList(),
    modifier: Modifier = Modifier,
    onRemoveClick: (Int) -> Unit = {},
    onClearClick: () -> Unit = {}
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(30.dp)
            .background(colorResource(id = R.color.color_F0F0F0)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives this scrolling row all the width left after the 30dp clear box. The box
        // therefore stays visible however many chips there are, and any overflow scrolls instead.
        Row(
            modifier = Modifier
                .weight(1f)
                .height(30.dp)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The index passed back is the chip's position in the current items list, so tapping
            // the third chip calls onRemoveClick(2). Callers must remove by position in that same
            // list.
            items.forEachIndexed { index, item ->
                // Items without a key fall back to a key built from position and texts
                key(item.key.ifBlank { "${index}_${item.texts.joinToString("_")}" }) {
                    SelectedTagChip(
                        item = item,
                        onClick = { onRemoveClick(index) }
                    )
                }
            }
            // Adds 30dp of empty space after the last chip, which is reached only when the row is
            // scrolled to its end.
            Spacer(
                modifier = Modifier
                    .width(30.dp)
                    .height(30.dp)
            )
        }

        // The whole 30dp square is the tap target for clearing, although the icon is only 14dp.
        Box(
            modifier = Modifier
                .size(30.dp)
                .background(colorResource(id = R.color.color_F0F0F0))
                .clickable(onClick = onClearClick),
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

@Composable
private fun SelectedTagChip(
    item: SelectedTagItem,
    onClick: () -> Unit
) {
    // Modifier order matters here. The first padding separates chips and lies outside the clip,
    // background and click area. The later horizontal padding sits inside the white, clickable
    // shape, so the whole chip, close icon included, is tappable.
    Row(
        modifier = Modifier
            .padding(start = 10.dp)
            .height(22.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(colorResource(id = R.color.color_FFFFFF))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With several texts, all of them share one 180dp cap. weight(1f, fill = false) lets short
        // texts keep their natural width, while long ones shrink and ellipsize instead of pushing
        // later texts out. Each text except the last gets a 5dp gap after it.
        if (item.texts.size > 1) {
            Row(
                modifier = Modifier.widthIn(max = 180.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                item.texts.forEachIndexed { index, text ->
                    Text(
                        text = text,
                        modifier = Modifier
                            .weight(1f, fill = false)
                            .padding(end = if (index == item.texts.lastIndex) 0.dp else 5.dp),
                        color = colorResource(id = R.color.color_000000),
                        fontSize = getDisplayService().getFontSize(11f).sp,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1
                    )
                }
            }
        } else {
            // An empty texts list also lands here and renders an empty string, so the chip shows
            // only its close icon.
            Text(
                text = item.texts.firstOrNull().orEmpty(),
                modifier = Modifier.widthIn(max = 180.dp),
                color = colorResource(id = R.color.color_000000),
                fontSize = getDisplayService().getFontSize(11f).sp,
                textAlign = TextAlign.Start,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
        }

        // The close icon has no click handler or description of its own; a tap on it is handled by
        // the chip's clickable row.
        Image(
            painter = painterResource(id = R.drawable.close),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 6.dp)
                .size(9.dp)
        )
    }
}
