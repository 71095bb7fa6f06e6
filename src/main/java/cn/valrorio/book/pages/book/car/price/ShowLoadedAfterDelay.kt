package cn.valrorio.book.pages.book.car.price

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Sets [isLoaded] to true one second after it is started.
 */
internal class ShowLoadedAfterDelay(
    private val isLoaded: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // delay takes milliseconds; if the coroutine is cancelled during the wait, isLoaded is
        // never set.
        delay(1000)
        isLoaded.value = true
    }
}
