/*
 * Shares a web link through weChatService.shareWeb with 1 as the last MessageConfig argument,
 * showing a failure toast when the call returns false.
 */
package cn.valrorio.book.pages.book.customer.create

import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.weChatService
import cn.valrorio.common.utils.Uni

private suspend fun shareCustomerScheduleType1(
    href: String,
    title: String,
    summary: String,
    imageUrl: String
) {
    val success = weChatService.shareWeb(
        href,
        MessageConfig(
            title,
            summary,
            imageUrl,
            1
        )
    )
    // Only failure gives feedback; a successful share shows nothing.
    if ( !success ) {
        Uni.showFailToast("分享失败，请稍后再试")
    }
}
