/*
 * Sends userId and bookId to accountBook/get/lastCarNum through requestAuxiliaryDataWithRetry,
 * passing maxAttempts as the attempt limit.
 */
package cn.valrorio.book.services

internal suspend fun BillService.lastCarNumDeferred(
    userId: Long,
    bookId: Long,
    maxAttempts: Int
): AuxiliaryDataResult {
    val data = mapOf("userId" to userId, "bookId" to bookId)
    return requestAuxiliaryDataWithRetry("accountBook/get/lastCarNum", data, maxAttempts)
}
