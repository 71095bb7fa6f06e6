package cn.valrorio.book.pages.book.customer.follow_person

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles one contact item with everything the click handler needs, so the click can be passed
 * around as a plain no-argument function. The back callbacks are read through State holders, so a
 * click always calls the newest ones.
 */
private class FollowPersonClickAction(
  private val item: FollowPersonContactItem,
  private val routeState: FollowPersonRouteState,
  private val scope: CoroutineScope,
  private val submittingState: MutableState<Boolean>,
  private val logger: Logger,
  private val storage: StorageUtil,
  private val latestOnBackDeltaState: State<(Int) -> Unit>,
  private val latestOnBackState: State<() -> Unit>,
) : () -> Unit {
  override fun invoke() {
    onFollowPersonClick(
      routeState = routeState,
      scope = scope,
      submittingState = submittingState,
      logger = logger,
      storage = storage,
      latestOnBackDeltaState = latestOnBackDeltaState,
      latestOnBackState = latestOnBackState,
      item = item,
    )
  }
}
