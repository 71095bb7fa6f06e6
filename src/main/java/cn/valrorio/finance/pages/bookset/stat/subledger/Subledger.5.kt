package cn.valrorio.finance.pages.bookset.stat.subledger

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.Refresher
import cn.valrorio.finance.R
import cn.valrorio.finance.pages.bookset.stat.subledger.components.item.SubledgerItemData

/**
 * Stat content of the subledger screen: nav bar, filter row, table header,
 * and either the refreshable list or the empty state.
 */
@Composable
private fun StatSubledgerContent(
    subledgerParam: SubledgerParam,
    subledgers: List<SubledgerItemData>,
    isLoading: Boolean,
    isRefreshing: Boolean,
    onBack: () -> Unit,
    onKeywordChange: (String) -> Unit,
    onSearch: (String) -> Unit,
    onStartDateClick: () -> Unit,
    onEndDateClick: () -> Unit,
    onRefresh: () -> Unit,
    onItemClick: (SubledgerItemData) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(
            title = "科目总账",
            onClickBack = onBack
        )
        SubledgerFilterRow(
            subledgerParam = subledgerParam,
            onKeywordChange = onKeywordChange,
            onSearch = onSearch,
            onStartDateClick = onStartDateClick,
            onEndDateClick = onEndDateClick
        )
        SubledgerTableHeader()
        // weight(1f) gives this box whatever height remains below the nav bar, filter row and
        // header, so only the list area scrolls.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(R.color.color_F0F0F0)),
            contentAlignment = Alignment.TopStart
        ) {
            // With an empty list the Refresher is not shown, so pull-to-refresh is only available
            // once at least one row is loaded.
            if (subledgers.isEmpty()) {
                EmptyState(isLoading = isLoading)
            } else {
                Refresher(
                    refreshing = isRefreshing,
                    onRefresh = onRefresh,
                    modifier = Modifier.fillMaxSize()
                ) {
                    // The list repeats the box's grey background so it stays grey while the
                    // Refresher is pulled.
                    LazyColumn(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
                        itemsIndexed(
                            items = subledgers,
                            key = { index, item -> "${item.code}_${item.subject}_${index}" }
                        ) { index, item ->
                            SubledgerItemContent(
                                items = subledgers,
                                onItemClick = onItemClick,
                                index = index,
                                item = item
                            )
                        }
                        // A trailing spacer keeps the last row clear of the system navigation bar,
                        // plus 8dp of extra room.
                        item {
                            Spacer(
                                modifier = Modifier
                                    .navigationBarsPadding()
                                    .fillMaxWidth()
                                    .height(8.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}
