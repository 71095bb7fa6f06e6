package cn.valrorio.shop.pages.shop.manage.score.cars

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.CsjText
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.shop.R

@Composable
private fun ScoreCarsFilterBar(
    isMarket: Boolean,
    condition: ScoreCondition,
    selectedList: List<ScoreSelectedItem>,
    searchText: String,
    onSearchTextChange: (String) -> Unit,
    onSearchSubmit: (String) -> Unit,
    onSearchBlur: (String) -> Unit,
    onShopClick: () -> Unit,
    onBrandClick: () -> Unit,
    onCarportClick: () -> Unit,
    onSortClick: () -> Unit,
    onPriceClick: () -> Unit,
    onFilterClick: () -> Unit,
    onRemoveSelected: (Int) -> Unit,
    onClearSelected: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 39.dp minus 5.dp top and 5.dp bottom padding leaves 29.dp for the search bar.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(39.dp)
                .padding(top = 5.dp, bottom = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The text is hoisted: the bar shows searchText, and edits only appear once the caller
            // updates it through onSearchTextChange.
            SearchInputBar(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 15.dp, end = 15.dp),
                hint = "搜索",
                value = searchText,
                fontWeight = FontWeight.Bold,
                cursorColor = Color(0xFFC40000),
                imeAction = ImeAction.Search,
                onValueChange = onSearchTextChange,
                onSearch = onSearchSubmit,
                onBlur = onSearchBlur,
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(38.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // In market mode a fifth button is added. Five 66.dp buttons take 330.dp, four take
            // 264.dp, and SpaceBetween spreads the rest of the row between them.
            if (isMarket) {
                FilterButton("全部", width = 66f, onClick = onShopClick)
            }
            // With no carport in the condition this button reads "车型" and opens the brand picker.
            // Once a carport is set it reads "全部" and opens the carport picker, so label and
            // action always switch together.
            FilterButton(if (condition.carport.isEmpty()) "车型" else "全部", width = 66f, onClick = {
                if (condition.carport.isEmpty()) {
                    onBrandClick()
                } else {
                    onCarportClick()
                }
            })
            FilterButton("排序", width = 66f, onClick = onSortClick)
            FilterButton("价格", width = 66f, onClick = onPriceClick)
            FilterButton("筛选", width = 66f, onClick = onFilterClick)
        }
        // The tag strip and its clear-all button are hidden entirely when nothing is selected.
        if (selectedList.isNotEmpty()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(30.dp)
                    .background(colorResource(id = R.color.color_F0F0F0)),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .height(30.dp)
                        .horizontalScroll(rememberScrollState()),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The index is the tag's position in selectedList at this composition, so the
                    // caller must remove from that same list by position.
                    selectedList.forEachIndexed { index, item ->
                        SelectedTag(item = item, onClick = { onRemoveSelected(index) })
                    }
                    // This trailing 30.dp matches the clear button's width, so the scrolled-to-end
                    // last tag keeps a gap before that button.
                    androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(30.dp))
                }
                Box(
                    modifier = Modifier
                        .width(30.dp)
                        .height(30.dp)
                        .clickable(onClick = onClearSelected),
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

@Composable
private fun FilterButton(title: String, width: Float, onClick: () -> Unit) {
    // Width comes in as a plain Float and is read as dp.
    Box(
        modifier = Modifier
            .width(width.dp)
            .height(38.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        CsjText(
            text = title,
            color = colorResource(id = R.color.color_B2B2B5),
            fontSize = 14.sp,
            maxLines = 1
        )
    }
}

@Composable
private fun SelectedTag(item: ScoreSelectedItem, onClick: () -> Unit) {
    val color = colorResource(id = R.color.score_e37241)
    // The outer 10.dp padding sits outside the border, so adjacent tags are 20.dp apart. The inner
    // padding sits inside the border, around the text and icon.
    Row(
        modifier = Modifier
            .padding(start = 10.dp, end = 10.dp)
            .background(Color.Transparent, RoundedCornerShape(3.dp))
            .border(BorderStroke(0.5.dp, color), RoundedCornerShape(3.dp))
            .padding(start = 5.dp, end = 5.dp, top = 3.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        CsjText(
            text = item.title,
            color = color,
            fontSize = 10.sp,
            maxLines = 1,
            contentPadding = PaddingValues(0.dp)
        )
        Spacer(modifier = Modifier.width(6.dp))
        // Only the 10.dp icon takes the tap; tapping the tag's text does nothing.
        Image(
            painter = painterResource(id = R.drawable.delete1),
            contentDescription = null,
            modifier = Modifier
                .size(10.dp)
                .clickable(onClick = onClick),
            colorFilter = androidx.compose.ui.graphics.ColorFilter.tint(color)
        )
    }
}
