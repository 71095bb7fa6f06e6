/*
 * Calls shareWechat with argument 1; the first variant passes 0 instead.
 */
package cn.valrorio.shop.pages.shop.prize.detail

internal suspend fun PrizeDetailPageState.shareWechatSecond() =
    shareWechat(1)
