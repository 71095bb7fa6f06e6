/*
 * Holds notice switches for the online, offline and voice channels, all on by default.
 */
package cn.valrorio.user.pages.user.setting.notice

data class NoticeChannelConfig(
  val online: Boolean = true,
  val offline: Boolean = true,
  val voice: Boolean = true
)
