/*
 * Calls shareWechat with the link, the share info and the fixed value 1.
 */
package cn.valrorio.discover.pages.discover.car_maintain.details

suspend fun shareWechatToTimeline(link: String, maintainShareInfo: MaintainShareInfo) {
    shareWechat(link, 1, maintainShareInfo)
}
