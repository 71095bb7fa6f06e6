package cn.valrorio.discover.pages.discover.wholesale.wholesale

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.services.displayService
import cn.valrorio.discover.R

// Filter panel of the wholesale screen: the location and search row with an optional
// publish button, the selector row, and the removable chips of the current selection.
@Composable
private fun WholesaleFilterPanel(
    param: WholesaleParam,
    showPublishButton: Boolean,
    selectedList: List<WholesaleSelectedItem>,
    selectedScrollState: ScrollState,
    onLocationClick: () -> Unit,
    onBrandClick: () -> Unit,
    onPriceClick: () -> Unit,
    onEnvironmentalClick: () -> Unit,
    onFilterClick: () -> Unit,
    onSearchChange: (String) -> Unit,
    onSearchSubmit: ((String) -> Unit)?,
    onSearchBlur: ((String) -> Unit)?,
    onPublishClick: () -> Unit,
    onRemoveSelected: (String) -> Unit,
    onClearSelected: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(wholesaleThemeColor("#FFFFFF"))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp)
                .background(wholesaleThemeColor("#FFFFFF")),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A blank location shows "全国". Long names are capped at 95 dp. Only the end corners
            // are rounded because this button sits flush with the start edge.
            FilterButton(
                text = param.location.ifBlank { "全国" },
                modifier = Modifier
                    .widthIn(max = 95.dp)
                    .fillMaxHeight(),
                shape = RoundedCornerShape(
                    topStart = 0.dp,
                    topEnd = 3.dp,
                    bottomEnd = 3.dp,
                    bottomStart = 0.dp
                ),
                contentPadding = PaddingValues(start = 15.dp, end = 5.dp),
                onClick = onLocationClick
            )
            // Takes the width left over by the location button and the optional publish button.
            // The end padding drops to 10 dp when the publish button follows, because that button
            // adds its own 15 dp margin.
            SearchInputBar(
                modifier = Modifier
                    .weight(1f)
                    .padding(
                        start = 8.dp,
                        end = if (showPublishButton) 10.dp else 15.dp
                    ),
                keyword = param.search,
                height = 32.dp,
                dense = false,
                placeholder = "快速搜索车辆",
                placeholderColor = wholesaleThemeColor("#F0F0F0"),
                textColor = wholesaleThemeColor("#8B8B8B"),
                searchColor = wholesaleThemeColor("#272727"),
                cancelTextColor = wholesaleThemeColor("#8B8B8B"),
                onSearchChange = onSearchChange,
                onSearch = onSearchSubmit,
                onKeyboardHide = onSearchBlur
            )
            if (showPublishButton) {
                // Modifier order matters here. The outer 15 dp end margin comes before clip and
                // background, so it stays outside the red pill and is not clickable. The
                // horizontal padding comes after, so it sits inside the pill. A 15 dp corner
                // radius on a 29 dp height gives fully round ends.
                Box(
                    modifier = Modifier
                        .padding(end = 15.dp)
                        .height(29.dp)
                        .clip(RoundedCornerShape(15.dp))
                        .background(colorResource(id = R.color.color_C40000))
                        .clickable { onPublishClick() }
                        .padding(horizontal = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "发布批发",
                        color = Color.White,
                        fontSize = displayService.getFontSize(13f).sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp)
                .background(wholesaleThemeColor("#FFFFFF")),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The first and last selectors mirror each other in corner shape, padding and
            // alignment, keeping a 15 dp inset at both row edges. With weight 1f each, all four
            // share the width equally.
            SelectorButton(
                text = "车型",
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(
                    topStart = 0.dp,
                    topEnd = 3.dp,
                    bottomEnd = 3.dp,
                    bottomStart = 0.dp
                ),
                contentPadding = PaddingValues(start = 15.dp, end = 5.dp),
                horizontalArrangement = Arrangement.Start,
                onClick = onBrandClick
            )
            SelectorButton(
                text = "价格",
                modifier = Modifier.weight(1f),
                onClick = onPriceClick
            )
            SelectorButton(
                text = "排放标准",
                modifier = Modifier.weight(1f),
                onClick = onEnvironmentalClick
            )
            SelectorButton(
                text = "筛选",
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(
                    topStart = 3.dp,
                    topEnd = 0.dp,
                    bottomEnd = 0.dp,
                    bottomStart = 3.dp
                ),
                contentPadding = PaddingValues(start = 5.dp, end = 15.dp),
                horizontalArrangement = Arrangement.End,
                onClick = onFilterClick
            )
        }

        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(id = R.color.color_DCDCDC)
        )

        // The chip row is left out entirely when nothing is selected. The scroll state comes from
        // the caller, so the scroll position is kept while the row is shown.
        if (selectedList.isNotEmpty()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(30.dp)
                    .background(wholesaleThemeColor("#F0F0F0")),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .horizontalScroll(selectedScrollState),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Removal is keyed by the chip text, not its position. Two items with equal
                    // text report the same key.
                    selectedList.forEach { item ->
                        SelectedChip(
                            text = item.text,
                            onRemove = { onRemoveSelected(item.text) }
                        )
                    }
                    // Leaves 30 dp after the last chip, the same width as the clear button, so the
                    // scrolled-to-end row finishes with a gap.
                    Spacer(modifier = Modifier.width(30.dp))
                }
                // Sits outside the scrolling row, so the clear-all button stays visible however
                // far the chips are scrolled.
                Box(
                    modifier = Modifier
                        .size(30.dp)
                        .clickable { onClearSelected() },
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
    }
}
