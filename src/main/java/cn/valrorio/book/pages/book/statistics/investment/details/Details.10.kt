package cn.valrorio.book.pages.book.statistics.investment.details

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger

// Draws a 0.5dp line along the bottom edge of an investment user row.
private fun DrawScope.drawRowDivider(
    dividerEnabled: Boolean,
    dividerColor: Color,
) {
    if (dividerEnabled) {
        val stroke = 0.5.dp.toPx()
        // Offsetting the line by half the stroke keeps the whole 0.5dp stroke inside the bounds;
        // drawn at size.height, half of it would fall outside and be clipped.
        val half = stroke / 2f
        val width = size.width
        val baseline = size.height
        drawLine(
            color = dividerColor,
            start = Offset(0f, baseline - half),
            end = Offset(width, baseline - half),
            strokeWidth = stroke,
        )
    }
}

@Composable
private fun Avatar(
    avatarPath: String,
    nickname: String,
) {
    // Takes the first character after trimming; an empty or blank nickname yields an empty string,
    // so the placeholder circle shows no letter.
    val firstChar = nickname.trim().firstOrNull()?.toString().orEmpty()
    if (avatarPath.trim().isNotEmpty()) {
        Box(
            modifier = Modifier
                .padding(start = 15.dp, end = 10.dp)
                .size(31.dp),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                painter = painterResource(id = R.drawable.portrait_bg),
                contentDescription = null,
                modifier = Modifier.size(31.dp),
            )
            ImageThumb(
                avatarPath,
                width = 28.dp,
                height = 28.dp,
                radius = 28.dp,
                contentScale = ContentScale.Crop,
            )
        }
    } else {
        Box(
            modifier = Modifier
                .padding(start = 16.5.dp, end = 11.dp)
                .size(28.dp)
                .clip(CircleShape)
                .background(colorResource(id = R.color.color_A9A9A9)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = firstChar,
                color = colorResource(id = R.color.color_FFFFFF),
                fontSize = getDisplayService().getFontSize(12f).sp,
            )
        }
    }
}

/**
 * 加载统计、行数据与同步状态，失败时记录日志
 */
private suspend fun loadAllDataSafely(
    logger: Logger,
    book: DetailsInvestmentBook,
    account: DetailsInvestmentAccount,
    onStatistics: (List<InvestmentUserStat>) -> Unit,
    onRows: (List<InvestmentUserStat>) -> Unit,
    onSyncStatus: (Boolean) -> Unit,
    onLoading: (Boolean) -> Unit,
    showGlobalLoading: Boolean,
) {
    // A non-positive bookId means no book is selected, so nothing loads and neither onLoading nor
    // the global loading indicator is touched.
    if (book.bookId <= 0) return
    onLoading(true)
    if (showGlobalLoading) Uni.showLoading()
    try {
        val list = loadInvestData(book = book, account = account)
        onRows(list)
        // Rows and statistics are both built from the same list, so they always describe the same
        // load.
        onStatistics(list)
        // Sync status is fetched only after the investment data loads; if that load throws,
        // onSyncStatus is never called and the previous status stays.
        val isSynced = loadSyncStatus(book = book, account = account)
        onSyncStatus(isSynced)
    } catch (e: Exception) {
        // Failures are only logged; callbacks already invoked keep their values and the caller
        // sees no exception.
        logger.error("[InvestmentDetails] load data failed", e.message ?: e)
    } finally {
        // The finally block pairs every showLoading with hideLoading and always clears onLoading,
        // even after a failure.
        if (showGlobalLoading) Uni.hideLoading()
        onLoading(false)
    }
}
