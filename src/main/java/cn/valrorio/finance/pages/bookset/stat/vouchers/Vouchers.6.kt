package cn.valrorio.finance.pages.bookset.stat.vouchers

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R
import cn.valrorio.finance.pages.bookset.stat.vouchers.components.item.VoucherItemData

/**
 * Stateless content: all data, loading flags and callbacks come from the caller, and nothing here
 * changes them.
 */
@Composable
private fun StatVouchersContent(
    param: VoucherParam,
    list: List<VoucherItemData>,
    info: VouchersPageInfo,
    isLoading: Boolean,
    isRefreshing: Boolean,
    isLoadingMore: Boolean,
    listState: LazyListState,
    screenWidthVp: Float,
    safeAreaBottom: Dp,
    onBack: () -> Unit,
    onSortNumClick: () -> Unit,
    onStartDateClick: () -> Unit,
    onEndDateClick: () -> Unit,
    onStatusClick: () -> Unit,
    onSortClick: () -> Unit,
    onKeywordChange: (String) -> Unit,
    onSearch: (String) -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onItemClick: (VoucherItemData) -> Unit
) {
    // 页面整体使用 #F0F0F0 背景
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 导航栏：返回 + "查看凭证"标题 + 右侧"整理断号"
        NavBar(
            title = "查看凭证",
            onBack = onBack,
            rightContent = { SortNumButton(onClick = onSortNumClick) }
        )
        // 期间与筛选
        PeriodRow(
            param = param,
            onStartDateClick = onStartDateClick,
            onEndDateClick = onEndDateClick
        )
        FilterRow(
            param = param,
            onStatusClick = onStatusClick,
            onSortClick = onSortClick,
            onKeywordChange = onKeywordChange,
            onSearch = onSearch
        )
        // 内容区域：占满剩余空间
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(R.color.color_F0F0F0))
        ) {
            // An empty list replaces both the list and the go-top button with EmptyState, so
            // refresh and load-more stay unreachable until the list has at least one item.
            // isLoading is the only state EmptyState receives.
            if (list.isEmpty()) {
                EmptyState(isLoading = isLoading)
            } else {
                // GoTopButton is declared after the list in the same Box, so it draws on top of
                // it. It shares listState with the list to read and move the scroll position.
                VoucherList(
                    list = list,
                    info = info,
                    isRefreshing = isRefreshing,
                    isLoadingMore = isLoadingMore,
                    listState = listState,
                    screenWidthVp = screenWidthVp,
                    onRefresh = onRefresh,
                    onLoadMore = onLoadMore,
                    onItemClick = onItemClick
                )
                // 返回顶部浮动按钮
                GoTopButton(
                    state = listState,
                    safeAreaBottom = safeAreaBottom
                )
            }
        }
    }
}

@Composable
private fun SortNumButton(onClick: () -> Unit) {
    // Fixed 44dp height for the tap area; the press effect sits on the right and extends 15dp on
    // the left side only.
    Box(
        modifier = Modifier
            .height(44.dp)
            .pressEffectClickable(
                pressPosition = PressPosition.Right,
                pressSides = setOf(PressSide.Left),
                pressDistance = 15.dp,
                onPressTap = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        // The size is scaled through the display service. Single line, no wrap, and an ellipsis
        // keep the label from growing the nav bar.
        Text(
            text = "整理断号",
            color = colorResource(R.color.color_333333),
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis
        )
    }
}
