/*
 * Renders one row of the clue list as lazy-list item content. It looks up the clue at the given
 * index and reads the login and user-id state. It then hands ClueCard three callbacks built by
 * clueChatAction, clueActionTransition and clueRefresh. Every row receives the same state holders
 * and passes them by reference into those builders, so all rows share one list, paging, scroll,
 * loading and selection state.
 */
package cn.valrorio.discover.pages.discover.market.market.components.clue

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope

/**
 * Implements the composable item-lambda type, so an instance can be passed directly as item
 * content. items must be the list whose size the lazy list was given, or items[index] throws.
 */
internal class ClueItemContent(
    private val items: List<ClueItemUi>,
    private val isMyClue: Boolean,
    private val returnStateKey: String,
    private val params: MutableState<ClueParamsUi>,
    private val dataList: MutableState<List<ClueItemUi>>,
    private val pageInfo: MutableState<PageInfo>,
    private val listState: LazyListState,
    private val chipScrollState: ScrollState,
    private val onNavigate: (String, Any) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val currentEventPrefix: String,
    private val selectedList: MutableState<List<ClueItemUi>>,
    private val isAuth: MutableState<Boolean>,
    private val userId: MutableState<Long>,
    private val actionNavigationPressedKey: MutableState<String?>,
    private val actionTransitionRequestId: MutableLongState,
    private val isLoading: MutableState<Boolean>,
    private val requestToken: MutableState<Int>,
    private val isRefreshing: MutableState<Boolean>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val ui = items[index]
        // Reading these values during composition subscribes the row to them, so a login or user
        // change recomposes the card.
        val auth = isAuth.value
        val selfUserId = userId.value
        // A single pressed key is shared by all rows, so at most the row whose chat key matches it
        // shows the pressed state.
        val actionPressed = actionNavigationPressedKey.value == actionPressKey(ui, "chat")
        // These keys decide when the chat callback is rebuilt. userId and isAuth are passed as
        // holders rather than values, so the cached callback can see later changes without being
        // keyed on them.
        val onClick = remember(isMyClue, returnStateKey, params, dataList, pageInfo, listState, chipScrollState, onNavigate, ui) {
            clueChatAction(
                ui = ui, isMyClue = isMyClue, userId = userId, isAuth = isAuth, onNavigate = onNavigate,
                returnStateKey = returnStateKey, listState = listState, chipScrollState = chipScrollState,
                params = params, dataList = dataList, pageInfo = pageInfo
            )
        }
        // Rebuilt only when onNavigate or the clue changes. The request-id and pressed-key holders
        // it writes through are shared across rows.
        val onAction = remember(onNavigate, ui) {
            clueActionTransition(
                ui = ui, requestIdState = actionTransitionRequestId,
                pressedKeyState = actionNavigationPressedKey, onNavigate = onNavigate
            )
        }
        // isLoading, requestToken, userId and isRefreshing are left out of the keys. They are
        // passed as holder objects, so even a cached callback still reaches the live state.
        val onRefresh = remember(params, pageInfo, coroutineScope, isMyClue, dataList, currentEventPrefix, selectedList, listState, chipScrollState) {
            clueRefresh(
                scope = coroutineScope, params = params, isLoading = isLoading, pageInfo = pageInfo,
                requestToken = requestToken, userId = userId, listState = listState, chipScrollState = chipScrollState,
                isMyClue = isMyClue, dataList = dataList, currentEventPrefix = currentEventPrefix,
                selectedList = selectedList, isRefreshing = isRefreshing
            )
        }

        ClueCard(
            item = ui,
            isLoggedIn = auth,
            currentUserId = selfUserId,
            isChatNavigationPressed = actionPressed,
            onChatClick = onClick,
            onChatNavigationPress = onAction,
            onNavigate = onNavigate,
            onRefresh = onRefresh
        )
    }
}
