/*
 * Bound reference to navBack() on its receiver; each invoke casts that receiver to RouteActions,
 * so any other receiver fails there.
 */
package cn.valrorio.valrorio.router

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class RenderNavBack248(receiver: Any) : FunctionReferenceImpl(0, receiver, RouteActions::class.java, "navBack", "navBack()V", 0), Function0<Any?> {
  override fun invoke() {
    (receiver as RouteActions).navBack()
  }
}
