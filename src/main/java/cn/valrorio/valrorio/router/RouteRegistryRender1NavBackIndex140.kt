/*
 * Wraps RouteActions as an (Int) -> Unit function, passing the index unchanged to navBack.
 */
package cn.valrorio.valrorio.router

internal class RouteRegistryRender1NavBackIndex140(private val actions: RouteActions) : (Int) ->
    Unit {
  override fun invoke(index: Int) {
    actions.navBack(index)
  }
}
