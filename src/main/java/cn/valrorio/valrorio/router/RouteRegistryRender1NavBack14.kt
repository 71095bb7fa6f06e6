/*
 * Wraps RouteActions as a no-argument function; each call forwards to navBack().
 */
package cn.valrorio.valrorio.router

internal class RouteRegistryRender1NavBack14(private val actions: RouteActions) : () -> Unit {
  override fun invoke() {
    actions.navBack()
  }
}
