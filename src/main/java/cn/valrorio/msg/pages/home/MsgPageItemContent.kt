/*
 * Renders one row of the message list: it reads the record at the given index, builds remembered
 * delete, navigate and open callbacks, and wires them to a clickable box around the message view.
 * A tap on the box navigates and a long press deletes. The row's pressed look follows the
 * navigation key stored in the shared page state, so the highlight changes whenever that state
 * changes.
 */
package cn.valrorio.msg.pages.home

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.DividerLine
import cn.valrorio.msg.pages.home.components.MessageItem
import cn.valrorio.msg.services.MessageService
import kotlinx.coroutines.CoroutineScope

class MsgPageItemContent(
    private val items: List<MessageViewRecord>,
    private val state: MsgPageState,
    private val coroutineScope: CoroutineScope,
    private val messageService: MessageService,
    private val listState: LazyListState,
    private val userId: Long,
    private val onNavigate: (String, Long) -> Unit
) {
    @Composable
    operator fun invoke(listItemScope: LazyItemScope, index: Int) {
        // Indexes the list directly, so index must lie within items, or this throws.
        val message = items[index]
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Remembered against its inputs, so the callback object is kept across recompositions
            // and rebuilt only when one of these keys changes.
            val deleteMessage = remember(state, index, coroutineScope, messageService) {
                deleteMessageAction(state, index, coroutineScope, messageService)
            }
            val navigateMessage = remember(state, listState, userId, coroutineScope, messageService, onNavigate, index, message) {
                navigateMessageAction(
                    index, message, state, coroutineScope, listState, userId, messageService, onNavigate
                )
            }
            Box(
                modifier = Modifier.combinedClickable(
                    onClick = navigateMessage,
                    onLongClick = deleteMessage
                ),
                contentAlignment = Alignment.TopStart
            ) {
                // Built from the same inputs as the navigate callback but passed to MessageItem as
                // its own click handler, separate from the box's tap handler.
                val openMessage = remember(state, listState, userId, coroutineScope, messageService, onNavigate, index, message) {
                    openMessageAction(index, message, state, coroutineScope, listState, userId, messageService, onNavigate)
                }
                // The row shows as pressed only while the state's navigationPressedKey equals this
                // record's key.
                MessageItem(
                    msgRecord = message.toMsgRecord(),
                    time = formatMessageTime(message.date),
                    onClick = openMessage,
                    isPressed = state.navigationPressedKey == recordKey(message)
                )
            }
            // Draws a separator below each row, passing 60 dp to DividerLine.
            DividerLine(60.dp)
        }
    }
}
