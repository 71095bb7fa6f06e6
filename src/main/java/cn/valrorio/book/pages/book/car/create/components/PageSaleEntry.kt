/*
 * Holds a sale item together with an integer index.
 */
package cn.valrorio.book.pages.book.car.create.components

import cn.valrorio.common.models.CommonSaleItem

data class PageSaleEntry(
    val index: Int,
    val item: CommonSaleItem,
)
