/*
 * Publishes a car to wholesale by posting its bill, book and user ids together with the form
 * fields that wholesaleFormData reads from the shared Compose states.
 */
package cn.valrorio.discover.pages.discover.wholesale.wholesale_info

import androidx.compose.runtime.MutableState
import cn.valrorio.core.services.httpManager

internal suspend fun publishInfoResponse(
    billId: Long,
    bookId: Long,
    userId: Long,
    wholesalePriceDelegate: MutableState<String>,
    carDelegate: MutableState<Map<String, Any?>>,
    showWholesaleMaintenanceDelegate: MutableState<Boolean>,
    wholesaleRemarksDelegate: MutableState<String>,
    wholesaleDateDelegate: MutableState<String>
): Map<String, Any?> {
    // Map plus lets wholesaleFormData entries override the three ids if it returns any of the same
    // keys.
    return httpManager.post(
        url = "wholesale/publish/car",
        data = mapOf("billId" to billId, "bookId" to bookId, "userId" to userId) + wholesaleFormData(wholesalePriceDelegate, carDelegate, showWholesaleMaintenanceDelegate, wholesaleRemarksDelegate, wholesaleDateDelegate)
    )
}
