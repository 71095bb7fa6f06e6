/*
 * Wraps RouteActions as a (String, Map) -> Unit function that forwards name and params unchanged
 * to pushName.
 */
package cn.valrorio.valrorio.router

internal class RouteRegistryRender1PushName126(private val actions: RouteActions) :
    (String, Map<String, Any?>) -> Unit {
  override fun invoke(name: String, params: Map<String, Any?>) {
    actions.pushName(name, params)
  }
}
