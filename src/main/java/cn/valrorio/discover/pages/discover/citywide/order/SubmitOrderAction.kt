/*
 * Packs the order form's state holders, coroutine scope, user id and back callback into a
 * no-argument handler that calls submitOrder when invoked, passing the holders themselves rather
 * than their current values.
 */
package cn.valrorio.discover.pages.discover.citywide.order

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal fun submitOrderAction(
    editable: Boolean,
    appointmentTime: MutableState<String>,
    car: MutableState<Map<String, Any?>?>,
    locationAddress: MutableState<String>,
    scope: CoroutineScope,
    order: MutableState<Map<String, Any?>?>,
    userId: Long,
    loansType: MutableState<String>,
    afterSale: MutableState<String>,
    remarks: MutableState<String>,
    onBack: () -> Unit,
): () -> Unit = {
    submitOrder(editable, appointmentTime, car, locationAddress, scope, order, userId, loansType, afterSale, remarks, onBack)
}
