package cn.valrorio.finance.pages.bookset.stat.assistcheck.components.subject

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.LoadMore
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.finance.R

// Footer item of the subject list: loading hint, or an end marker once the last page is reached.
@Composable
private fun LazyItemScope.assistcheckSubjectLoadMore(
    hasMore: Boolean,
    subjects: List<*>,
    pageInfo: SubjectPageInfo,
) {
    // The end text appears only when pageInfo.lastPage is set. Otherwise the second message is
    // empty. An empty subject list is passed as isFind = false.
    LoadMore(
        hasMore = hasMore,
        isFind = subjects.isNotEmpty(),
        loadMessage = listOf("正在拼命拉取...", if (pageInfo.lastPage) "-- 没有更多了 --" else "")
    )
}
@Composable
private fun SearchRow(
    keyword: String,
    onKeywordChange: (String) -> Unit,
    onSearch: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both submitting and cancelling run onSearch, so clearing the box re-runs the search with
        // whatever keyword the caller holds. The text itself is kept only by the caller through
        // onKeywordChange.
        SearchInputBar(
            hint = "快速搜索",
            it = keyword,
            modifier = Modifier
                .weight(1f)
                .padding(start = 15.dp, end = 15.dp),
            backColor = colorResource(R.color.color_F0F0F0),
            imeAction = ImeAction.Search,
            onTextChanged = onKeywordChange,
            onSearch = { onSearch() },
            onCancel = { onSearch() }
        )
    }
}
@Composable
private fun FilterRow(
    categoryName: String,
    sdate: String,
    edate: String,
    onItemPickerClick: () -> Unit,
    onStartDateClick: () -> Unit,
    onEndDateClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A blank category name shows as "全部". The fixed 87.5dp width keeps the date buttons'
        // share steady whatever the name length.
        FilterButton(
            Modifier
                .padding(start = 15.dp, end = 10.dp)
                .width(87.5.dp)
                .height(30.dp),
            categoryName.ifBlank { "全部" },
            14f,
            45f,
            onItemPickerClick
        )

        Row(
            modifier = Modifier
                .weight(1f)
                .height(45.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both date buttons take weight 1f, so they split the space left after the category
            // button equally.
            DateButton(
                Modifier
                    .weight(1f)
                    .height(30.dp),
                sdate.toPeriodText(),
                onStartDateClick
            )
            // This draws a 5dp by 1.5dp dash between the dates, taking 15dp with its padding.
            Spacer(
                modifier = Modifier
                    .padding(start = 5.dp, end = 5.dp)
                    .width(5.dp)
                    .height(1.5.dp)
                    .background(color = colorResource(R.color.color_333333))
            )
            DateButton(
                Modifier
                    .padding(end = 15.dp)
                    .weight(1f)
                    .height(30.dp),
                edate.toPeriodText(),
                onEndDateClick
            )
        }
    }
    // The divider is a sibling of the Row, not inside it, so where it lands depends on the
    // caller's layout. In a Column it sits under the filter bar.
    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC)
    )
}
