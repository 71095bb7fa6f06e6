/*
 * Cost and sale ids and amounts plus nullable BillItemMoney; every field has a default.
 */
package cn.valrorio.book.pages.book.car.create.components

import cn.valrorio.common.models.BillItemMoney

data class ListItemRef(
    val costId: Long = 0,
    val saleId: Long = 0,
    val allMoney: BillItemMoney? = null,
    val costAmount: Double = 0.0,
    val saleAmount: Double = 0.0
)
