/*
 * Passes the expected book id and attempt limit to refreshBillMenus, returning its result.
 */
package cn.valrorio.book.services

import kotlinx.coroutines.CoroutineScope

internal suspend fun BillService.menuJob(scope: CoroutineScope, maxAttempts: Int, expectedBookId: Long): Boolean {
    return refreshBillMenus(expectedBookId, maxAttempts)
}
