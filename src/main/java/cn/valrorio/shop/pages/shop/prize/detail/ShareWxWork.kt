/*
 * Exposes WeChat Work sharing on the page state as a suspend call that takes no arguments.
 */
package cn.valrorio.shop.pages.shop.prize.detail

internal suspend fun PrizeDetailPageState.shareWxWork() =
    shareWxWork()
