package cn.valrorio.finance.pages.bookset.stat.subjects

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.finance.R

/**
 * The filter strip is a fixed 40 dp row of the start date, a dash, the end date and a keyword box.
 * It holds no state: every value comes from subjectParam and every change goes back out through a
 * callback.
 */
@Composable
private fun SubjectsFilterRow(
    subjectParam: SubjectParam,
    onStartDateClick: () -> Unit,
    onEndDateClick: () -> Unit,
    onKeywordChange: (String) -> Unit,
    onSearch: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier.height(40.dp).padding(start = 15.dp, end = 7.5.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            DateButton(
                text = subjectParam.sdate.toPeriodText(),
                onClick = onStartDateClick
            )
            // This spacer is the short 5 by 1.5 dp dash drawn between the start and end date
            // buttons. Its 1 dp side padding keeps it off the buttons.
            Spacer(
                modifier = Modifier
                    .padding(start = 1.dp, end = 1.dp)
                    .width(5.dp)
                    .height(1.5.dp)
                    .background(colorResource(id = R.color.color_333333))
            )
            DateButton(
                text = subjectParam.edate.toPeriodText(),
                onClick = onEndDateClick
            )
        }
        // The weight(1f) gives the search bar all width left after the date range row, which takes
        // only what its buttons need. The search key and the field's own search action both call
        // the same onSearch.
        SearchInputBar(
            modifier = Modifier.weight(1f).padding(end = 15.dp),
            hint = "搜索",
            value = subjectParam.keyword,
            backgroundColor = colorResource(id = R.color.color_F0F0F0),
            imeAction = ImeAction.Search,
            onValueChange = onKeywordChange,
            onSearch = { onSearch() },
            onFieldSearch = { onSearch() },
        )
    }
}

@Composable
private fun SubjectsScreen(
    subjectParam: SubjectParam,
    tabs: List<SubjectTabItem>,
    activeTabIndex: Int,
    pagerStatePage: Int,
    onBack: () -> Unit,
    onStartDateClick: () -> Unit,
    onEndDateClick: () -> Unit,
    onKeywordChange: (String) -> Unit,
    onSearch: () -> Unit,
    onTabClick: (Int) -> Unit,
    pager: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_FFFFFF))
    ) {
        NavBar(
            title = "科目明细表",
            onBack = onBack
        )
        SubjectsFilterRow(
            subjectParam = subjectParam,
            onStartDateClick = onStartDateClick,
            onEndDateClick = onEndDateClick,
            onKeywordChange = onKeywordChange,
            onSearch = onSearch,
        )
        // Both the active tab index and the pager page are passed in, so the tabs can follow
        // either one.
        SubjectsTabs(
            tabs = tabs,
            activeTabIndex = activeTabIndex,
            pagerStatePage = pagerStatePage,
            onTabClick = onTabClick
        )
        // The pager is drawn last, in the column's scope, so it sits below the tabs and can take
        // the rest of the height.
        pager()
    }
}
