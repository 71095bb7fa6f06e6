/*
 * Stops the timer job kept in Compose state when the effect is disposed.
 */
package cn.valrorio.shop.pages.shop.manage.uinfo

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

class MarketPhoneTimerDisposable(val timerJobDelegate: MutableState<Job?>) : DisposableEffectResult {

    override fun dispose() {
        // Skipped when no job is stored.
        timerJobDelegate.value?.cancel()
    }
}
