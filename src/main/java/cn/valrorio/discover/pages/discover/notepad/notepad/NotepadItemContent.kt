/*
 * Renders one row of the lazy list. It looks up the item at index i and marks the row pressed when
 * the item's press key matches navigationPressedKey. It then builds a remembered
 * NotepadItemTapAction that holds the shared navigation, search and paging state, and passes the
 * item, pressed flag and action to NotepadListItemCard.
 */
package cn.valrorio.discover.pages.discover.notepad.notepad

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

internal class NotepadItemContent(
    private val items: List<NotepadUiItem>,
    private val navigationTransitionRequestId: MutableLongState,
    private val navigationPressedKey: MutableState<String>,
    private val returnStateKey: String,
    private val dataList: MutableState<List<NotepadUiItem>>,
    private val search: MutableState<String>,
    private val pageIndex: MutableIntState,
    private val isLastPage: MutableState<Boolean>,
    private val listState: LazyListState,
    private val scope: CoroutineScope,
    private val onNavigate: (String, Map<String, Any?>?) -> Unit,
    private val overviewAuth: MutableState<Boolean>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, i: Int) {
        // items is captured at construction, so i must lie inside that list, and an index past its
        // end throws.
        val item = items[i]
        // Reading navigationPressedKey.value here makes the row recompose whenever the pressed key
        // changes, so the pressed highlight follows the key.
        val isPressed = navigationPressedKey.value == notepadPressKey(item)
        // The action is rebuilt only when one of these keys changes. overviewAuth is passed to the
        // action but is not a key, so a new overviewAuth instance on its own keeps the old action.
        val onClick = remember(
            navigationTransitionRequestId,
            navigationPressedKey,
            returnStateKey,
            dataList,
            search,
            pageIndex,
            isLastPage,
            listState,
            scope,
            onNavigate,
            item
        ) {
            NotepadItemTapAction(
                item = item,
                scope = scope,
                overviewAuth = overviewAuth,
                navigationTransitionRequestId = navigationTransitionRequestId,
                navigationPressedKey = navigationPressedKey,
                returnStateKey = returnStateKey,
                listState = listState,
                dataList = dataList,
                search = search,
                pageIndex = pageIndex,
                isLastPage = isLastPage,
                onNavigate = onNavigate
            )
        }

        NotepadListItemCard(
            item = item,
            isPressed = isPressed,
            onClick = onClick
        )
    }
}
