/*
 * Shares to WeChat by calling shareWechat with argument 0; shareWechatAlternate passes 1.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_like

/**
 * 分享微信默认
 */
internal suspend fun PrizeLikeState.shareWechatDefault() {
    shareWechat(0)
}
