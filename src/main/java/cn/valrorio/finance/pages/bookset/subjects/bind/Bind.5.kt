package cn.valrorio.finance.pages.bookset.subjects.bind

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R

@Composable
fun BindTab(item: BindTabItem, selected: Boolean, onClick: () -> Unit) {
    // Press state is collected from this source because the default indication is turned off
    // below. The background colour change is the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    Column(
        modifier = Modifier
            .height(43.dp)
            .background(if (pressed) colorResource(R.color.color_pressed) else Color.Transparent)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(horizontal = 10.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = item.name,
            color = colorResource(if (selected) R.color.color_000000 else R.color.color_606060),
            fontSize = getDisplayService().getFontSize(15.0f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The underline is always laid out and only turns transparent when unselected, so
        // switching tabs does not change the tab's height.
        Box(
            modifier = Modifier
                .padding(top = 4.dp)
                .width(32.5.dp)
                .height(4.dp)
                .background(
                    if (selected) colorResource(R.color.color_C40000) else Color.Transparent,
                    RoundedCornerShape(999.dp)
                )
        )
    }
}

@Composable
private fun BindSubList(
    list: List<BindSubItem>,
    tabType: Int,
    linkSub: (BindSubItem) -> SubjectBindItem?,
    onItemClick: (BindSubItem) -> Unit
) {
    if (list.isEmpty()) {
        Box(
            modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0)).padding(top = 125.dp),
            contentAlignment = Alignment.TopCenter
        ) {
            Text(
                text = "暂无项目",
                color = colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(13.0f).sp
            )
        }
    } else {
        LazyColumn(
            modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))
        ) {
            // The index keeps keys unique when names repeat, and the tab type keeps them distinct
            // between tabs. Because the index is part of the key, inserting an item shifts the
            // keys of every item after it.
            itemsIndexed(
                items = list,
                key = { index, sub -> "${tabType}_${index}_${sub.name}" }
            ) { index, sub ->
                val linked = linkSub(sub)
                // The bottom part is shown for unlinked items, and for linked items only at odd
                // indexes.
                BindSubCell(
                    sub = sub,
                    tabType = tabType,
                    linked = linked,
                    showBottom = linked == null || (index % 2 != 0),
                    onClick = { onItemClick(sub) }
                )
            }
            // The footer is added only when the list has items.
            item { BindListFooter() }
        }
    }
}
