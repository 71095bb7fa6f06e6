package cn.valrorio.finance.pages.bookset.manage.subject.subject

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.finance.R

/**
 * Stateless screen: every value and callback comes from the caller, and pager() is drawn last
 * inside the column so it takes the space left after the bar, search row, tabs and spacer.
 */
@Composable
private fun SubjectScreen(
    keyword: String,
    tabs: List<SubjectTabItem>,
    booksetRule: Int,
    activeTabIndex: Int,
    pagerStatePage: Int,
    onBack: () -> Unit,
    onKeywordChange: (String) -> Unit,
    onKeywordSubmit: () -> Unit,
    onAddRootSubject: () -> Unit,
    onTabClick: (Int) -> Unit,
    pager: @Composable ColumnScope.() -> Unit
) {
    androidx.compose.foundation.layout.Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The right-hand action appears only when booksetRule is 1; any other rule passes an empty
        // label, which hides the entry for adding a root subject while onRightClick stays wired.
        NavBar(
            title = "科目设置",
            rightText = if (booksetRule == 1) "新增一级科目" else "",
            onBack = onBack,
            onRightClick = onAddRootSubject
        )

        SubjectSearchRow(
            keyword = keyword,
            onKeywordChange = onKeywordChange,
            onKeywordSubmit = onKeywordSubmit
        )

        // Both activeTabIndex and pagerStatePage are passed so the tab row can follow either the
        // selected tab or the page currently shown.
        SubjectTabs(
            tabs = tabs,
            activeTabIndex = activeTabIndex,
            pagerStatePage = pagerStatePage,
            onTabClick = onTabClick
        )

        // A 5dp strip in the page background colour separates the tabs from the pager content.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(5.dp)
                .background(colorResource(id = R.color.color_F0F0F0))
        )

        pager()
    }
}

@Composable
private fun SubjectSearchRow(
    keyword: String,
    onKeywordChange: (String) -> Unit,
    onKeywordSubmit: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(colorResource(id = R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Clearing the field also calls onKeywordSubmit, so the list is re-queried with the
        // emptied keyword instead of staying filtered by the old one.
        SearchInputBar(
            modifier = Modifier
                .fillMaxWidth(fraction = 0.92f)
                .padding(start = 15.dp, end = 15.dp),
            hint = "快速搜索",
            value = keyword,
            onValueChange = onKeywordChange,
            onSearch = { onKeywordSubmit() },
            onClear = { onKeywordSubmit() }
        )
    }
}
