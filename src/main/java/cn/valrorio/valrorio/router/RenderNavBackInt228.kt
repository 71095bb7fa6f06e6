/*
 * Bound one-argument reference that casts its receiver to RouteActions on each invoke and passes
 * popTimes straight to navBack(Int).
 */
package cn.valrorio.valrorio.router

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class RenderNavBackInt228(receiver: Any) : FunctionReferenceImpl(1, receiver, RouteActions::class.java, "navBack", "navBack(I)V", 0), Function1<Int, Any?> {
  override fun invoke(popTimes: Int) {
    (receiver as RouteActions).navBack(popTimes)
  }
}
