/*
 * Same hand-off as the first WeChat share, but passes index 1.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.like_activity

internal suspend fun shareWechatSecond(state: LikeActivityState) { state.shareWechat(1) }
