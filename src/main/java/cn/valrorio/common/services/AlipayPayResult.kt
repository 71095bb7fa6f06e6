/*
 * Every field defaults to empty, so missing SDK keys yield empty strings, not null.
 */
package cn.valrorio.common.services

data class AlipayPayResult(
  val resultStatus: String = "",
  val memo: String = "",
  val result: String = "",
  val rawData: Map<String, String> = emptyMap()
)
