package cn.valrorio.book.pages.book.statistics.statistics.components.stock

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
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StockComponentsStatStatisticsSummaryData
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StockFilterPanelParamView
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StockSelectedTagItem
import cn.valrorio.book.services.StockStatQueryParams
import cn.valrorio.common.components.GifResourceImage

/**
 * The picker's fallback check reads this list, so a date type added here stops falling back to
 * "收车日期".
 */
private val stockDateTypeOptions = listOf("收车日期", "上牌日期")

/**
 * 库存列表加载中占位。
 */
@Composable
private fun StockLoadingState() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        GifResourceImage(
            resId = R.drawable.loading2,
            modifier = Modifier
                .padding(top = 75.dp, bottom = 60.dp)
                .size(width = 90.dp, height = 60.dp),
            contentScale = ContentScale.FillBounds
        )
    }
}

/**
 * 库存列表空态占位。
 */
@Composable
private fun StockEmptyState() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(id = R.drawable.no_bill_date3),
            contentDescription = null,
            modifier = Modifier
                .padding(top = 55.dp, bottom = 60.dp)
                .size(width = 150.dp, height = 75.dp),
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * 构建筛选面板展示数据，日期字段转换为占位文案。
 */
private fun StockStatQueryParams.toFilterPanelParamView(): StockFilterPanelParamView {
    // Only the four date fields are converted. The two in-use dates become year-month
    // placeholders, and the other fields are copied unchanged.
    return StockFilterPanelParamView(
        dateType = dateType,
        startInuseDate = startInuseDate.toYearMonthPlaceholder(),
        endInuseDate = endInuseDate.toYearMonthPlaceholder(),
        startDate = startDate.toDatePlaceholder(),
        endDate = endDate.toDatePlaceholder(),
        selectAll = selectAll,
        startPrice = startPrice,
        endPrice = endPrice
    )
}

/**
 * 日期类型不在可选项中时回退为收车日期。
 */
private fun StockStatQueryParams.resolvePickerDateType(): String {
    // Any dateType outside stockDateTypeOptions, including an empty string, is shown in the picker
    // as "收车日期", so the picker always opens on a listed option.
    return if (dateType in stockDateTypeOptions) dateType else "收车日期"
}

/**
 * 按固定顺序构造已选标签。
 */
private fun buildSelectedList(param: StockStatQueryParams): List<StockSelectedTagItem> {
    // Tags appear in this order whatever order the user picked the filters in. Empty lists and a
    // blank saletype add no tag.
    return buildList {
        if (param.getcarPersons.isNotEmpty()) {
            add(
                StockSelectedTagItem(
                    label = "收车人",
                    values = param.getcarPersons.map { it.name }
                )
            )
        }
        if (param.payPersons.isNotEmpty()) {
            add(
                StockSelectedTagItem(
                    label = "付款人",
                    values = param.payPersons.map { it.name }
                )
            )
        }
        if (param.payeePersons.isNotEmpty()) {
            add(
                StockSelectedTagItem(
                    label = "收款人",
                    values = param.payeePersons.map { it.name }
                )
            )
        }
        if (param.filters.isNotEmpty()) {
            add(StockSelectedTagItem(label = "筛选", values = param.filters))
        }
        if (param.getcarChannels.isNotEmpty()) {
            add(StockSelectedTagItem(label = "收车渠道", values = param.getcarChannels))
        }
        if (param.carLabels.isNotEmpty()) {
            add(StockSelectedTagItem(label = "车辆标签", values = param.carLabels))
        }
        if (param.carports.isNotEmpty()) {
            add(StockSelectedTagItem(label = "车库位置", values = param.carports))
        }
        if (param.payAccounts.isNotEmpty()) {
            add(StockSelectedTagItem(label = "收支账户", values = param.payAccounts))
        }
        if (param.churus.isNotEmpty()) {
            add(StockSelectedTagItem(label = "出入库申请", values = param.churus))
        }
        if (param.reports.isNotEmpty()) {
            add(StockSelectedTagItem(label = "检测报告", values = param.reports))
        }
        if (param.items.isNotEmpty()) {
            // Item names are shown through dropItemPrefix, not as stored.
            add(StockSelectedTagItem(label = "收支项目", values = param.items.map { it.dropItemPrefix() }))
        }
        if (param.links.isNotEmpty()) {
            add(StockSelectedTagItem(label = "总览关联账本", values = param.links.map { it.name }))
        }
        if (param.kaipiaos.isNotEmpty()) {
            add(StockSelectedTagItem(label = "开票过户", values = param.kaipiaos))
        }
        if (param.hechePersons.isNotEmpty()) {
            add(StockSelectedTagItem(label = "合车人", values = param.hechePersons.map { it.name }))
        }
        if (param.saletype.isNotBlank()) {
            add(
                StockSelectedTagItem(
                    label = "销售方式",
                    values = if (param.saletype == "贷款") listOf(param.saletype) + param.loan else listOf(param.saletype)
                )
            )
        }
        // The tag depends on carBrandId alone, so it is added even when brand and series are both
        // blank.
        if (param.brandInfo.carBrandId.isNotBlank()) {
            add(
                StockSelectedTagItem(
                    label = "车辆品牌",
                    values = listOf("${param.brandInfo.brand} ${param.brandInfo.series}".trim())
                )
            )
        }
    }
}

/**
 * 成本含负号时显示总结余，否则显示总成本。
 */
private fun StockComponentsStatStatisticsSummaryData.allCostText(): String {
    // A minus sign anywhere in allCost switches the label, not only a leading one.
    return if (allCost.contains("-")) "总结余" else "总成本"
}

/**
 * 去掉负号后的总成本数值。
 */
private fun StockComponentsStatStatisticsSummaryData.allCostValue(): String {
    // The sign is shown through the label from allCostText, so the value is passed through
    // removeMinusPrefix.
    return allCost.removeMinusPrefix()
}

/**
 * 是否显示为总结余。
 */
private fun StockComponentsStatStatisticsSummaryData.isAllCostBalance(): Boolean {
    // This compares against the exact "总成本" literal in allCostText, so changing that text changes
    // this result.
    return allCostText() != "总成本"
}

/**
 * 不含合车人成本含负号时显示结余文案，否则显示总成本文案。
 */
private fun StockComponentsStatStatisticsSummaryData.noHecheCostText(): String {
    // This reads allCostHeche, not allCost, so this label can differ from the total cost label.
    return if (allCostHeche.contains("-")) "不含合车人结余" else "不含临时合车人总成本"
}

/**
 * 去掉负号后的不含合车人成本数值。
 */
private fun StockComponentsStatStatisticsSummaryData.noHecheCostValue(): String {
    return allCostHeche.removeMinusPrefix()
}
