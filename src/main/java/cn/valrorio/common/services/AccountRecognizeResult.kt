package cn.valrorio.common.services

/**
 * Bundles a uri and message with IdCardOcrInfo data that may be null.
 */
data class AccountRecognizeResult(
  val data: IdCardOcrInfo?,
  val uri: String,
  val msg: String
)
