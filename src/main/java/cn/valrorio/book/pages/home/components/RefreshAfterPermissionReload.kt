/*
 * Refreshes the menu header, display flags and top menus after a permission reload. It forwards
 * every argument unchanged to onBookChanged, so both paths share one update routine.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.BookMenuItemData
import kotlinx.coroutines.CoroutineScope

/**
 * The header, display and menu MutableState parameters are passed alongside state, though
 * BookMenusState has fields of the same types. Only the instances the caller supplies are
 * forwarded.
 */
internal fun refreshAfterPermissionReload(
    scope: CoroutineScope,
    headerBookNameState: MutableState<String>,
    headerBookTypeState: MutableState<String>,
    headerContactCountState: MutableState<Int>,
    headerBookRoleState: MutableState<String>,
    headerManagerRoleState: MutableState<Boolean>,
    headerRoleNameState: MutableState<String>,
    bigPicStatus: Boolean,
    qFormatStatus: Boolean,
    displayBigPicStatusState: MutableState<Boolean>,
    displayQFormatStatusState: MutableState<Boolean>,
    topMenusState: MutableState<List<BookMenuItemData>>,
    state: BookMenusState,
    showBookset: Boolean,
    booksetId: Long,
    booksetSwitchSignal: Long,
) {
    // Named arguments bind each value to the matching parameter. Reordering either signature
    // therefore cannot silently swap same-typed values such as the String header states.
    onBookChanged(
        scope = scope,
        headerBookNameState = headerBookNameState,
        headerBookTypeState = headerBookTypeState,
        headerContactCountState = headerContactCountState,
        headerBookRoleState = headerBookRoleState,
        headerManagerRoleState = headerManagerRoleState,
        headerRoleNameState = headerRoleNameState,
        bigPicStatus = bigPicStatus,
        qFormatStatus = qFormatStatus,
        displayBigPicStatusState = displayBigPicStatusState,
        displayQFormatStatusState = displayQFormatStatusState,
        topMenusState = topMenusState,
        state = state,
        showBookset = showBookset,
        booksetId = booksetId,
        booksetSwitchSignal = booksetSwitchSignal,
    )
}
