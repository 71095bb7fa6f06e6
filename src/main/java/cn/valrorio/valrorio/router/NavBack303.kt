/*
 * Adapts a RouteActions receiver into a no-argument function that invokes its navBack().
 */
package cn.valrorio.valrorio.router

internal class NavBack303(receiver: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, cn.valrorio.valrorio.router.RouteActions::class.java, "navBack", "navBack()V", 0), () -> Any? {
  /**
   * Fails with a cast error unless the receiver is a non-null RouteActions.
   */
  override fun invoke() {
    (this.receiver as
        cn.valrorio.valrorio.router.RouteActions).navBack()
  }
}
