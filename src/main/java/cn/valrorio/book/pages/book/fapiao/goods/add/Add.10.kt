package cn.valrorio.book.pages.book.fapiao.goods.add

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

// Private bottom-sheet composable: a dimmed overlay that dismisses on tap, a white panel
// with a title row and a scrollable list of selectable items, each followed by a divider.
@Composable
private fun GoodsPickerPanel(
    state: GoodsPickerState,
    onDismiss: () -> Unit,
    onSelect: (GoodsPickerItem) -> Unit
) {
    // When hidden, nothing is composed, so no overlay blocks taps, and the remembered scroll
    // position is dropped; reopening starts at the top.
    if (!state.visible) return
    Box(modifier = Modifier.fillMaxSize()) {
        // Declared before the panel so it is drawn beneath it and covers the rest of the screen.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.color_59000000))
                .clickable(onClick = onDismiss)
        )
        // The panel is always 60% of the available height, however few items there are.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .fillMaxHeight(0.6f)
                .background(colorResource(R.color.color_FFFFFF)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(46.dp)
                    .background(colorResource(R.color.color_FFFFFF)),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = state.title,
                    color = colorResource(R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = getDisplayService().getFontSize(17f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            // weight(1f) gives the list only the height left under the 46dp title, so long lists
            // scroll inside the panel instead of pushing past it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
            ) {
                // Every item is composed at once rather than lazily, so very long lists cost more
                // to show.
                state.items.forEach { item ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(44.dp)
                            .background(colorResource(R.color.color_FFFFFF))
                            .clickable { onSelect(item) },
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = item.label,
                            color = colorResource(R.color.color_000000),
                            fontSize = getDisplayService().getFontSize(14f).sp,
                            lineHeight = getDisplayService().getFontSize(16f).sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                    // A divider follows every item, including the last.
                    HorizontalDivider(
                        thickness = 0.5.dp,
                        color = colorResource(R.color.color_DCDCDC)
                    )
                }
            }
        }
    }
}
