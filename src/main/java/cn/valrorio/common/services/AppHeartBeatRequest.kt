/*
 * Request body describing the user and device for an app heartbeat.
 */
package cn.valrorio.common.services

data class AppHeartBeatRequest(
  val userId: Long,
  val version: String,
  val platform: String,
  val brand: String,
  val location: String,
)
