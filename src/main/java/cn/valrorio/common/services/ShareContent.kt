/*
 * Describes one share request: only type is required, the other strings default to empty and
 * preferIntent defaults to false.
 */
package cn.valrorio.common.services

data class ShareContent(
  val type: ShareType,
  val title: String = "",
  val summary: String = "",
  val href: String = "",
  val imageUrl: String = "",
  val mediaUrl: String = "",
  val miniProgram: ShareMiniProgramConfig = ShareMiniProgramConfig(),
  val preferIntent: Boolean = false
)
