/*
 * Bound two-argument reference: each invoke casts the receiver to RouteActions and forwards the
 * route name and arguments map as given to pushName.
 */
package cn.valrorio.valrorio.router

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class RenderPushName249(receiver: Any) : FunctionReferenceImpl(2, receiver, RouteActions::class.java, "pushName", "pushName(Ljava/lang/String;Ljava/util/Map;)V", 0), Function2<String, Map<String, Any?>, Any?> {
  override fun invoke(name: String, arguments: Map<String, Any?>) {
    (receiver as RouteActions).pushName(name, arguments)
  }
}
