package cn.valrorio.book.pages.book.statistics.investment.investment

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentFilterPanel
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentListItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentRecordRow
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentStatCard
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentStatSummaryData
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.components.SmoothPagedList
import cn.valrorio.common.components.SmoothPagedListSkeletonType
import cn.valrorio.common.services.displayService

/**
 * Padding comes before clickable, so the 10.dp end gap sits outside the click area.
 */
@Composable
private fun InvestmentTitleText(
    text: String,
    onClick: () -> Unit,
) {
    // The 16f base size passes through displayService before it becomes sp, so the title follows
    // the same sizing as other text using that service.
    val titleFontSize = displayService.getFontSize(16f).sp
    Text(
        modifier = Modifier
            .padding(end = 10.dp)
            .clickable(onClick = onClick),
        text = text,
        color = colorResource(R.color.color_C40000),
        fontSize = titleFontSize,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * This holds no state of its own. The caller owns every value and callback, and rows pass the
 * tapped item to onRecordClick or onRecordActionClick.
 */
@Composable
private fun InvestmentContent(
    dataSource: SmoothPagedListDataSource<InvestmentListItem>,
    onLoad: (Int, Int) -> Unit,
    recordListState: LazyListState,
    pagedListFlingBehavior: FlingBehavior,
    getKey: (Int, InvestmentListItem) -> Any,
    account: InvestmentAccount,
    statData: InvestmentStatSummaryData,
    statDataIndex: Int,
    dateType: String,
    dateTitle: String,
    isStatExpanded: Boolean,
    onToggleStatExpanded: () -> Unit,
    onToggleStatIndex: () -> Unit,
    filterUnitName: String,
    filterDateRange: String,
    filterDropdownValues: List<String>,
    onFilterAssetClick: () -> Unit,
    onFilterUnitClick: () -> Unit,
    onFilterDateTypeClick: () -> Unit,
    onFilterDateRangeClick: () -> Unit,
    onBackClick: () -> Unit,
    onAddAsset: () -> Unit,
    onImportClick: () -> Unit,
    onAccountRecordsClick: () -> Unit,
    onFilterDropdownReset: () -> Unit,
    onFilterDropdownChange: (list: List<String>) -> Unit,
    onFilterDropdownConfirm: () -> Unit,
    showEmpty: Boolean,
    filterDateType: String,
    onRecordClick: (InvestmentListItem) -> Unit,
    onRecordActionClick: (InvestmentListItem) -> Unit,
) {
    // Records are keyed by getKey in the same lazy list as the fixed "stat", "filter" and "bottom"
    // items, so getKey must never return those strings, because Compose rejects duplicate keys.
    // Each record row's label stays "记账日期" only when filterDateType is exactly that string. Any
    // other value, including an empty one, shows "收付款日期".
    SmoothPagedList(
        dataSource,
        onLoad,
        Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        recordListState,
        pagedListFlingBehavior,
        topContentHeight = 300.dp,
        bottomContentHeight = 96.dp,
        loadingSkeletonType = SmoothPagedListSkeletonType.INVESTMENT,
        getKey = getKey,
        // The stat card and the filter panel scroll together with the records
        topItems = {
            item(key = "stat", contentType = "investment_stat") {
                // toStatAccount() runs again whenever this item recomposes, so the card always
                // reflects the current account.
                InvestmentStatCard(
                    account.toStatAccount(),
                    statData,
                    statDataIndex,
                    dateType,
                    dateTitle,
                    isStatExpanded,
                    onToggleStatExpanded,
                    onToggleStatIndex,
                )
            }
            item(key = "filter", contentType = "investment_filter") {
                // The first argument is true only when the account id is 0L. The stat card above
                // gets the same account and dateType, so both items change together.
                InvestmentFilterPanel(
                    account.id == 0L,
                    account.name,
                    filterUnitName,
                    dateType,
                    dateTitle,
                    filterDateRange,
                    filterDropdownValues,
                    onFilterAssetClick,
                    onFilterUnitClick,
                    onFilterDateTypeClick,
                    onFilterDateRangeClick,
                    onBackClick,
                    onAddAsset,
                    onImportClick,
                    onAccountRecordsClick,
                    onFilterDropdownReset,
                    onFilterDropdownChange,
                    onFilterDropdownConfirm,
                )
            }
        },
        bottomItems = {
            item(
                key = "bottom",
                contentType = "investment_bottom",
                content = InvestmentBottomPlaceholder,
            )
        },
        emptyContent = { InvestmentEmptyBlock(showEmpty) },
        contentType = { "investment_record" },
        itemContent = { _, item ->
            val dateFilterLabel =
                if (filterDateType == "记账日期") "记账日期" else "收付款日期"
            InvestmentRecordRow(
                item,
                dateFilterLabel,
                account.id,
                { onRecordClick(item) },
                { onRecordActionClick(item) },
            )
        },
    )
}
