/*
 * Suspending wrapper that loads data by delegating to the state's getData.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.like_activity

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.loadLikeActivityData(state: LikeActivityState) {
    state.getData()
}
