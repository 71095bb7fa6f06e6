/*
 * Wraps detectionCheck for one bill in retryAuxiliary, passing maxAttempts as its attempt limit.
 */
package cn.valrorio.book.services

internal suspend fun BillService.detectionJob(
    maxAttempts: Int,
    expectedBillId: Long
): Boolean {
    return retryAuxiliary(maxAttempts = maxAttempts) {
        detectionCheck(expectedBillId)
    }
}
