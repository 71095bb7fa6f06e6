/*
 * Loads auto-book items for a new bill, with edit mode off.
 */
package cn.valrorio.book.services

internal suspend fun BillService.autoBookDeferred(bookId: Long, userId: Long, maxAttempts: Int): Boolean {
    return loadAutoBookItemsForCreate(bookId, userId, maxAttempts, isEdit = false)
}
