/*
 * Asks bookSoldBillService to modify profit; the Boolean it returns reports success.
 */
package cn.valrorio.book.pages.home.components

import cn.valrorio.book.services.bookSoldBillService

internal suspend fun requestProfitModify(): Boolean {
    return bookSoldBillService.modifyProfit()
}
