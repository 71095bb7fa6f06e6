package cn.valrorio.book.pages.book.statistics.profits.bills

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.SearchInputBar

//已售账单 筛选条件
data class SoldFilter(
    var beginDate: String,
    var endDate: String,
    var keywords: String,
    var beginAmount: String,
    var endAmount: String,
    var carNumber: String,
    var personIds: List<Int>,
    var personPriceDoorBeginDate: String,
    var personPriceDoorEndDate: String,
)

data class SoldFilterPerson(
    val personId: Int,
    var personName: String,
    var selected: Boolean
)

val labelColor = Color(0xFF666666)
val selectedColor = Color(0xFF005599)  // 更深的蓝色，用于选中状态
val unselectedColor = Color(0xFF4A90E2)  // 更浅的蓝色，用于未选中状态


/**
 * The caller owns the search text; this row only reports edits and submits back through the
 * callbacks.
 */
@Composable
private fun SoldFilterTopRow(
    searchText: String,
    onGetcarPersonClick: () -> Unit,
    onSalePersonClick: () -> Unit,
    onSortClick: () -> Unit,
    onFilterClick: () -> Unit,
    onSearchTextChange: (String) -> Unit,
    onSearchSubmit: (String) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(35.dp)  // 高度为35dp
            .background(color = colorResource(R.color.color_FFFFFF)),

        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // This row has no weight, so it is measured first at its natural width and the weighted
        // search bar takes whatever width is left.
        Row(
            modifier = Modifier.height(35.dp),  // 高度为35dp
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            SoldFilterButton(
                title = "收车人",
                modifier = Modifier.padding(start = 11.dp),
                onSoldFilterSearchClick = onGetcarPersonClick
            )

            SoldFilterButton(
                title = "销售人",
                modifier = Modifier.padding(start = 11.dp),
                onSoldFilterSearchClick = onSalePersonClick
            )

            SoldFilterButton(
                title = "排序",
                modifier = Modifier.padding(start = 11.dp),
                onSoldFilterSearchClick = onSortClick
            )

            // Only the last button gets end padding; with the search bar's 10dp start padding this
            // leaves a 15dp gap.
            SoldFilterButton(
                title = "筛选",
                modifier = Modifier.padding(start = 11.dp, end = 5.dp),
                onSoldFilterSearchClick = onFilterClick
            )
        }



        //搜索框
        SearchInputBar(
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp, end = 10.dp),
            "搜索",
            searchText = searchText,
            onSearchTextChange = onSearchTextChange,
            onSearchSubmit = onSearchSubmit,
            onSearchIconClick = onSearchSubmit,
            searchBorder = colorResource(R.color.color_C40000)
        )

    }
}

/**
 * A null color or weight falls back to black and normal; the top row passes neither, so all four
 * buttons look the same.
 */
@Composable
private fun SoldFilterButton(
    title: String,
    modifier: Modifier = Modifier,
    color: Color? = null,
    weight: FontWeight? = null,
    onSoldFilterSearchClick:()-> Unit
){
    // fillMaxHeight stretches the tap area over the full 35dp row, then wrapContentHeight centers
    // the text inside that height, and wrapContentWidth keeps the width to the text.
    Text(
        text = title,
        fontSize = 13.sp,
        color = color ?: Color.Black,
        fontWeight = weight ?: FontWeight.Normal,
        modifier = modifier
            .wrapContentWidth()
            .fillMaxHeight()
            .wrapContentHeight(Alignment.CenterVertically)
            .pressable(pressedColor = null) {
                onSoldFilterSearchClick()
            }
    )
}
