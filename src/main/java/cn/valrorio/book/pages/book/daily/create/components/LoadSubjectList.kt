/*
 * Fetches subject items for a bookset id and returns the service's list of maps unchanged.
 */
package cn.valrorio.book.pages.book.daily.create.components

import cn.valrorio.book.services.bookDailyBillService

suspend fun loadSubjectList(targetBsId: Long): List<Map<String, Any?>> {
    return bookDailyBillService.getSubjectItems(targetBsId)
}
