package cn.valrorio.valrorio.router

/** Bridges navBack to [RouteActions]. */
internal class RouteNavBack257(private val actions: RouteActions) : () -> Unit {
  /**
   * Forwards straight to actions with no state of its own, so every call reaches navBack.
   */
  override fun invoke() = actions.navBack()
}
