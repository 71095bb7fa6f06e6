/*
 * Callable wrapper that runs the initial data request with its stored route and request.
 */
package cn.valrorio.discover.pages.discover.vin_filter

internal class VinFilterScreenLoadByRoute(
    private val route: VinFilterRouteParams,
    private val request: VinFilterInitialRequest,
) {
    suspend operator fun invoke(): VinFilterResultData {
        return requestInitialData(route, request)
    }
}
