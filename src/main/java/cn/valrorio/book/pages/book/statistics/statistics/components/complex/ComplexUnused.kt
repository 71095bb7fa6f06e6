/*
 * Keeps per-book caches that outlive the composable, turns a Bill into the DailyItemData a daily
 * row shows, applies a confirmed date range to the request parameters and tells daily items apart
 * from other bills. The two caches are keyed by book id, so state saved for one book is never
 * handed to another. The Bill conversion reads nearly all of its values from the bill's extra map
 * by key. The date handler goes through editParams and also moves the request back to the first
 * page, so the list does not continue paging under the old range.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.complex

import androidx.compose.runtime.Composable
import cn.valrorio.book.services.bookComplexBillService
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.layout.LazyLayoutCacheWindow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.ComplexSelectedTagItem
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatComplexSummaryData
import cn.valrorio.book.services.ComplexCondition
import cn.valrorio.book.services.getBookComplexBillService
import cn.valrorio.common.components.DatePickerBoth
import cn.valrorio.common.components.DatePickerBothDateTypeConfig
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.getBookService
import java.util.Calendar
import kotlinx.coroutines.launch
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.ComplexQueryParams
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.utils.Uni
import androidx.compose.runtime.State
import cn.valrorio.common.components.DatePickerBothResult
import cn.valrorio.common.models.PersonFilterRef
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import cn.valrorio.common.models.BrandFilterInfo
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatComplexTopSummaryData
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatDailySummaryData
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatVehicleSummaryData
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.ComplexFilterPanelParamView
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatStatisticsAmountItem
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatStatisticsDailyLineItem
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatStatisticsHecheItem
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatStatisticsLineItem
import cn.valrorio.common.models.ApprovalInfo
import cn.valrorio.common.models.DailyItemData
import java.time.YearMonth
import org.json.JSONObject
import cn.valrorio.book.services.ComplexDateRange
import cn.valrorio.book.services.ComplexDateRangeItem
import cn.valrorio.common.models.LinkBookFilterRef
import org.json.JSONArray

/**
 * These maps live at file level, so they outlive this composable. When the panel is shown again
 * for the same book, its scroll position and filter state come back.
 */
private val complexListScrollCache = mutableMapOf<Long, Pair<Int, Int>>() // bookId -> firstVisibleItemIndex, scrollOffset
private val complexPanelStateCache = mutableMapOf<Long, ComplexPanelStateCache>() // bookId -> cached request params and filter state

/**
 * Keyed by a string, and each entry holds a pair of strings; like the two caches above, it lives
 * at file level and so outlives any single composition.
 */
private val complexCallbackRecords = mutableMapOf<String, Pair<String, String>>()





/**
 * Builds the row model mostly from Bill.extra by key, using asString, asInt, asMap and
 * asStringList for each value. How a missing or wrongly typed entry ends up is decided by those
 * helpers. billId becomes the string id, overview becomes remindContent, and saleStatus, click and
 * closed are copied straight from the bill.
 */
private fun Bill.toComplexDailyItemData(): DailyItemData {
    return DailyItemData(
        id = billId.toString(),
        desc = extra["itemName"].asString(),
        money = extra["moneyStr"].asString(),
        moneyStatus = saleStatus,
        bookkeeper = extra["bookkeeper"].asString(),
        date = extra["date"].asString(),
        createDate = extra["createTime"].asString(),
        remarks = extra["remarks"].asString(),
        remindContent = overview,
        refund = extra["refund"].asInt(),
        refundId = extra["refundId"].asInt(),
        approval = extra["approval"].asMap().toApprovalInfo(),
        imgs = extra["imgList"].asStringList(),
        click = click,
        closed = closed
    )
}

/**
 * Handles the confirm of the two-ended date picker. It copies the start and end dates into the
 * parameters through editParams. result.dateType is not read here, so the date type already held
 * in the parameters stays as it is.
 */
private fun onDatePickerBothConfirm(result: DatePickerBothResult) {
    editParams {
        it.startDate = result.startDate
        it.endDate = result.endDate
        // A new date range starts again from the first page.
        it.pageIndex = 1
    }
}


/**
 * Only type 1 is a daily item.
 */
private fun Bill.isDailyItem(): Boolean = extra["type"].asLong() == 1L
