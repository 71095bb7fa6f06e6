package cn.valrorio.book.pages.book.statistics.statistics.components.complex.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.services.ComplexDateRange

// Summary card: a header, a two-column body and a footer.
@Composable
fun ComplexStatisticsStatCard(
    summaryData: StatComplexSummaryData = StatComplexSummaryData(),
    dateRange: ComplexDateRange = ComplexDateRange(),
    showMore: Boolean = false,
    isStaffRole: Boolean = false,
    payPersonsCount: Int = 0,
    payeePersonsCount: Int = 0,
    allCostText: String = "总成本",
    allCostValue: String = "0元",
    allCostColor: Color? = null,
    noHecheCostText: String = "不含临时合车人总成本",
    noHecheCostValue: String = "0元",
    perCostText: String = "平均库存",
    perCostValue: String = "0元/辆",
    lineNoDataText: String = "暂无详细统计",
    leftHeight: Dp = 280.dp,
    rightHeight: Dp = 280.dp,
    resolvePayPersonName: (StatStatisticsAmountItem) -> String = { it.name.orEmpty() },
    resolvePayeePersonName: (StatStatisticsAmountItem) -> String = { it.name.orEmpty() },
    onShowTip: () -> Unit = {},
    onToggleShowMore: () -> Unit = {}
) {
    // Fill of the header and footer bars. It loads color_606060, whatever the variable name says.
    val colorF1F1F1 = colorResource(R.color.color_606060)
    val colorFFFFFF = colorResource(R.color.color_FFFFFF)
    // Text color on those bars. This is the fixed Color.White constant, not a resource, so it does
    // not change with resource overrides.
    val color0BEB74 = Color.White
    val color272727 = colorResource(R.color.color_272727)
    val color8B8B8B = colorResource(R.color.color_8B8B8B)
    val colorDCDCDC = colorResource(R.color.color_DCDCDC)
    val colorCar = colorResource(R.color.color_279F45)
    // colorRed, colorCar and the three grays are resolved once here and passed to both columns, so
    // the two sides share one palette.
    val colorRed = colorResource(R.color.color_C40000)

    // A non-null allCostColor from the caller wins. Null falls back to colorCar (color_279F45),
    // the same color both columns receive, so the all-cost fill matches them unless overridden.
    val allCostFillColor = allCostColor ?: colorCar

    // Padding comes before clip and background, so the 6dp top gap stays outside the card and is
    // not painted white. Clip comes before background, so the white fill takes the 10dp rounded
    // corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(colorFFFFFF),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 卡片头部区域
        ComplexStatHeader(
            title = "综合统计说明*",
            color = colorF1F1F1,
            textColor = color0BEB74,
            onShowTip = onShowTip
        )

        // 卡片主体内容
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min) // 自适应高度
                .padding(top = 5.dp)
                .background(colorFFFFFF),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // 左侧数据列 - 使用weight(1f)平分空间
            ComplexStatLeftColumn(
                data = summaryData,
                range = dateRange,
                showMore = showMore,
                isStaffRole = isStaffRole,
                payPersonsCount = payPersonsCount,
                payeePersonsCount = payeePersonsCount,
                leftHeight = leftHeight,
                allCostText = allCostText,
                allCostValue = allCostValue,
                allCostFillColor = allCostFillColor,
                noHecheCostText = noHecheCostText,
                noHecheCostValue = noHecheCostValue,
                perCostText = perCostText,
                perCostValue = perCostValue,
                colorRed = colorRed,
                colorCar = colorCar,
                color272727 = color272727,
                color8B8B8B = color8B8B8B,
                colorDCDCDC = colorDCDCDC,
                modifier = Modifier.weight(1f)
            )

            // 分割线 - 垂直虚线
            ComplexDashedVerticalLine(
                color = colorDCDCDC,
                modifier = Modifier
                    .width(1.dp)
                    .fillMaxHeight()
            )

            // 右侧数据列 - 使用weight(1f)平分空间
            ComplexStatRightColumn(
                data = summaryData,
                range = dateRange,
                showMore = showMore,
                rightHeight = rightHeight,
                lineNoDataText = lineNoDataText,
                resolvePayPersonName = resolvePayPersonName,
                resolvePayeePersonName = resolvePayeePersonName,
                colorRed = colorRed,
                colorCar = colorCar,
                color272727 = color272727,
                color8B8B8B = color8B8B8B,
                colorDCDCDC = colorDCDCDC,
                modifier = Modifier.weight(1f)
            )
        }

        // 底部区域
        ComplexStatFooter(
            showMore = showMore,
            color = colorF1F1F1,
            textColor = color0BEB74,
            onToggleShowMore = onToggleShowMore
        )
    }
}
