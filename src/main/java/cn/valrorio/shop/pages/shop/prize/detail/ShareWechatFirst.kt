/*
 * Calls shareWechat with argument 0; the second variant passes 1 instead.
 */
package cn.valrorio.shop.pages.shop.prize.detail

internal suspend fun PrizeDetailPageState.shareWechatFirst() =
    shareWechat(0)
