/*
 * A list row tagged Month or Item; item defaults to a new FapiaoListItemInfo.
 */
package cn.valrorio.book.pages.book.fapiao.fapiao

import cn.valrorio.book.pages.book.fapiao.fapiao.item.FapiaoListItemInfo

data class MonthRow(
    val kind: MonthRowKind,
    val month: String,
    val item: FapiaoListItemInfo = FapiaoListItemInfo()
)
