/*
 * Calls shareWechat with the link, the share info and the fixed value 0.
 */
package cn.valrorio.discover.pages.discover.car_maintain.details

suspend fun shareWechatToFriend(link: String, maintainShareInfo: MaintainShareInfo) {
    shareWechat(link, 0, maintainShareInfo)
}
