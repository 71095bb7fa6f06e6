/*
 * Module-internal pairing of a CommonCostItem with an Int index, compared by both fields.
 */
package cn.valrorio.book.pages.book.car.create.components

import cn.valrorio.common.models.CommonCostItem

internal data class PageCostEntry(
    val index: Int,
    val item: CommonCostItem
)
