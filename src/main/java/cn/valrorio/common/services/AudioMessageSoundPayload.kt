/*
 * Pairs a numeric token with a type string for an audio message sound.
 */
package cn.valrorio.common.services

data class AudioMessageSoundPayload(
  val token: Long,
  val type: String
)
