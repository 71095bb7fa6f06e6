package cn.valrorio.book.pages.book.statistics.statistics.components.history

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.ComponentsStatStatisticsSummaryData
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.HistoryFilterPanelParamView
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.HistorySelectedTagItem
import cn.valrorio.book.services.HistoryQueryParams
import cn.valrorio.common.components.GifResourceImage

/**
 * Shares the white, centred column of HistoryEmptyState so switching between the two states keeps
 * the same frame.
 */
@Composable
private fun HistoryLoadingState() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(modifier = Modifier.height(75.dp))
        GifResourceImage(
            id = R.drawable.loading2,
            modifier = Modifier.size(90.dp, 60.dp),
            contentScale = ContentScale.FillBounds
        )
        Spacer(modifier = Modifier.height(60.dp))
    }
}

@Composable
private fun HistoryEmptyState() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(modifier = Modifier.height(55.dp))
        Image(
            painter = painterResource(R.drawable.no_bill_date3),
            contentDescription = null,
            modifier = Modifier.size(150.dp, 75.dp),
            contentScale = ContentScale.Fit
        )
        Spacer(modifier = Modifier.height(60.dp))
    }
}

/**
 * The date label comes from startDate only; no end date feeds the panel.
 */
private fun HistoryQueryParams.toFilterPanelParamView(): HistoryFilterPanelParamView {
    return HistoryFilterPanelParamView(
        dateLabel = startDate.toDatePlaceholder(),
        selectAll = selectAll,
        startPrice = startPrice,
        endPrice = endPrice
    )
}

/**
 * Builds the filter tags in a fixed display order, one tag per non-empty criterion; with no
 * criteria set it returns an empty list.
 */
private fun buildSelectedList(param: HistoryQueryParams): List<HistorySelectedTagItem> {
    val result = mutableListOf<HistorySelectedTagItem>()
    if (param.getcarPersons.isNotEmpty()) {
        // Person criteria show only each entry's name.
        result += HistorySelectedTagItem("收车人", param.getcarPersons.map { it.name })
    }
    if (param.salePersons.isNotEmpty()) {
        result += HistorySelectedTagItem("销售人", param.salePersons.map { it.name })
    }
    if (param.payPersons.isNotEmpty()) {
        result += HistorySelectedTagItem("付款人", param.payPersons.map { it.name })
    }
    if (param.payeePersons.isNotEmpty()) {
        result += HistorySelectedTagItem("收款人", param.payeePersons.map { it.name })
    }
    if (param.filters.isNotEmpty()) {
        result += HistorySelectedTagItem("筛选", param.filters)
    }
    if (param.getcarChannels.isNotEmpty()) {
        result += HistorySelectedTagItem("收车渠道", param.getcarChannels)
    }
    if (param.carLabels.isNotEmpty()) {
        result += HistorySelectedTagItem("车辆标签", param.carLabels)
    }
    if (param.carports.isNotEmpty()) {
        result += HistorySelectedTagItem("车库位置", param.carports)
    }
    if (param.payAccounts.isNotEmpty()) {
        result += HistorySelectedTagItem("收支账户", param.payAccounts)
    }
    if (param.customerSources.isNotEmpty()) {
        result += HistorySelectedTagItem("客户来源", param.customerSources)
    }
    if (param.churus.isNotEmpty()) {
        result += HistorySelectedTagItem("出入库申请", param.churus)
    }
    if (param.reports.isNotEmpty()) {
        result += HistorySelectedTagItem("检测报告", param.reports)
    }
    if (param.items.isNotEmpty()) {
        // Drop the two-character prefix unless nothing but blanks would remain
        result += HistorySelectedTagItem("收支项目", param.items.map { item -> item.drop(2).takeIf { it.isNotBlank() } ?: item })
    }
    if (param.links.isNotEmpty()) {
        result += HistorySelectedTagItem("总览关联账本", param.links.map { it.name })
    }
    if (param.kaipiaos.isNotEmpty()) {
        result += HistorySelectedTagItem("开票过户", param.kaipiaos)
    }
    if (param.hechePersons.isNotEmpty()) {
        result += HistorySelectedTagItem("合车人", param.hechePersons.map { it.name })
    }
    if (param.saletype.isNotBlank()) {
        // The tag is keyed on saletype alone, so loan values appear only after a non-blank sale
        // type and are never shown on their own.
        result += HistorySelectedTagItem("销售方式", listOf(param.saletype) + param.loan)
    }
    // Presence is decided by carBrandId, not the display text; trim drops the joining space when
    // brand or series is empty, so brand "A" with series "" shows "A".
    if (param.brandInfo.carBrandId.isNotBlank()) {
        result += HistorySelectedTagItem("车辆品牌", listOf("${param.brandInfo.brand} ${param.brandInfo.series}".trim()))
    }
    return result
}

/**
 * showMore takes priority over the heches check, so the expanded height is always 520.dp whatever
 * heches holds.
 */
private fun ComponentsStatStatisticsSummaryData.leftContentHeight(showMore: Boolean): Dp {
    if (showMore) return 520.dp
    // Without heches rows the collapsed panel shrinks from 240.dp to 165.dp.
    if (heches.isEmpty()) return 165.dp
    return 240.dp
}
