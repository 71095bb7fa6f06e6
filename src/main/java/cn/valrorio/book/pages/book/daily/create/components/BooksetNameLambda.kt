/*
 * Builds a suspending lambda that fetches the name for a bookset id from bookDailyBillService.
 */
package cn.valrorio.book.pages.book.daily.create.components

import cn.valrorio.book.services.bookDailyBillService
import kotlinx.coroutines.CoroutineScope

private fun BooksetNameLambda(bsId: Long): suspend CoroutineScope.() -> String? = {
        bookDailyBillService.getBooksetName(bsId)

}
