package cn.valrorio.book.pages.book.customer.customer.components.success

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.customer.customer.components.components.DateRangeRow
import cn.valrorio.book.pages.book.customer.customer.components.components.SelectedTagItem
import cn.valrorio.book.pages.book.customer.customer.components.success.components.statistics.CustomerSuccessStatisticsData
import cn.valrorio.book.pages.book.customer.customer.components.success.components.statistics.Statistics

/**
 * 成交页，提供筛选、关键字搜索、排序及滑动删除客户等功能
 *
 * @param uiState 成交页 UI 状态，包含加载态、错误态、分页信息与数据列表等
 * @param buttonType 主按钮类型（如添加/导入），用于区分不同入口
 * @param successParam 成交筛选参数（时间范围/品牌/省市/跟进人等），展示在筛选与标签区
 * @param totalNumsCount 成交总数统计，用于主按钮角标展示
 * @param gotoFilterPage 点击筛选按钮时触发（外层负责跳转到筛选页）
 * @param onBackHandle 返回处理回调（主按钮区域返回行为透传至外层）
 * @param onAddCustomer 点击「添加」按钮时回调（外层负责打开新增客户入口）
 * @param successActions 成交页对外动作集合；将内部 UI 事件与外层动作解耦，UI 仅触发动作，不持有业务逻辑
 * @param contentPadding 列表内容的内边距（预留顶部状态栏/底部导航等区域）
 */
@Composable
internal fun SuccessScreen(
    uiState: SuccessUiState,
    buttonType: Int,
    successParam: SuccessParam,
    totalNumsCount: Int,
    gotoFilterPage: () -> Unit,
    onBackHandle: () -> Unit,
    onAddCustomer: () -> Unit,
    successActions: SuccessActions,
    contentPadding: PaddingValues,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        // ================ 1. 主按钮区（筛选、添加） ================
        CustomTopAppBar(
            buttonType = buttonType,
            totalNumsCount = totalNumsCount,
            onBackHandle = onBackHandle,
            onAddCustomer = onAddCustomer,
            gotoFilterPage = gotoFilterPage
        )

    }
}

/**
 * This is a LazyListScope extension, not a composable, so it must be called inside a lazy list's
 * content block. Each header row is its own keyed item, and the call order here is the
 * top-to-bottom order on screen.
 */
private fun LazyListScope.SuccessHeaderSelector(
    showStatistics: Boolean,
    param: SuccessParam,
    condition: SuccessCondition,
    soldData: CustomerSuccessStatisticsData,
    alarmNum: Int,
    keyword: String,
    selectedTags: List<SelectedTagItem>,
    bookDownPainter: Painter,
    searchPainter: Painter,
    followPersonDisplay: String,
    onTip: () -> Unit,
    onDateTypeClick: () -> Unit,
    onStartDateClick: () -> Unit,
    onEndDateClick: () -> Unit,
    onBrandPick: () -> Unit,
    onGetcarPersonPick: () -> Unit,
    onSalePersonPick: () -> Unit,
    onSortClick: () -> Unit,
    onFollowPersonPick: () -> Unit,
    onFilter: () -> Unit,
    onKeywordChange: (String) -> Unit,
    onSearchClick: () -> Unit,
    onTagRemove: (Int) -> Unit,
    onClearSelected: () -> Unit,
) {
    // The statistics row exists only when showStatistics is true. Because every later row has a
    // fixed key, toggling it does not shift the keys of the rows below.
    if (showStatistics) {
        // Keys must be unique across the whole LazyColumn, including the list rows emitted after
        // this header. Compose throws on a duplicate key, so body items must never reuse a
        // "success_header_*" string.
        item(key = "success_header_statistics", contentType = "success_header_statistics") {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colorResource(id = R.color.color_FFFFFF)),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // The develop-customer count comes from condition.totalNums, not from soldData.
                Statistics(
                    soldData = soldData,
                    developCustomerNums = condition.totalNums,
                    alarmNum = alarmNum,
                    onTip = onTip
                )
            }
        }
    }

    // 时间范围选择行
    item(key = "success_header_date", contentType = "success_header_date") {
        // The white background keeps each header row opaque over the list background.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(id = R.color.color_FFFFFF)),
            contentAlignment = Alignment.TopStart
        ) {
            DateRangeRow(
                dateType = param.dateType,
                startDate = param.startDate,
                endDate = param.endDate,
                stateVertical = 12,
                arrangement = 30,
                icon = bookDownPainter,
                iconPadding = 15.dp,
                onDateTypeClick = onDateTypeClick,
                onStartDateClick = onStartDateClick,
                onEndDateClick = onEndDateClick
            )
        }
    }

    // 品牌/成交人/销售人员/排序选择行
    item(key = "success_header_selectors", contentType = "success_header_selectors") {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(id = R.color.color_FFFFFF)),
            contentAlignment = Alignment.TopStart
        ) {
            SuccessSelectorRow(
                painter = bookDownPainter,
                onBrandPick = onBrandPick,
                onGetcarPersonPick = onGetcarPersonPick,
                onSalePersonPick = onSalePersonPick,
                onSortClick = onSortClick,
            )
        }
    }

    item(key = "success_header_search", contentType = "success_header_search") {
        successHeaderSearch(
            param = param,
            followPersonDisplay = followPersonDisplay,
            bookDownPainter = bookDownPainter,
            searchPainter = searchPainter,
            keyword = keyword,
            onFollowPersonPick = onFollowPersonPick,
            onFilter = onFilter,
            onKeywordChange = onKeywordChange,
            onSearchClick = onSearchClick,
        )
    }

    // An empty tag list emits no item at all, so no blank row is left between the search row and
    // the divider.
    if (selectedTags.isNotEmpty()) {
        item(key = "success_header_selected_tags", contentType = "success_header_selected_tags") {
            successHeaderSelectedTags(
                selectedTags = selectedTags,
                onTagRemove = onTagRemove,
                onClearSelected = onClearSelected,
            )
        }
    }

    // The divider is always the last header item, so it separates the header from whatever rows
    // follow, even when the statistics and tag rows are absent.
    item(key = "success_header_divider", contentType = "success_header_divider") {
        HorizontalDivider(
            thickness = 1.dp,
            color = colorResource(id = R.color.color_F0F0F0)
        )
    }
}

/**
 * One painter is shared by all four selectors, so they always show the same drop-down icon.
 */
@Composable
private fun SuccessSelectorRow(
    painter: Painter,
    onBrandPick: () -> Unit,
    onGetcarPersonPick: () -> Unit,
    onSalePersonPick: () -> Unit,
    onSortClick: () -> Unit,
) {
    // Each of the four selectors has weight(1f), so each takes a quarter of the row width whatever
    // its label length.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 品牌/车系/车型（跟进下拉样式）
        FollowDownSelector(
            label = stringResource(id = cn.valrorio.book.R.string.customer_brand_series_and_model),
            painter = painter,
            onClick = onBrandPick,
            modifier = Modifier.weight(1f),
            labelSize = 13,
            labelColor = Color.Black,
        )

        // 成交人（跟进下拉样式）
        FollowDownSelector(
            label = stringResource(id = cn.valrorio.book.R.string.customer_transact_person),
            painter = painter,
            onClick = onGetcarPersonPick,
            modifier = Modifier.weight(1f),
            labelSize = 13,
            labelColor = Color.Black,
        )

        // 销售人员（跟进下拉样式）
        FollowDownSelector(
            label = stringResource(id = cn.valrorio.book.R.string.customer_sales_representative),
            painter = painter,
            onClick = onSalePersonPick,
            modifier = Modifier.weight(1f),
            labelSize = 13,
            labelColor = Color.Black,
        )
        // The last selector turns its divider off, so no separator trails after the final column.
        FollowDownSelector(
            label = stringResource(id = cn.valrorio.book.R.string.sm_record_followDate_sort),
            painter = painter,
            onClick = onSortClick,
            modifier = Modifier.weight(1f),
            labelSize = 13,
            labelColor = Color.Black,
            showDivider = false,
        )
    }
}
