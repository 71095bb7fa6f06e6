/*
 * Disposable effect result that detaches a lifecycle observer and then stops the shake animation.
 * It holds the owner, the observer and the shake states, so one dispose call undoes both the
 * registration and any running shake.
 */
package cn.valrorio.book.pages.book.contract.setting.setting

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ShakeStopDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val shakeToken: MutableIntState,
    private val shakeRunning: MutableState<Boolean>,
    private val idcardShakeX: MutableFloatState,
    private val corpShakeX: MutableFloatState
) : DisposableEffectResult {
    override fun dispose() {
        // Detaching first means the observer gets no further lifecycle events once the shake has
        // been stopped.
        lifecycleOwner.lifecycle.removeObserver(observer)
        stopShake(
            shakeToken = shakeToken,
            shakeRunning = shakeRunning,
            idcardShakeX = idcardShakeX,
            corpShakeX = corpShakeX
        )
    }
}
