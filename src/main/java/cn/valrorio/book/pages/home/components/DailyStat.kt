/*
 * Renders a home-page card of daily bookkeeping totals over a background image, and opens the
 * detailed statistics page when tapped. DailyStat keeps two permission flags per book and
 * refreshes them in a LaunchedEffect through refreshAuth. It passes their values down to
 * DailyStatContent and DailyStatRows, which show "--" for every figure when the daily permission
 * is missing. A tap goes through onStatisticsClick, which checks the same flags, loads the daily
 * bill parameters into the statistics service and only then calls onNavigate.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import cn.valrorio.book.R
import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.book.services.bookDailyBillService
import cn.valrorio.book.services.bookPermissionService
import cn.valrorio.book.services.bookStatisticsDailyService
import cn.valrorio.common.models.MoneyInfo
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.Uni

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun DailyStat(
    bookId: Long = 0,
    loading: Boolean = false,
    startDate: String = "----/--/--",
    endDate: String = "----/--/--",
    statisticsData: DailyStatisticsData = DailyStatisticsData(),
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    // Keyed on bookId, so switching books resets both flags to false until refreshAuth reports,
    // rather than briefly showing the previous book's permissions.
    val dailyGet = remember(bookId) { mutableStateOf(false) }
    val isManager = remember(bookId) { mutableStateOf(false) }
    // Guards against re-entrant clicks while navigating
    val navigating = remember { mutableStateOf(false) }

    // Re-runs whenever the book or the date range changes; a change cancels the running check, so
    // only the latest one writes the flags.
    LaunchedEffect(bookId, startDate, endDate) {
        refreshAuth(bookId, dailyGet, isManager)
    }

    DailyStatContent(
        loading = loading,
        dailyGet = dailyGet.value,
        isManager = isManager.value,
        statisticsData = statisticsData,
        modifier = modifier.clickable {
            // The whole card is the click target; the handler receives the state objects rather
            // than their values, so it reads the flags as they are at tap time.
            onStatisticsClick(onNavigate, navigating, isManager, dailyGet, bookId)
        }
    )
}

/**
 * A positive bookId wins; zero or negative falls back to the book bookService currently holds,
 * e.g. bookId 0 with a current book of 42 gives 42.
 */
private fun currentBookId(bookId: Long): Long {
    if (bookId > 0) return bookId
    return bookService.getBookId()
}

/**
 * Sets dailyGet from the daily permission lookup and isManager from the book's role. With no
 * usable book id, both flags are cleared. The lookup runs on the IO dispatcher, and any exception
 * counts as no permission.
 */
private suspend fun refreshAuth(
    bookId: Long,
    dailyGet: MutableState<Boolean>,
    isManager: MutableState<Boolean>
) {
    val targetBookId = currentBookId(bookId)
    if (targetBookId <= 0L) {
        dailyGet.value = false
        isManager.value = false
        return
    }
    val auth = withContext(Dispatchers.IO) {
        runCatching { bookPermissionService.getDailyAuth(targetBookId) }.getOrDefault(false)
    }
    // When bookId is 0, the current book can change while the IO call is pending, so a result for
    // a book that is no longer current is dropped instead of overwriting the flags.
    if (targetBookId != currentBookId(bookId)) return
    // Prefers bookService's copy; the manager's book is used only if its id matches, so another
    // book's role is never applied.
    val book = bookService.getBook(targetBookId) ?: bookManagerService.getBook().takeIf { it.bookId == targetBookId }
    val role = book?.bookRole.orEmpty()
    dailyGet.value = auth
    // Only these two role strings make the user a manager; a missing book gives an empty role and
    // therefore false.
    isManager.value = role == "管理员" || role == "合伙人"
}

private fun onStatisticsClick(
    onNavigate: (String, Map<String, Any>) -> Unit,
    navigating: MutableState<Boolean>,
    isManager: MutableState<Boolean>,
    dailyGet: MutableState<Boolean>,
    bookId: Long
) {
    // Non-managers get no response at all; managers without the daily permission get the modal
    // instead of navigation.
    if (navigating.value || !isManager.value) return
    if (!dailyGet.value) {
        Uni.showModal(content = "您暂无权限查看详细统计，请联系账本管理员开通权限", showCancel = false, confirmText = "知道了")
        return
    }
    // Set before the work and cleared in finally, so an exception from the services or from
    // onNavigate cannot leave later clicks blocked.
    navigating.value = true
    try {
        val params = bookDailyBillService.dailyParams
        val id = currentBookId(bookId)
        // The statistics service receives the resolved book id and the daily parameters before
        // onNavigate runs; the same id and the daily start and end dates also go into the route
        // parameters.
        bookStatisticsDailyService.currentBookId = id
        bookStatisticsDailyService.updateParamsFromDaily(params)
        onNavigate(
            "pages/book/statistics/statistics_analysis/statistics_analysis",
            mapOf(
                "status" to "日常记账",
                "start" to params.startDate,
                "end" to params.endDate,
                "bookId" to id
            )
        )
    } finally {
        navigating.value = false
    }
}

@Composable
private fun DailyStatContent(
    loading: Boolean,
    dailyGet: Boolean,
    isManager: Boolean,
    statisticsData: DailyStatisticsData,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 10.dp, top = 5.dp, end = 10.dp, bottom = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed 96dp height holds the two 40dp rows; clipping rounds the corners of the
        // background image.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(96.dp)
                .clip(RoundedCornerShape(7.5.dp)),
            contentAlignment = Alignment.TopStart
        ) {
            DailyResourceImage(
                resId = R.drawable.statistics_daily,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds
            )
            // Drawn after the image so the text sits on top of it; the loading spinner, drawn
            // last, covers both.
            DailyStatRows(
                statisticsData = statisticsData,
                dailyGet = dailyGet,
                isManager = isManager
            )
            if (loading) {
                DailyStatLoading(
                    modifier = Modifier.matchParentSize()
                )
            }
        }
    }
}

@Composable
private fun DailyStatRows(
    statisticsData: DailyStatisticsData,
    dailyGet: Boolean,
    isManager: Boolean,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp)
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            DailyStatItem(
                title = safeMoneyName(statisticsData.earnings, dailyGet),
                label = "总结余(元)"
            )
            Row(
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                DailyStatItem(
                    title = "${if (dailyGet) safeValue(statisticsData.count) else "--"}笔",
                    label = "总记账",
                    hAlign = Alignment.End
                )
                // The arrow appears only under the same two flags that let onStatisticsClick
                // navigate.
                if (isManager && dailyGet) {
                    DailyStatisticsArrow(modifier = Modifier.padding(start = 15.dp))
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp)
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            DailyStatItem(title = safeMoneyName(statisticsData.allCost, dailyGet), label = "总支出(元)")
            DailyStatItem(title = safeMoneyName(statisticsData.allSale, dailyGet), label = "总收入(元)")
            DailyStatItem(
                title = safeApproval(statisticsData, dailyGet),
                label = if (isManager) "待审批总计(元)" else "我的待审批总计(元)",
                hAlign = Alignment.End
            )
        }
    }
}

/**
 * Stacks a bold 14-size value over a 10-size caption, both light grey; hAlign lets the right-hand
 * items align to the end.
 */
@Composable
private fun DailyStatItem(
    title: String,
    label: String,
    hAlign: Alignment.Horizontal = Alignment.Start,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = hAlign
    ) {
        DailyFastText(
            text = title,
            fontSize = 14f,
            color = Color(0xFFF0F0F0),
            bold = true
        )
        DailyFastText(
            text = label,
            fontSize = 10f,
            color = Color(0xFFF0F0F0),
            modifier = Modifier.padding(top = 2.dp)
        )
    }
}

@Composable
private fun DailyStatisticsArrow(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        DailyFastText(
            text = "统计",
            fontSize = 14f,
            color = Color(0xFFF0F0F0),
            bold = true
        )
        DailyResourceImage(
            resId = R.drawable.arrow5,
            modifier = Modifier
                .padding(start = 5.dp)
                .size(12.dp)
        )
    }
}

@Composable
private fun DailyStatLoading(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(34.dp),
            color = Color(0xFFF0F0F0),
            strokeWidth = 3.dp
        )
    }
}

/**
 * Plain conversion, so zero or negative counts are shown as they are.
 */
private fun safeValue(value: Int): String {
    return value.toString()
}

/**
 * A blank money name becomes "0"; without the daily permission the value is hidden regardless.
 */
private fun safeMoneyName(value: MoneyInfo, dailyGet: Boolean): String {
    if (!dailyGet) return "--"
    return value.name.ifBlank { "0" }
}

/**
 * Prefers the preformatted approval text, and falls back to the numeric allApproval when the
 * trimmed text is blank or one of the placeholders "null", "undefined" or "NaN". For example, "
 * NaN " trims to "NaN", so the number is shown instead.
 */
private fun safeApproval(data: DailyStatisticsData, dailyGet: Boolean): String {
    if (!dailyGet) return "--"
    val text = data.allApprovalText.trim()
    if (text.isBlank() || text == "null" || text == "undefined" || text == "NaN") {
        return data.allApproval.toString()
    }
    return text
}
