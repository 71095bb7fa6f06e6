package cn.valrorio.book.services

import kotlinx.coroutines.CoroutineScope

private suspend fun BillService.hecheJob(scope: CoroutineScope, maxAttempts: Int, expectedBillId: Long): Boolean {
    // Repeats hecheJobCheck through retryAuxiliary, limited by maxAttempts.
    return retryAuxiliary(maxAttempts) {
        hecheJobCheck(expectedBillId)
    }
}
