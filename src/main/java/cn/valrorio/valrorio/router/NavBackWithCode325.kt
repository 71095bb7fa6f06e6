/*
 * Adapts a RouteActions receiver into a one-Int function that forwards that Int to the
 * navBack(Int) overload.
 */
package cn.valrorio.valrorio.router

internal class NavBackWithCode325(receiver: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, cn.valrorio.valrorio.router.RouteActions::class.java, "navBack", "navBack(I)V", 0), (kotlin.Int) -> Any? {
  /**
   * The Int passes through unchanged, and the cast throws unless the receiver is a RouteActions.
   */
  override fun invoke(p0: kotlin.Int) {
    (this.receiver as
        cn.valrorio.valrorio.router.RouteActions).navBack(p0)
  }
}
