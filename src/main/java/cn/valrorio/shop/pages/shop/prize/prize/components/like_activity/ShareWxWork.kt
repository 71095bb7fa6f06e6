/*
 * Suspends while the state's shareWxWork runs and adds no logic of its own.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.like_activity

internal suspend fun shareWxWork(state: LikeActivityState) { state.shareWxWork() }
