package cn.valrorio.book.pages.home.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.common.models.DailyItemData
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

// Round button that scrolls the list back to the top when tapped.
@Composable
internal fun AnimatedVisibilityScope.scrollToTopButton(
    scope: CoroutineScope,
    state: LazyListState
) {
    // clip comes before clickable so the tap ripple stays inside the circle. A 45dp corner radius
    // on a 45dp box is more than half the side, so the shape is a full circle.
    val modifier = Modifier
        .size(45.dp)
        .clip(RoundedCornerShape(45.dp))
        .clickable { scrollToTop(scope, state, true) }
    Image(
        painter = painterResource(id = R.drawable.totop),
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.Fit
    )
}

/**
 * Forwards to onBillClick unchanged, only moving data to the last argument.
 */
internal fun onBillItemClick(
    data: DailyItemData,
    state: DailyPageState,
    billId: Long,
    scope: CoroutineScope,
    onBillAction: (String, Map<String, Any?>) -> Unit,
    logger: Logger
) {
    onBillClick(state, billId, scope, onBillAction, logger, data)
}

@Composable
private fun DailySummaryList(
    info: DailyDateInfo,
    data: DailyStatisticsData,
    onSummaryClick: (String) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Each label is also the key given to onSummaryClick, so changing the shown text changes
        // what the callback receives.
        DailySummaryItem("今年", info.year, data.year) { onSummaryClick("今年") }
        // Dividers sit only between rows, so none follows the last row.
        DailySummaryDivider()
        DailySummaryItem("上月", info.lastMonth, data.lastMonth) { onSummaryClick("上月") }
        DailySummaryDivider()
        DailySummaryItem("本月", info.month, data.month) { onSummaryClick("本月") }
        DailySummaryDivider()
        DailySummaryItem("今日", info.today, data.today) { onSummaryClick("今日") }
    }
}
