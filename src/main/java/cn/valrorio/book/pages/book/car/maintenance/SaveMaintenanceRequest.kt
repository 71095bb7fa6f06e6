/*
 * Suspend request that posts a maintenance URL for the page's bill and book, tagged with the
 * current user's id, and returns the server's reply map.
 */
package cn.valrorio.book.pages.book.car.maintenance

import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CoroutineScope

internal class SaveMaintenanceRequest(
    private val pageParams: MaintenancePageParams,
    private val value: String,
) : suspend (CoroutineScope) -> Map<String, Any> {
    override suspend fun invoke(scope: CoroutineScope): Map<String, Any> {
        // userId is read when the request runs, not when it is built, so it reflects the user at
        // send time.
        return httpManager.post(
            "bill/modify/maintenance",
            mapOf(
                "userId" to userService.user.userId,
                "billId" to pageParams.billId,
                "bookId" to pageParams.bookId,
                "maintenanceUrl" to value,
            )
        )
    }
}
