package cn.valrorio.finance.pages.bookset.stat.balance

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import cn.valrorio.finance.pages.bookset.stat.balance.components.item.BalanceItemData

/**
 * This composable holds no state of its own. All data comes from the parameters and every user
 * action goes out through the callbacks.
 */
@Composable
private fun StatBalanceContent(
    balanceParam: BalanceParam,
    selectedList: List<SelectedItem>,
    balances: List<BalanceItemData>,
    isLoading: Boolean,
    isRefreshing: Boolean,
    onBack: () -> Unit,
    onKeywordChange: (String) -> Unit,
    onSearch: (String) -> Unit,
    onStartDateClick: () -> Unit,
    onEndDateClick: () -> Unit,
    onSubjectClick: () -> Unit,
    onRemoveSelected: (Int) -> Unit,
    onClearSelected: () -> Unit,
    onRefresh: () -> Unit,
    onItemClick: (BalanceItemData) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize()
            .background(color = colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(
            title = "科目余额表",
            onBackClick = onBack
        )
        BalanceFilterPanel(
            balanceParam = balanceParam,
            onKeywordChange = onKeywordChange,
            onSearch = onSearch,
            onStartDateClick = onStartDateClick,
            onEndDateClick = onEndDateClick,
            onSubjectClick = onSubjectClick
        )

        // The bar is left out entirely when nothing is selected, so it takes no height.
        if (selectedList.isNotEmpty()) {
            SelectedFilterBar(
                list = selectedList,
                onRemoveSelected = onRemoveSelected,
                onClearSelected = onClearSelected,
            )
        }

        // 内容区域
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(R.color.color_F0F0F0)),
            contentAlignment = Alignment.TopStart
        ) {
            // Pull-to-refresh is available only when rows exist. An empty list shows EmptyState
            // instead, which uses isLoading to tell loading apart from no data.
            if (balances.isNotEmpty()) {
                Refresher(
                    isRefreshing = isRefreshing,
                    onRefresh = onRefresh,
                    modifier = Modifier.fillMaxSize()
                ) {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize()
                            .background(colorResource(R.color.color_F0F0F0)),
                    ) {
                        // The index is part of the key so two rows with the same code and subject
                        // still get distinct keys, since LazyColumn rejects duplicate keys. Keys
                        // therefore shift when rows are inserted or removed above.
                        itemsIndexed(
                            items = balances,
                            key = { index, item -> "${item.code}_${item.subject}_$index" }
                        ) { _, item ->
                            BalanceItem(
                                itemData = item,
                                onItemClick = onItemClick
                            )
                        }
                        // This adds 48dp of blank space after the last balance row.
                        item {
                            Spacer(modifier = Modifier.height(48.dp))
                        }
                    }
                }
            } else {
                // 空状态
                EmptyState(isLoading = isLoading)
            }
        }

    }
}
