/*
 * Renders one row of the message detail list as a padded, shadowed card and links its click to
 * detail navigation. Content runs per index inside a lazy list scope, reading items for the row
 * data and state for message type, pressed key and list length. A click first asks
 * beginDetailNavigation for a navigation id, and onDetailClick runs only when one is returned,
 * with callbacks that cancel that navigation by id or save the return state with the list
 * position.
 */
package cn.valrorio.msg.pages.msg.message

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp

import cn.valrorio.msg.pages.msg.message.item.MessageDetailData
import cn.valrorio.msg.pages.msg.message.item.MessageDetailItem
import cn.valrorio.msg.services.MessageService

import kotlinx.coroutines.CoroutineScope

internal class MessageItemContent(
    private val items: List<MessageDetailData>,
    private val state: MsgMessagePageState,
    private val scope: CoroutineScope,
    private val messageService: MessageService,
    private val returnStateKey: String,
    private val listState: LazyListState,
    private val onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val data = items[index]

        // Only index 0 gets top padding, and every index below state.details.lastIndex gets bottom
        // padding; with three details, index 0 has 10dp top and bottom, index 2 has neither.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = 10.dp,
                    top = if (index == 0) 10.dp else 0.dp,
                    end = 10.dp,
                    bottom = if (index < state.details.lastIndex) 10.dp else 0.dp,
                ),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .shadow(10.dp, RoundedCornerShape(10.dp)),
            ) {
                // A null id from beginDetailNavigation drops the click; the card shows as pressed
                // while the state's pressed key equals this item's key at this index.
                MessageDetailItem(
                    item = data,
                    type = state.msgType,
                    onItemClick = {
                        val navigationId = beginDetailNavigation(state, data, index)
                        if (navigationId != null) {
                            // The same navigation id is passed as the transition request and
                            // captured by the cancel callback, so a cancellation clears exactly
                            // the navigation this click began.
                            onDetailClick(
                                item = data,
                                state = state,
                                scope = scope,
                                messageService = messageService,
                                transitionRequestId = navigationId,
                                onNavigationCancelled = { cancelDetailNavigation(state, returnStateKey, navigationId) },
                                onBeforeNavigate = { saveReturnState(returnStateKey, state, listState) },
                                onNavigate = onNavigate,
                            )
                        }
                    },
                    navigationPressed = state.navigationPressedKey == data.navigationPressKey(index),
                )
            }
        }
    }
}
