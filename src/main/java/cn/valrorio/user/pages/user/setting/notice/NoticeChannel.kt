package cn.valrorio.user.pages.user.setting.notice

/**
 * Notice delivery channels; the order is Voice, Offline, Online.
 */
enum class NoticeChannel {
  Voice,    //语音
  Offline,  //离线
  Online    //在线
}
