/*
 * Names a route with its parameters; params default to an empty map.
 */
package cn.valrorio.common.services

data class AuthRouteRequest(
  val name: String,
  val params: Map<String, Any?> = emptyMap()
)
