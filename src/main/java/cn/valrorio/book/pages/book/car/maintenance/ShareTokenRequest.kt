/*
 * Suspend request that asks the server for a maintenance share token for the page's bill. It sends
 * the user id and the chosen share items, and returns the reply map.
 */
package cn.valrorio.book.pages.book.car.maintenance

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CoroutineScope

internal class ShareTokenRequest(
    private val pageParams: MaintenancePageParams,
    private val shareItems: MutableState<List<String>>,
) : suspend (CoroutineScope) -> Map<String, Any> {
    override suspend fun invoke(scope: CoroutineScope): Map<String, Any> {
        // shareItems.value is read at call time; an empty selection is replaced by
        // defaultShareItems().
        val items = shareItems.value.ifEmpty { defaultShareItems() }
        return httpManager.post(
            "bill/get/share/maintenanceToken",
            mapOf(
                "userId" to userService.user.userId,
                "billId" to pageParams.billId,
                "items" to items,
            )
        )
    }
}
