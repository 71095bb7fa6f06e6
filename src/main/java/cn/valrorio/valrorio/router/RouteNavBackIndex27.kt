/*
 * Wraps RouteActions as an (Int) -> Unit function that forwards to navBack.
 */
package cn.valrorio.valrorio.router

/** Bridges navBack(Int) to [RouteActions]. */
internal class RouteNavBackIndex27(private val actions: RouteActions) : (Int) -> Unit {
  override fun invoke(p1: Int) = actions.navBack(p1)
}
