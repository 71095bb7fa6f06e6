/*
 * Runs when the page's DisposableEffect leaves composition. It can save the page's return state,
 * then removes its event subscriptions and clears the navigation markers. The subscription ids are
 * read from Compose states set elsewhere, and a blank id is treated as "not subscribed". The
 * settings key and the route-transition id are fixed when the class is built. The list, tab,
 * permission, owner and member states are only read here, and only to hand them to
 * saveReturnState.
 */
package cn.valrorio.book.pages.book.uncleared.uncleared

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.utils.EventUtil

/** DisposableEffect 逻辑 */
internal class UnclearedDisposeEffect(
    private val settingCallbackKey: String,
    private val routeTransitionSubscription: String,
    private val preserveReturnState: MutableState<Boolean>,
    private val returnStateKey: String,
    private val unpaidListState: LazyListState,
    private val unreceivedListState: LazyListState,
    private val currentTabIndexState: MutableIntState,
    private val bookIdState: MutableLongState,
    private val ownerInfoState: MutableState<UnclearedOwnerInfo>,
    private val canManagePermissionState: MutableState<Boolean>,
    private val hasUnclearedPermissionState: MutableState<Boolean>,
    private val unpaidState: MutableState<UnclearedTabState>,
    private val unreceivedState: MutableState<UnclearedTabState>,
    private val memberOptionsState: MutableState<List<UnclearedContactChoice>>,
    private val refreshSubscriptionUnpaidState: MutableState<String>,
    private val refreshSubscriptionUnreceivedState: MutableState<String>,
    private val itemCallbackSubscriptionUnpaidState: MutableState<String>,
    private val itemCallbackSubscriptionUnreceivedState: MutableState<String>,
    private val personCallbackSubscriptionUnpaidState: MutableState<String>,
    private val personCallbackSubscriptionUnreceivedState: MutableState<String>,
    private val settingCallbackSubscriptionState: MutableState<String>,
    private val navigationPressedKeyState: MutableState<String>,
    private val navigationTransitionRequestIdState: MutableLongState,
) : DisposableEffectResult {
    // State is saved first, while every state still holds its current values. The listeners are
    // removed and the navigation fields reset only after that.
    override fun dispose() {
        // Saving happens only when preserveReturnState is true. Otherwise the page's list
        // positions and tab data are not stored under returnStateKey.
        if (preserveReturnState.isPreserveReturnState()) {
            saveReturnState(
                returnStateKey = returnStateKey,
                unpaidListState = unpaidListState,
                unreceivedListState = unreceivedListState,
                currentTabIndexState = currentTabIndexState,
                bookIdState = bookIdState,
                ownerInfoState = ownerInfoState,
                canManagePermissionState = canManagePermissionState,
                hasUnclearedPermissionState = hasUnclearedPermissionState,
                unpaidState = unpaidState,
                unreceivedState = unreceivedState,
                memberOptionsState = memberOptionsState
            )
        }
        // Each listener is removed only if its id is not blank. Unpaid states pair with event keys
        // ending in _0, and unreceived states with keys ending in _1.
        if (refreshSubscriptionUnpaidState.getRefreshSubscriptionUnpaid().isNotBlank()) {
            EventUtil.off("refreshUnpaid", refreshSubscriptionUnpaidState.getRefreshSubscriptionUnpaid())
        }
        if (refreshSubscriptionUnreceivedState.getRefreshSubscriptionUnreceived().isNotBlank()) {
            EventUtil.off("refreshUnreceived", refreshSubscriptionUnreceivedState.getRefreshSubscriptionUnreceived())
        }
        if (itemCallbackSubscriptionUnpaidState.getItemCallbackSubscriptionUnpaid().isNotBlank()) {
            EventUtil.off("book_uncleared_item_0", itemCallbackSubscriptionUnpaidState.getItemCallbackSubscriptionUnpaid())
        }
        if (itemCallbackSubscriptionUnreceivedState.getItemCallbackSubscriptionUnreceived().isNotBlank()) {
            EventUtil.off("book_uncleared_item_1", itemCallbackSubscriptionUnreceivedState.getItemCallbackSubscriptionUnreceived())
        }
        if (personCallbackSubscriptionUnpaidState.getPersonCallbackSubscriptionUnpaid().isNotBlank()) {
            EventUtil.off("book_uncleared_person_0", personCallbackSubscriptionUnpaidState.getPersonCallbackSubscriptionUnpaid())
        }
        if (personCallbackSubscriptionUnreceivedState.getPersonCallbackSubscriptionUnreceived().isNotBlank()) {
            EventUtil.off("book_uncleared_person_1", personCallbackSubscriptionUnreceivedState.getPersonCallbackSubscriptionUnreceived())
        }
        // The settings event name comes from the constructor instead of a fixed string.
        if (settingCallbackSubscriptionState.getSettingCallbackSubscription().isNotBlank()) {
            EventUtil.off(settingCallbackKey, settingCallbackSubscriptionState.getSettingCallbackSubscription())
        }
        // Unlike the checks above, this removal has no blank check and runs on every dispose.
        EventUtil.off("main.routeTransition.finished", routeTransitionSubscription)
        // The pressed key is reset to "" and the request id to 0L. This leaves no navigation
        // marker from this page after it is disposed.
        navigationPressedKeyState.setNavigationPressedKey("")
        navigationTransitionRequestIdState.setNavigationTransitionRequestId(0L)
    }
}
