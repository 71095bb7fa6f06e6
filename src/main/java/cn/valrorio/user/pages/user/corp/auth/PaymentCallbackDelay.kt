package cn.valrorio.user.pages.user.corp.auth

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Unregisters the payment callback before applyCorp runs, so the certification step runs after the
 * callback id is released.
 */
internal suspend fun paymentCallbackDelay(paymentCallbackId: MutableState<String?>, vipFree: MutableState<Boolean>, onBack: () -> Unit, renew: Boolean, corp: MutableState<CorpAuthInfo>) {
    // Short pause before dropping the payment callback and applying the certification
    delay(400L)
    unregisterPaymentCallback(paymentCallbackId)
    applyCorp(vipFree, onBack, renew, corp)
}
