/*
 * Matches the first WeChat entry but passes 1 to shareWechat.
 */
package cn.valrorio.discover.pages.discover.battery_report.details

suspend fun openShareDrawerWechatSecond(
    shareUrl: String,
    data: BatteryShareData,
) {
    shareWechat(shareUrl, 1, data)
}
