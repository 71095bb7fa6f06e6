/*
 * Waits, then hands the request id captured at launch to clearItemNavigation, along with the two
 * navigation states.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.churu_list

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

/**
 * 延迟 1.5 秒后清除条目导航状态。
 */
internal suspend fun clearNavigationAfterDelay(
    transitionRequestId: Long,
    navigationTransitionRequestId: MutableLongState,
    navigationPressedKey: MutableState<String>,
) {
    // If the calling coroutine is cancelled during this wait, the clear never runs.
    delay(1500)
    clearItemNavigation(navigationTransitionRequestId, navigationPressedKey, transitionRequestId)
}
