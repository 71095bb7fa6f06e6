package cn.valrorio.book.pages.book.statistics.statistics.components.all

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.AllFilterPanelParamView
import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.AllSelectedTagItem
import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.StatStatisticsSummaryData
import cn.valrorio.book.services.AllQueryParams
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.common.models.LinkBookFilterRef
import cn.valrorio.common.models.PersonFilterRef

@Composable
private fun AllLoadingState() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // FillBounds stretches the GIF to exactly 90x60dp, ignoring its own aspect ratio.
        GifResourceImage(
            resId = R.drawable.loading2,
            modifier = Modifier
                .padding(top = 100.dp, bottom = 60.dp)
                .size(90.dp, 60.dp),
            contentScale = ContentScale.FillBounds,
        )
    }
}

@Composable
private fun AllEmptyState() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(R.drawable.no_bill_date3),
            contentDescription = null,
            modifier = Modifier
                .padding(top = 55.dp, bottom = 60.dp)
                .size(150.dp, 75.dp),
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * Only the dates go through toDatePlaceholder; selectAll and the price bounds are passed through
 * unchanged.
 */
private fun AllQueryParams.toFilterPanelParamView(): AllFilterPanelParamView {
    return AllFilterPanelParamView(
        startDate = startDate.toDatePlaceholder(),
        endDate = endDate.toDatePlaceholder(),
        selectAll = selectAll,
        startPrice = startPrice,
        endPrice = endPrice,
    )
}

/**
 * Tags appear in the order they are added here, and empty or blank categories are skipped, so the
 * result is empty when nothing is selected.
 */
private fun buildSelectedList(param: AllQueryParams): List<AllSelectedTagItem> {
    val list = mutableListOf<AllSelectedTagItem>()
    if (param.getcarPersons.isNotEmpty()) list.add(AllSelectedTagItem("收车人", param.getcarPersons.map { it.name }))
    if (param.salePersons.isNotEmpty()) list.add(AllSelectedTagItem("销售人", param.salePersons.map { it.name }))
    if (param.payPersons.isNotEmpty()) list.add(AllSelectedTagItem("付款人", param.payPersons.map { it.name }))
    if (param.payeePersons.isNotEmpty()) list.add(AllSelectedTagItem("收款人", param.payeePersons.map { it.name }))
    if (param.filters.isNotEmpty()) list.add(AllSelectedTagItem("筛选", param.filters))
    if (param.getcarChannels.isNotEmpty()) list.add(AllSelectedTagItem("收车渠道", param.getcarChannels))
    if (param.carLabels.isNotEmpty()) list.add(AllSelectedTagItem("车辆标签", param.carLabels))
    if (param.carports.isNotEmpty()) list.add(AllSelectedTagItem("车库位置", param.carports))
    if (param.payAccounts.isNotEmpty()) list.add(AllSelectedTagItem("收支账户", param.payAccounts))
    if (param.customerSources.isNotEmpty()) list.add(AllSelectedTagItem("客户来源", param.customerSources))
    if (param.churus.isNotEmpty()) list.add(AllSelectedTagItem("出入库申请", param.churus))
    if (param.reports.isNotEmpty()) list.add(AllSelectedTagItem("检测报告", param.reports))
    // Drops the first two characters of each item for display; if nothing but blank is left (e.g.
    // "ab" becomes ""), the full original string is shown instead, so a tag is never empty.
    if (param.items.isNotEmpty()) list.add(AllSelectedTagItem("收支项目", param.items.map { it.drop(2).ifBlank { it } }))
    if (param.links.isNotEmpty()) list.add(AllSelectedTagItem("总览关联账本", param.links.map { it.name }))
    if (param.kaipiaos.isNotEmpty()) list.add(AllSelectedTagItem("开票过户", param.kaipiaos))
    if (param.hechePersons.isNotEmpty()) list.add(AllSelectedTagItem("合车人", param.hechePersons.map { it.name }))
    if (param.saletype.isNotBlank()) {
        // The sale type always comes first in this tag, followed by the loan value(s).
        list.add(AllSelectedTagItem("销售方式", listOf(param.saletype) + param.loan))
    }
    // Gated on the brand id rather than the display names; trim removes the joining space when
    // brand or series is empty, e.g. brand "X" with empty series gives "X".
    if (param.brandInfo.carBrandId.isNotBlank()) {
        list.add(AllSelectedTagItem("车辆品牌", listOf("${param.brandInfo.brand} ${param.brandInfo.series}".trim())))
    }
    return list
}

/**
 * showMore takes precedence whatever heches holds; otherwise a non-empty heches list adds 50dp
 * (230 to 280).
 */
private fun StatStatisticsSummaryData.leftContentHeight(showMore: Boolean): Dp {
    return when {
        showMore -> 520.dp
        heches.isEmpty() -> 230.dp
        else -> 280.dp
    }
}
