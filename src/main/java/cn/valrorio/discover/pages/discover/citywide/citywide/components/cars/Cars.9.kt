package cn.valrorio.discover.pages.discover.citywide.citywide.components.cars

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.discover.R

@Composable
private fun SelectorButton(
    text: String,
    horizontalArrangement: Arrangement.Horizontal,
    modifier: Modifier = Modifier,
    shape: RoundedCornerShape = RoundedCornerShape(3.dp),
    contentPadding: PaddingValues = PaddingValues(horizontal = 5.dp),
    onClick: () -> Unit
) {
    PressableRow(
        modifier = modifier.fillMaxHeight(),
        shape = shape,
        contentPadding = contentPadding,
        horizontalArrangement = horizontalArrangement,
        onClick = onClick
    ) {
        Text(
            text = text,
            color = citywideCarsThemeColor("#333333"),
            fontSize = displayService.getFontSize(13f).sp
        )
        Image(
            painter = painterResource(id = R.drawable.book_down),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 2.dp)
                .size(10.dp)
        )
    }
}


@Composable
private fun CitywideSelectedTags(list: List<CitywideSelectedItem>, onRemove: (text: String) -> Unit, onClear: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp)
            .background(citywideCarsThemeColor("#F0F0F0")),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight lets the list take whatever width the 30dp clear button leaves, scrolling when
        // the tags overflow.
        LazyRow(
            modifier = Modifier
                .weight(1f)
                .height(30.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Keys come from type, so two items with the same type would make LazyRow throw;
            // removal is reported by text instead, so callers must match on text.
            items(list, key = { it.type }) { item ->
                CitywideSelectedTag(item = item, onClick = { onRemove(item.text) })
            }

            // Tags have only start padding, so this trailing item is the only space after the last
            // tag.
            item {
                Spacer(Modifier.width(1.dp))
            }
        }

        // Same background as the strip, so the clear button reads as part of it.
        PressableRow(
            modifier = Modifier
                .size(30.dp)
                .background(citywideCarsThemeColor("#F0F0F0")),
            horizontalArrangement = Arrangement.Center,
            onClick = onClear
        ) {
            Image(
                painter = painterResource(id = R.drawable.close),
                contentDescription = null,
                modifier = Modifier.size(14.dp)
            )
        }
    }
}

@Composable
fun CitywideSelectedTag(item: CitywideSelectedItem, onClick: () -> Unit) {
    // The first padding sits outside the clip and background as a margin; the second sits inside
    // the white pill. 22dp plus 4dp above and below fills the 30dp strip exactly.
    PressableRow(
        modifier = Modifier
            .padding(start = 10.dp, top = 4.dp, bottom = 4.dp)
            .height(22.dp)
            .clip(shape = RoundedCornerShape(3.dp))
            .background(citywideCarsThemeColor("#FFFFFF"))
            .padding(start = 10.dp, end = 10.dp),
        onClick = onClick
    ) {
        // Long tag text is cut to one line with an ellipsis, so the close icon stays visible.
        Text(
            text = item.text,
            modifier = Modifier.padding(end = 5.dp),
            color = citywideCarsThemeColor("#000000"),
            fontSize = displayService.getFontSize(11f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Image(
            painter = painterResource(R.drawable.close),
            contentDescription = null,
            modifier = Modifier.size(9.dp)
        )
    }
}
