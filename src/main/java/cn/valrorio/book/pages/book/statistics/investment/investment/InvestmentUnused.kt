package cn.valrorio.book.pages.book.statistics.investment.investment

import androidx.compose.runtime.Composable
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentListItem
import cn.valrorio.common.components.SmoothPagedListPage
import java.time.format.DateTimeFormatter
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.lazy.layout.LazyLayoutCacheWindow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentStatSummaryData
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.systemService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.core.database.entities.BookEntity
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentFilterSelectedTagItem
import kotlin.collections.emptyMap
import cn.valrorio.core.services.httpManager
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import cn.valrorio.common.components.DatePickerMode
import cn.valrorio.common.components.DatePickerOptions
import cn.valrorio.common.components.DatePickerSortOrder
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.components.PickerResult
import kotlinx.coroutines.CoroutineScope
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import cn.valrorio.common.utils.UniShowModalResult
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import cn.valrorio.book.R
import cn.valrorio.common.components.LabelDatePicker
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.customKeyboardPan
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentFilterPanel
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentRecordRow
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentStatCard
import cn.valrorio.common.components.SmoothPagedList
import cn.valrorio.common.components.SmoothPagedListSkeletonType
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.ui.text.style.TextAlign
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.services.getHttpManager

/**
 * Dates are written back in this pattern, so an adjusted end date keeps the same text format as
 * the other date states.
 */
private val DateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

private suspend fun InvestmentPageContent_requestInvestmentPage(
    logger: Logger,
    loading: MutableState<Boolean>,
    book: MutableState<InvestmentBook?>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    keyword: MutableState<String>,
    billType: MutableState<String>,
    account: MutableState<InvestmentAccount>,
    accountId: MutableState<Long>,
    payType: MutableState<String>,
    persons: MutableState<List<InvestmentPerson>>,
    selectedPersons: MutableState<List<InvestmentPerson>>,
    tags: MutableState<List<String>>,
    pageNum: Int
): SmoothPagedListPage<InvestmentListItem>? {
    // Pages at or below 1 give null here; the filter handlers below load page 1 through
    // InvestmentPageContent_loadFirstPage instead.
    if (pageNum <= 1) return null
    return try {
        val result = InvestmentPageContent_fetchRecords(
            loading = loading,
            book = book,
            startDate = startDate,
            endDate = endDate,
            keyword = keyword,
            billType = billType,
            account = account,
            accountId = accountId,
            payType = payType,
            persons = persons,
            selectedPersons = selectedPersons,
            tags = tags,
            pageNum = pageNum,
        )
        // A response numbered for a different page than the one asked for is dropped rather than
        // placed at the wrong position.
        if (result.pageNum != pageNum) {
            logger.warn("[InvestmentFlow] discard mismatched page requested=$pageNum response=${result.pageNum}")
            null
        } else if (result.list.isEmpty() && !result.isLastPage) {
            null
        } else {
            result.toSmoothPagedListPage()
        }
    } catch (error: Exception) {
        // Logs the message, or the exception itself when it has no message; any Exception ends as
        // null rather than propagating.
        logger.error("[InvestmentFlow] page $pageNum failed", error.message ?: error)
        null
    }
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
