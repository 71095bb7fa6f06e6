/*
 * Smoothly scrolls listState back to the first item, suspending until the animation ends.
 */
package cn.valrorio.discover.pages.discover.notepad.notepad

import androidx.compose.foundation.lazy.LazyListState

internal class NotepadFirstItemScroll(
    private val listState: LazyListState
) {
    suspend operator fun invoke() {
        listState.animateScrollToItem(0)
    }
}
