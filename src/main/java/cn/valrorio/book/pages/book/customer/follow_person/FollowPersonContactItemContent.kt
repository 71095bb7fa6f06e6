/*
 * Draws one row of the follow-person contact list inside a lazy list. It picks the contact at the
 * given index, marks it as selected when its user id matches the customer's current follow person,
 * and builds a click action. That action gets the shared submitting flag, the logger, the storage
 * and the latest back callbacks. A divider comes after each row except the one at the last
 * filtered index.
 */
package cn.valrorio.book.pages.book.customer.follow_person

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

internal class FollowPersonContactItemContent(
    private val items: List<FollowPersonContactItem>,
    private val routeState: FollowPersonRouteState,
    private val coroutineScope: CoroutineScope,
    private val storage: StorageUtil,
    private val latestOnBackDelta: State<(Int) -> Unit>,
    private val logger: Logger,
    private val latestOnBack: State<() -> Unit>,
    private val filteredContacts: List<FollowPersonContactItem>,
    private val submitting: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val selected = routeState.customer.followPersonId == item.userId
        // The click action is rebuilt only when one of these keys changes. The submitting state is
        // passed to the action but is not a key, so swapping in a new MutableState alone keeps the
        // earlier action.
        val onClick = remember(
            item,
            routeState,
            coroutineScope,
            storage,
            latestOnBackDelta,
            logger,
            latestOnBack,
        ) {
            FollowPersonContactClickAction(
                item = item,
                routeState = routeState,
                coroutineScope = coroutineScope,
                submitting = submitting,
                logger = logger,
                storage = storage,
                latestOnBackDelta = latestOnBackDelta,
                latestOnBack = latestOnBack,
            )
        }
        FollowPersonContactRow(item = item, selected = selected, onClick = onClick)
        // The last-row check uses the size of filteredContacts. For example, with three filtered
        // contacts, index 2 gets no divider.
        if (index != filteredContacts.lastIndex) {
            FollowPersonDivider(leadingPaddingDp = 60)
        }
    }
}
