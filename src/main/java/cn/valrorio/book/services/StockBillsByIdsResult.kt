/*
 * Pairs a list of bills with a role string, both empty by default.
 */
package cn.valrorio.book.services

import cn.valrorio.common.models.Bill

data class StockBillsByIdsResult(
    val bills: List<Bill> = emptyList(),
    val bookRole: String = ""
)
