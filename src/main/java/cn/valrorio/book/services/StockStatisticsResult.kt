/*
 * Holds a success flag and statistics data, defaulting to false and a default-constructed
 * StockStatisticsData.
 */
package cn.valrorio.book.services

import cn.valrorio.common.models.StockStatisticsData

data class StockStatisticsResult(
    val success: Boolean = false,
    val data: StockStatisticsData = StockStatisticsData(),
)
