/*
 * On disposal, asks the navigator to release the route held under the given instance id.
 */
package cn.valrorio.valrorio.pages

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.valrorio.router.Navigator

internal class RouteReleaseEffect(
    private val navigator: Navigator,
    private val instanceId: Long
) : DisposableEffectResult {
    override fun dispose() {
        navigator.releaseRoute(instanceId)
    }
}
