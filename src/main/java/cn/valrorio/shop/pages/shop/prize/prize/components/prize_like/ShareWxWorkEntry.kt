/*
 * Forwards to shareWxWork on the same PrizeLikeState and adds no arguments or steps.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_like

/**
 * 分享企业微信入口
 */
internal suspend fun PrizeLikeState.shareWxWorkEntry() {
    shareWxWork()
}
