/*
 * Runs hecheCheck for the expected bill through retryAuxiliary with maxAttempts, returning its
 * Boolean.
 */
package cn.valrorio.book.services

import kotlinx.coroutines.CoroutineScope

internal suspend fun BillService.hecheJob(scope: CoroutineScope, maxAttempts: Int, expectedBillId: Long): Boolean {
    return retryAuxiliary(maxAttempts) {
        hecheCheck(expectedBillId)
    }
}
