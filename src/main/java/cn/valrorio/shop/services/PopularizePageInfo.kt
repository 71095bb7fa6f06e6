/*
 * Describes paging position and totals; the defaults are zero counts with lastPage true.
 */
package cn.valrorio.shop.services

data class PopularizePageInfo(
    val total: Int = 0,
    val lastPage: Boolean = true,
    val totalPage: Int = 0,
    val pageSize: Int = 0,
    val pageNum: Int = 0
)
