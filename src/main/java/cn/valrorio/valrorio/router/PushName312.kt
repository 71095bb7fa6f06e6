/*
 * Adapts a RouteActions receiver into a two-argument function that forwards a String and a
 * String-keyed map to pushName.
 */
package cn.valrorio.valrorio.router

internal class PushName312(receiver: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(2, receiver, cn.valrorio.valrorio.router.RouteActions::class.java, "pushName", "pushName(Ljava/lang/String;Ljava/util/Map;)V", 0), (kotlin.String, kotlin.collections.Map<kotlin.String, kotlin.Any?>) -> Any? {
  /**
   * Both arguments reach pushName unchanged, and the cast throws unless the receiver is a non-null
   * RouteActions.
   */
  override fun invoke(
    p0: kotlin.String,
    p1: kotlin.collections.Map<kotlin.String, kotlin.Any?>,
  ) {
    (this.receiver as
        cn.valrorio.valrorio.router.RouteActions).pushName(p0, p1)
  }
}
