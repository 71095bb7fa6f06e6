/*
 * Wraps RouteActions as a (String, Map) -> Unit function that forwards both arguments to pushName.
 */
package cn.valrorio.valrorio.router

/** Bridges pushName to [RouteActions]. */
internal class RoutePushName266(private val actions: RouteActions) : (String, Map<String, Any?>) -> Unit {
  override fun invoke(p1: String, p2: Map<String, Any?>) = actions.pushName(p1, p2)
}
