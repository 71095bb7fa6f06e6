/*
 * Bundles the outcome of one load: the items, the paging state, the statistics and a message.
 * Every field has a default, so FapiaoLoadResult() gives an empty list with default page info and
 * statistics.
 */
package cn.valrorio.book.pages.book.fapiao.fapiao

import cn.valrorio.book.pages.book.fapiao.fapiao.item.FapiaoListItemInfo
import cn.valrorio.book.pages.book.fapiao.fapiao.statistics.FapiaoStatisticsData

internal data class FapiaoLoadResult(
    val list: List<FapiaoListItemInfo> = emptyList(),
    val pageInfo: FapiaoPageInfo = FapiaoPageInfo(),
    val stats: FapiaoStatisticsData = FapiaoStatisticsData(),
    val message: String = "",
)
