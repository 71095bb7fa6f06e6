/*
 * Requests a QR code URL for the shop and share name, turns it into a preview payload, and always
 * fires the result event, with success true only when a payload exists.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.poster

import cn.valrorio.common.models.Shop
import cn.valrorio.common.utils.EventUtil

/** 获取二维码后生成预览数据；成功时更新选中下标，并通过事件回传结果 */
internal suspend fun fetchPreviewPayload(nextTypeIndex: Int, nextSelectedIndex: Int, state: ShareShopPosterState, controller: ShareShopPosterController, shop: Shop, shareName: String, showLang: Boolean) {
    val qrCodeUrl = state.getQr(shop, shareName)
    val payload = if (qrCodeUrl.isBlank()) null else buildPreviewPayload(state, showLang, shop, nextTypeIndex, nextSelectedIndex, qrCodeUrl)
    // The new indices are written to state and controller only on success, so a blank QR URL or a
    // null payload leaves the previous selection in place.
    if (payload != null) {
        state.typeIndex = nextTypeIndex
        state.selectedIndex = nextSelectedIndex
        controller.cachedTypeIndex = nextTypeIndex
        controller.cachedSelectedIndex = nextSelectedIndex
    }
    EventUtil.fire("shop_poster_preview_index_result", mapOf("success" to (payload != null), "payload" to payload))
}
