/*
 * Immutable holder for one page of sold bills, with paging counters, optional SoldData and a
 * SoldCondition.
 */
package cn.valrorio.book.services

import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.SoldData

/**
 * Built with defaults alone, it is an unsuccessful, empty page 1 of size 10.
 */
data class SoldBillListResult(
    val success: Boolean = false,
    val list: List<Bill> = emptyList(),
    val total: Int = 0,
    val pageNum: Int = 1,
    val pageSize: Int = 10,
    val data: SoldData? = null,
    val lastPage: Boolean = false,
    val totalPage: Int = 0,
    val nomoreInDate: Boolean = false,
    val condition: SoldCondition = SoldCondition(),
)
