/*
 * Sends userId and bookId to accountBook/get/lastSalePeriod via requestAuxiliaryDataWithRetry;
 * unlike lastKaipiaoDeferred, no bill-type check applies.
 */
package cn.valrorio.book.services

internal suspend fun BillService.lastSalePeriodDeferred(
    userId: Long,
    bookId: Long,
    maxAttempts: Int
): AuxiliaryDataResult {
    val data = mapOf("userId" to userId, "bookId" to bookId)
    return requestAuxiliaryDataWithRetry("accountBook/get/lastSalePeriod", data, maxAttempts)
}
