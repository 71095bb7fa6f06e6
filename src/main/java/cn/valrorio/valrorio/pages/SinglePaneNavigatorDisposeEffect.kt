/*
 * On disposal, clears the navigator's single-pane controller by binding null in its place.
 */
package cn.valrorio.valrorio.pages

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.valrorio.router.Navigator

internal class SinglePaneNavigatorDisposeEffect(
    private val navigator: Navigator
) : DisposableEffectResult {
    override fun dispose() {
        navigator.bindSinglePaneController(null)
    }
}
