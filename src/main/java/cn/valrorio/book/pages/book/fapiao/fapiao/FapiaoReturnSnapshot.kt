/*
 * Groups the book, permission, auths, loaded list, statistics, page info and filter with a scroll
 * position given as listIndex and listOffset. Every field is required and has no default.
 */
package cn.valrorio.book.pages.book.fapiao.fapiao

import cn.valrorio.book.pages.book.fapiao.fapiao.item.FapiaoListItemInfo
import cn.valrorio.book.pages.book.fapiao.fapiao.statistics.FapiaoStatisticsData

internal data class FapiaoReturnSnapshot(
    val book: FapiaoBookInfo,
    val permission: FapiaoPermission,
    val auths: List<Int>,
    val list: List<FapiaoListItemInfo>,
    val stats: FapiaoStatisticsData,
    val pageInfo: FapiaoPageInfo,
    val param: FilterParam,
    val listIndex: Int,
    val listOffset: Int,
)
