/*
 * Handles a new book id. When it differs from a known positive id, it stores the id, resets both
 * tab states and reruns initializePage. All page data lives in the Compose states passed in, so
 * the effect keeps nothing of its own.
 */
package cn.valrorio.book.pages.book.uncleared.uncleared

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope

/** bookId 变化后重置 tab 并重新初始化 */
internal class BookIdChangeEffect(
    private val bookIdState: MutableLongState,
    private val unpaidState: MutableState<UnclearedTabState>,
    private val unreceivedState: MutableState<UnclearedTabState>,
    private val scope: CoroutineScope,
    private val canManagePermissionState: MutableState<Boolean>,
    private val hasUnclearedPermissionState: MutableState<Boolean>,
    private val ownerInfoState: MutableState<UnclearedOwnerInfo>,
    private val memberOptionsState: MutableState<List<UnclearedContactChoice>>,
    private val logger: Logger,
) {
    suspend operator fun invoke(newBookId: Long) {
        // Only a switch between two positive ids counts. For example, current 5 and new 7 reloads,
        // while current 0 or a new id of 5 changes nothing.
        if (bookIdState.getBookId() > 0 && newBookId > 0 && newBookId != bookIdState.getBookId()) {
            // The id is stored first because initializePage gets bookIdState and must see the new
            // id.
            bookIdState.setBookId(newBookId)
            resetTabs(unpaidState, unreceivedState)
            initializePage(
                scope = scope,
                bookIdState = bookIdState,
                unpaidState = unpaidState,
                unreceivedState = unreceivedState,
                canManagePermissionState = canManagePermissionState,
                hasUnclearedPermissionState = hasUnclearedPermissionState,
                ownerInfoState = ownerInfoState,
                memberOptionsState = memberOptionsState,
                logger = logger
            )
        }
    }
}
