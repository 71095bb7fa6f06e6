/*
 * Wraps onFormerFollowPersonTransfer as a no-argument callback, passing the route state and the
 * navigate State holder, not its current value.
 */
package cn.valrorio.book.pages.book.customer.follow_person

import androidx.compose.runtime.State

private class FormerFollowPersonTransferAction(
  private val routeState: FollowPersonRouteState,
  private val latestOnNavigateState: State<(String, Map<String, Any?>?) -> Unit>,
) : () -> Unit {
  override fun invoke() {
    onFormerFollowPersonTransfer(routeState, latestOnNavigateState)
  }
}
