/*
 * Shares to WeChat by calling shareWechat with argument 1; shareWechatDefault passes 0.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_like

/**
 * 分享微信替代
 */
internal suspend fun PrizeLikeState.shareWechatAlternate() {
    shareWechat(1)
}
