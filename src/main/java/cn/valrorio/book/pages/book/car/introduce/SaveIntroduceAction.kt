/*
 * Wraps the save call as a no-argument function, so callers can invoke it without supplying the
 * current text.
 */
package cn.valrorio.book.pages.book.car.introduce

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope

internal class SaveIntroduceAction(
    private val routeState: IntroduceRouteState,
    private val scope: CoroutineScope,
    private val text: MutableState<String>,
    private val latestOnBack: State<() -> Unit>,
) : () -> Unit {
    override fun invoke() {
        saveIntroduce(
            state = routeState,
            scope = scope,
            introduceText = text.value,
            latestOnBack = latestOnBack,
        )
    }
}
