/*
 * Runs topMenusCheck for the expected bill and book through retryAuxiliary, passing maxAttempts
 * along.
 */
package cn.valrorio.book.services

import kotlinx.coroutines.CoroutineScope

internal suspend fun BillService.topMenusJob(scope: CoroutineScope, maxAttempts: Int, expectedBillId: Long, expectedBookId: Long): Boolean {
    return retryAuxiliary(maxAttempts) {
        topMenusCheck(expectedBillId, expectedBookId)
    }
}
