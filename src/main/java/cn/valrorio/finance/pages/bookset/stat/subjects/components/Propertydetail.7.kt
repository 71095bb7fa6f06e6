package cn.valrorio.finance.pages.bookset.stat.subjects.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.LoadMore
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.finance.R

// Scrollable list of property detail rows followed by a load-more footer.
@Composable
private fun BoxScope.PropertyDetailList(
    lazyListState: LazyListState,
    dataList: List<PropertyDetailRow>,
    goDetail: (item: PropertyDetailRow) -> Unit,
    nuLoadMore: Boolean,
    stats: PropertyDetailPageInfo
) {
    // The content lambda is remembered against the list, callback, loading flag and page info, so
    // it is rebuilt only when one of them changes. A goDetail lambda recreated on every
    // recomposition would rebuild it each time.
    LazyColumn(
        Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        state = lazyListState,
        content = remember<LazyListScope.() -> Unit>(
            dataList,
            goDetail,
            nuLoadMore,
            stats
        ) {
            {
                // The index is part of the key, so rows repeating the same id and vid still get
                // distinct keys.
                itemsIndexed(
                    dataList,
                    key = { m, item -> "${item.id}_${item.vid}_$m" }
                ) { m, _ ->
                    PropertyDetailCard(dataList, goDetail, m)
                }
                item {
                    // The footer is added even when dataList is empty. The end-of-list text is
                    // passed only when stats.lastPage holds.
                    LoadMore(
                        nuLoadMore, dataList.isNotEmpty(), listOf(
                            "正在拼命拉取...",
                            if (stats.lastPage) "-- 没有更多了 --" else "",
                        )
                    )
                }
            }
        }
    )
}

/**
 * Stateless filter bar: the caller owns queryParam and applies every keyword and date change.
 */
@Composable
private fun FilterSearchRow(
    queryParam: PropertyDetailParam, onKeywordChange: (String) -> Unit, onSearch: () -> Unit,
    onStartDateClick: () -> Unit, onEndDateClick: () -> Unit,
) {

    Row(
        Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // This row has no weight, so it is measured first and the search bar gets what is left.
        Row(
            Modifier
                .height(40.dp)
                .padding(
                    start = 15.dp,
                    top = 0.dp,
                    end = 7.5.dp,
                    bottom = 0.dp
                ),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DateButton(queryParam.sdate.toPeriodText(), onStartDateClick)
            // Dash between the two dates: 5dp wide plus 1dp padding on each side, 7dp in all.
            Spacer(
                Modifier
                    .padding(
                        1.dp,
                        0.dp,
                        1.dp,
                        0.dp
                    )
                    .width(5.dp)
                    .height(1.5.dp)
                    .background(colorResource(R.color.color_333333))
            )
            DateButton(queryParam.edate.toPeriodText(), onEndDateClick)
        }

        // Editing goes through onKeywordChange, while both search callbacks run onSearch.
        SearchInputBar(
            Modifier
                .weight(1f)
                .padding(
                    0.dp,
                    0.dp,
                    15.dp,
                    0.dp
                ),
            hint = "搜索",
            text = queryParam.keyword,
            backgroundColor = colorResource(R.color.color_F0F0F0),
            imeAction = ImeAction.Search,
            search = onKeywordChange,
            search1 = { onSearch() },
            search2 = { onSearch() }
        )
    }
}
