/*
 * Hands screen navigation requests to callbacks, clamping back deltas to at least 1. The default
 * onBackDelta ignores the delta and calls onBack once.
 */
package cn.valrorio.valrorio.router

import cn.valrorio.valrorio.util.RouterOptions
import cn.valrorio.valrorio.util.RouterUtil

class RouteActions(
    private val onBack: () -> Unit,
    private val onBackDelta: (Int) -> Unit = { onBack() },
    private val onPushName: (String, Map<String, Any?>) -> Unit,
) {
    fun navBack() = onBack()

    fun navBack(delta: Int) {
        onBackDelta(delta.coerceAtLeast(1))
    }

    fun pushName(name: String, params: Map<String, Any?> = emptyMap()) {
        val path = RouterUtil.normalizeRouteNamePath(name)
        // The normalized main page path goes to RouterUtil.goHome instead of onPushName.
        if (path == "pages/MainPage") {
            RouterUtil.goHome(
                RouterOptions(
                    url = path,
                    params = params,
                ),
            )
            return
        }
        onPushName(name, params)
    }
}
