/*
 * Runs an add tap as a suspend routine: it waits two frames, hands the navigation, list, search
 * and paging state to onAddTap, then clears addClickInProgress.
 */
package cn.valrorio.discover.pages.discover.notepad.notepad

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

internal class NotepadAddTapRoutine(
    private val onNavigate: (String, Map<String, Any?>?) -> Unit,
    private val overviewAuth: MutableState<Boolean>,
    private val returnStateKey: String,
    private val listState: LazyListState,
    private val dataList: MutableState<List<NotepadUiItem>>,
    private val search: MutableState<String>,
    private val pageIndex: MutableIntState,
    private val isLastPage: MutableState<Boolean>,
    private val addClickInProgress: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        // The finally block resets addClickInProgress even when onAddTap throws or the coroutine
        // is cancelled during a frame wait, so the flag cannot stay true after the routine ends.
        try {
            // Let two frames pass before handling the tap.
            withFrameNanos {}
            withFrameNanos {}
            onAddTap(
                onNavigate = onNavigate,
                overviewAuth = overviewAuth,
                returnStateKey = returnStateKey,
                listState = listState,
                dataList = dataList,
                search = search,
                pageIndex = pageIndex,
                isLastPage = isLastPage
            )
        } finally {
            addClickInProgress.value = false
        }
    }
}
