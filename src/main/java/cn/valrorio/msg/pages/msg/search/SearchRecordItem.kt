/*
 * Renders one search result row in a lazy list. The item at the index is shown through MessageItem
 * with its date formatted, and it is marked pressed when state.navigationPressedKey matches this
 * row's key. A click runs onSearchRecordClick, which gets a hook that saves the return state from
 * returnStateKey, state and listState before it navigates. A divider follows each row but the last
 * record.
 */
package cn.valrorio.msg.pages.msg.search

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.valrorio.common.components.DividerLine
import cn.valrorio.msg.pages.home.components.MessageItem
import cn.valrorio.msg.services.MessageService

import kotlinx.coroutines.CoroutineScope

internal class SearchRecordItem(
    private val items: List<Any?>,
    private val state: MsgSearchPageState,
    private val scope: CoroutineScope,
    private val messageService: MessageService,
    private val returnStateKey: String?,
    private val listState: LazyListState,
    private val onNavigate: (String, Map<String, Any>?) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // items must hold only SearchMessageRecord here; any other element throws
        // ClassCastException.
        val item = items[index] as SearchMessageRecord
        Column(Modifier.fillMaxWidth()) {
            // The click lambda is remembered with every captured value as a key, so it is rebuilt
            // only when one of them changes.
            MessageItem(
                item = item.toMsgRecord(),
                relativeTime = formatSearchTime(item.date),
                isPressed = state.navigationPressedKey == navigationPressKey(item, index),
                onClick = remember(
                    state,
                    index,
                    scope,
                    messageService,
                    returnStateKey,
                    listState,
                    onNavigate,
                ) {
                    {
                        onSearchRecordClick(
                            state = state,
                            index = index,
                            scope = scope,
                            messageService = messageService,
                            onBeforeNavigate = {
                                saveReturnState(returnStateKey, state, listState)
                            },
                            onNavigate = onNavigate,
                        )
                    }
                },
            )
            // The bound comes from state.records, not items; with 3 records, indices 0 and 1 get a
            // divider and index 2 does not.
            if (index < state.records.lastIndex) {
                DividerLine(startIndent = 60.dp)
            }
        }
    }
}
