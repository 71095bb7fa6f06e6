/*
 * Adapts a follow-person contact row into a no-argument click callback that, on each invoke,
 * forwards the row's item and the screen's shared state to onFollowPersonClick.
 */
package cn.valrorio.book.pages.book.customer.follow_person

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

/**
 * Stores the State holders themselves rather than their values, so whatever they hold at click
 * time is what reaches onFollowPersonClick.
 */
internal class FollowPersonContactClickAction(
  private val item: FollowPersonContactItem,
  private val routeState: FollowPersonRouteState,
  private val coroutineScope: CoroutineScope,
  private val submitting: MutableState<Boolean>,
  private val logger: Logger,
  private val storage: StorageUtil,
  private val latestOnBackDelta: State<(Int) -> Unit>,
  private val latestOnBack: State<() -> Unit>,
) : () -> Unit {
  override fun invoke() {
    onFollowPersonClick(
      routeState = routeState,
      scope = coroutineScope,
      submittingState = submitting,
      logger = logger,
      storage = storage,
      latestOnBackDeltaState = latestOnBackDelta,
      latestOnBackState = latestOnBack,
      item = item,
    )
  }
}
