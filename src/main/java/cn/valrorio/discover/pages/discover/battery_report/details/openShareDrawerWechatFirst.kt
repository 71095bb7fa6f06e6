/*
 * Delegates to shareWechat, passing 0 as its second argument.
 */
package cn.valrorio.discover.pages.discover.battery_report.details

suspend fun openShareDrawerWechatFirst(
    shareUrl: String,
    data: BatteryShareData,
) {
    shareWechat(shareUrl, 0, data)
}
