/*
 * Mini-program share settings whose fields all default to empty, zero or false, so ShareContent
 * can create one with no arguments.
 */
package cn.valrorio.common.services

data class ShareMiniProgramConfig(
  val userName: String = "",
  val path: String = "",
  val webpageUrl: String = "",
  val miniprogramType: Int = 0,
  val withShareTicket: Boolean = false,
  val dyid: String = "",
  val ksid: String = "",
  val imageId: String = ""
)
