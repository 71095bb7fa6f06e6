/*
 * Cancels the stored timer job once the owning disposable effect is disposed.
 */
package cn.valrorio.shop.pages.shop.manage.uinfo

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

class PhoneTimerDisposable(val timerJobDelegate: MutableState<Job?>) : DisposableEffectResult {

    override fun dispose() {
        // Does nothing if the state holds null.
        timerJobDelegate.value?.cancel()
    }
}
