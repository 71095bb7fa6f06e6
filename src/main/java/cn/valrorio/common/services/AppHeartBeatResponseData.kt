/*
 * Every field is untyped Any? defaulting to null, so callers must check and cast each value before
 * use.
 */
package cn.valrorio.common.services

data class AppHeartBeatResponseData(
  val update: Any? = null,
  val version: Any? = null,
  val content: Any? = null,
  val url: Any? = null,
  val type: Any? = null,
  val force: Any? = null,
  val market: Any? = null,
  val marketId: Any? = null
)
