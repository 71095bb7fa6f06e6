/*
 * Hands off to the state's WeChat share with index 0 and suspends until it returns.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.like_activity

internal suspend fun shareWechatFirst(state: LikeActivityState) { state.shareWechat(0) }
