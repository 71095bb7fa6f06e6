/*
 * Fetches the first page of sold bills, page 1 with 20 entries.
 */
package cn.valrorio.book.pages.book.common.sold

import cn.valrorio.book.services.SoldBillListResult
import cn.valrorio.book.services.bookSoldBillService

internal class FirstPageResultLoader {
    suspend operator fun invoke(): SoldBillListResult {
        return bookSoldBillService.getSoldList(1, 20)
    }
}
