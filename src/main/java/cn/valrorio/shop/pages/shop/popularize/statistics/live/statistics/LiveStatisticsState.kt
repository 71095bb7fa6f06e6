/*
 * Holds the screen's Compose-observable state, so writes recompose its readers: store, period type
 * and dates, both chart models and their hover indexes.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.live.statistics

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class LiveStatisticsState {
    var storeId by mutableStateOf(0L)
    var type by mutableStateOf("今日")
    var startDate by mutableStateOf("")
    var endDate by mutableStateOf("")
    var previewModel by mutableStateOf(createEmptyChartModel())
    var customerModel by mutableStateOf(createEmptyChartModel())
    /**
     * -1 means nothing is hovered, the same value trackHoverIndex reports on release.
     */
    var previewHoverIndex by mutableIntStateOf(-1)
    var customerHoverIndex by mutableIntStateOf(-1)
}
