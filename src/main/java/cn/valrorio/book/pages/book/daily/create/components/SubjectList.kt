/*
 * Returns the service's subject items for the given target id unchanged.
 */
package cn.valrorio.book.pages.book.daily.create.components

import cn.valrorio.book.services.bookDailyBillService

suspend fun loadSubjectList(targetBsId: Long): List<Map<String, Any>> {
    return bookDailyBillService.getSubjectItems(targetBsId)
}
