/*
 * Packages one list item with the screen's shared navigation, list, search and paging state into a
 * no-argument click callback. Calling it forwards everything to onItemTap, and passes
 * navigationPressedKey under the name pressedKeyState.
 */
package cn.valrorio.discover.pages.discover.notepad.notepad

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class NotepadItemTapAction(
    private val item: NotepadUiItem,
    private val scope: CoroutineScope,
    private val overviewAuth: MutableState<Boolean>,
    private val navigationTransitionRequestId: MutableLongState,
    private val navigationPressedKey: MutableState<String>,
    private val returnStateKey: String,
    private val listState: LazyListState,
    private val dataList: MutableState<List<NotepadUiItem>>,
    private val search: MutableState<String>,
    private val pageIndex: MutableIntState,
    private val isLastPage: MutableState<Boolean>,
    private val onNavigate: (String, Map<String, Any?>?) -> Unit
) : () -> Unit {
    /**
     * The action holds no state of its own. Each call reads the same captured MutableState
     * objects, so changes made to them after construction are seen on the next tap. The item and
     * returnStateKey stay fixed until the action is rebuilt.
     */
    override fun invoke() {
        onItemTap(
            scope = scope,
            overviewAuth = overviewAuth,
            navigationTransitionRequestId = navigationTransitionRequestId,
            pressedKeyState = navigationPressedKey,
            returnStateKey = returnStateKey,
            listState = listState,
            dataList = dataList,
            search = search,
            pageIndex = pageIndex,
            isLastPage = isLastPage,
            onNavigate = onNavigate,
            item = item
        )
    }
}
