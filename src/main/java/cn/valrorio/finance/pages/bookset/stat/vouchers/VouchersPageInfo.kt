/*
 * Paging state whose defaults are page one, twenty items per page, and no items loaded.
 */
package cn.valrorio.finance.pages.bookset.stat.vouchers

internal data class VouchersPageInfo(
    val total: Int = 0,
    val totalPage: Int = 0,
    val pageNum: Int = 1,
    val pageSize: Int = 20,
    val lastPage: Boolean = false,
)
