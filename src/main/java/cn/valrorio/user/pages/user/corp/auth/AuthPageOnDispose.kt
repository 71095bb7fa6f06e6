/*
 * Runs when the corporate authorization page leaves composition: it detaches the lifecycle
 * observer, records the page exit, drops the payment callback unless an order is still pending,
 * and starts a background cleanup.
 */
package cn.valrorio.user.pages.user.corp.auth

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AuthPageOnDispose(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val scope: CoroutineScope,
    private val pageVisitIdDelegate: MutableIntState,
    private val paymentCallbackIdDelegate: MutableState<String>,
    private val tradeStatusDelegate: MutableState<String>,
    private val orderDelegate: MutableState<*>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        leavePage(scope, pageVisitIdDelegate)
        // The payment callback is kept only while a real order is still awaiting payment.
        if (paymentCallbackId(paymentCallbackIdDelegate).isBlank() || tradeStatus(tradeStatusDelegate) != "待付款" || order(orderDelegate).id <= 0L || order(orderDelegate).orderNumber == "0") unregisterPaymentCallback(paymentCallbackIdDelegate)
        // This uses a fresh IO scope, so cancelling scope does not stop the cleanup.
        CoroutineScope(Dispatchers.IO).launch { authPageCleanup() }
    }
}
