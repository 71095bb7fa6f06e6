/*
 * Holds the bills page arguments; targetBookId picks the book whose bills are loaded.
 */
package cn.valrorio.discover.pages.discover.wholesale.publish.bills

import cn.valrorio.common.services.bookManagerService

/**
 * bills 页面参数。bookId 未指定（<= 0）时回退到当前账本。
 */
internal data class BillsPageParams(val bookId: Long = 0, val bookName: String = "") {
    /**
     * Computed on every read, so a zero bookId follows later current-book switches.
     */
    val targetBookId: Long get() = if (bookId > 0) bookId else bookManagerService.getCurrentBookId()
}
