package cn.valrorio.book.pages.book.statistics.statistics.components.complex.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import cn.valrorio.book.services.ComplexDateRange

// Draws a 1dp dashed line across the vertical centre of the canvas.
internal fun DrawScope.complexDashedHorizontalLineDraw(color: Color) {
    val lineY = size.height / 2f
    drawLine(
        color = color,
        start = Offset(0f, lineY),
        end = Offset(size.width, lineY),
        strokeWidth = 1.dp.toPx(),
        pathEffect = PathEffect.dashPathEffect(
            intervals = floatArrayOf(8f, 8f),
            phase = 0f,
        ),
    )
}

@Composable
private fun ComplexDashedVerticalLine(
    color: Color,
    modifier: Modifier = Modifier,
) {
    // The dash intervals are raw pixels, 8 on and 8 off, so dash length does not scale with
    // density while the stroke width does.
    Canvas(modifier = modifier) {
        drawLine(
            color = color,
            start = Offset(size.width / 2f, 0f),
            end = Offset(size.width / 2f, size.height),
            strokeWidth = 1.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(
                intervals = floatArrayOf(8f, 8f),
                phase = 0f,
            ),
        )
    }
}

private fun ComplexDateRange.isStockAndSold() = stock.calc && sold.calc

private fun ComplexDateRange.isSoldOnly() = !stock.calc && sold.calc

private fun ComplexDateRange.isStockOnly() = stock.calc && !sold.calc

private fun ComplexDateRange.hasVehicleStatistics() = stock.calc || sold.calc

private fun ComplexDateRange.hasDailyStatistics() = daily.calc

/**
 * Both flags select all, and sold alone selects sold. Every other case, including neither flag
 * set, falls back to stock.
 */
private fun StatComplexSummaryData.currentVehicleSummary(dateRange: ComplexDateRange): StatVehicleSummaryData = when {
    dateRange.isStockAndSold() -> all
    dateRange.isSoldOnly() -> sold
    else -> stock
}

/**
 * Counts as empty only when both lists are empty.
 */
private fun StatComplexSummaryData.isVehicleDetailEmpty(dateRange: ComplexDateRange): Boolean {
    val current = currentVehicleSummary(dateRange)
    return current.list.isEmpty() && current.list2.isEmpty()
}

private fun StatComplexSummaryData.isDailyDetailEmpty(): Boolean = daily.list.isEmpty() && daily.list2.isEmpty()

/**
 * Shown only when vehicle statistics are requested and both lists of the selected summary are
 * empty. If daily statistics are requested and have rows, the vehicle no-data text is suppressed.
 */
private fun StatComplexSummaryData.shouldShowVehicleNoData(dateRange: ComplexDateRange): Boolean = dateRange.hasVehicleStatistics() &&
    isVehicleDetailEmpty(dateRange) &&
    (!dateRange.hasDailyStatistics() || isDailyDetailEmpty())

// When the vehicle section already shows its no-data text, the daily one is not shown as well.
private fun StatComplexSummaryData.shouldShowDailyNoData(dateRange: ComplexDateRange): Boolean = dateRange.hasDailyStatistics() &&
    isDailyDetailEmpty() &&
    (!dateRange.hasVehicleStatistics() || !shouldShowVehicleNoData(dateRange))

/**
 * Surrounding whitespace is ignored, so blank, "0" and "0元" all count as no value, but "0.00" does
 * not.
 */
private fun String.hasStatValue(): Boolean = trim().let {
    it.isNotEmpty() && it != "0元" && it != "0"
}

private fun complexAuditValueRowSetFloat(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun complexAuditValueRowSetInt(state: MutableIntState, value: Int) {
    state.intValue = value
}
