/*
 * Releases the alarm page's member-event subscription and member callback when the composition
 * effect ends. It also records the page leave, and clears cached page state unless a child page is
 * being opened.
 */
package cn.valrorio.book.pages.book.car.alarm

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MemberDisposable(
  private val memberSubscriptionId: String,
  private val scope: CoroutineScope,
  private val navigatingToChild: MutableState<Boolean>,
  private val callbackKey: MutableState<String>,
  private val callbackSubscriptionId: MutableState<String>,
  private val pageVisitId: MutableIntState,
) : DisposableEffectResult {
  override fun dispose() {
    EventUtil.off("car_alarm_member_event", memberSubscriptionId)
    clearMemberCallback(callbackKey, callbackSubscriptionId)
    // The leave is launched in scope so that dispose returns without waiting for it.
    scope.launch { leavePage(pageVisitId) }
    // The cache is kept whenever this page's flag or the cache itself reports navigation to a
    // child page.
    if (!navigatingToChild.value && !AlarmPageStateCache.isChildNavigating()) AlarmPageStateCache.clear()
  }
}
