/*
 * Turns chat rows into lazy-list items and draws a small loading pill. chatListItems adds one item
 * per ChatRow, keyed by rowKey, and picks the row composable from the row's type. Taps on a row go
 * to onAction with that row, and a long press on a user message goes to onSelect with its index.
 * HistoryLoadingView stands alone: a rounded row with a spinner beside a label.
 */
package cn.valrorio.msg.pages.msg.chat.components.chat_list

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import kotlinx.coroutines.CoroutineScope

/**
 * This is a LazyListScope builder, not a composable, so the caller runs it inside a LazyColumn's
 * content block.
 */
private fun LazyListScope.chatListItems(list: List<ChatRow>, playingVoiceId: Long, target: ChatTarget, userPortrait: String, cardBackground: Color, textColor: Color, subTextColor: Color, pressedColor: Color, onAction: (ChatRow) -> Unit, scope: CoroutineScope, onSelect: (Int, ChatRow) -> Unit, onRetry: (Int, ChatRow) -> Unit, lastId: MutableLongState, selectedIndex: MutableIntState, expanded: MutableState<Any?>) {
	// Rows are keyed by message so their state follows the message, not the position
	itemsIndexed(list, key = { _, row -> rowKey(row) }) { index, row ->
		val item = row.msg
		when (row.type) {
			ChatRowType.SYSTEM_MESSAGE -> SystemMessageRow(row.text, subTextColor)
			ChatRowType.USER_MESSAGE -> {
				val isMe = row.isMe
				// The whole list and this row's index go along with the row. Avatar, voice, image,
				// video and car taps all call onAction with the row.
				UserMessageRow(
					row = row,
					index = index,
					msgList = list,
					isMe = isMe,
					target = target,
					userPortrait = userPortrait,
					playingVoiceId = playingVoiceId,
					cardBackground = cardBackground,
					textColor = textColor,
					subTextColor = subTextColor,
					pressedColor = pressedColor,
					onAvatarClick = { onAction(row) },
					onVoiceClick = { onAction(row) },
					onImageClick = { onAction(row) },
					onVideoClick = { onAction(row) },
					onCarClick = { onAction(row) },
					onLongPress = { onSelect(index, row) },
				)
			}

			// The row shows as playing only when its message's chatId equals playingVoiceId. For
			// example, playingVoiceId 42 marks the row whose msg.chatId is 42. Taps on the avatar
			// do nothing here.
			ChatRowType.USER_VOICE -> VoiceRow(row, index, list, playingVoiceId == item.chatId, onVoiceClick = { onAction(row) }, onAvatarClick = {})
			// ImageRow gets the message itself, not the ChatRow.
			ChatRowType.USER_PIC -> ImageRow(item, onClick = { onAction(row) })
		}
	}
}

/**
 * The caller's modifier comes first, so its size and position wrap the pill.
 */
@Composable
private fun HistoryLoadingView(
    modifier: Modifier,
    background: Color,
    textColor: Color
) {
    // Clipping comes before background so the fill takes the 14dp rounded corners. Padding comes
    // after it so the coloured area reaches past the content.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(background)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 14dp spinner with a 5dp gap before the label, in the text colour.
        CircularProgressIndicator(
            modifier = Modifier
                .padding(end = 5.dp)
                .size(14.dp),
            color = textColor,
            strokeWidth = 2.dp
        )
        // The label size is getDisplayService().getFontSize(11f), not a fixed 11sp.
        Text(
            text = "加载中...",
            color = textColor,
            fontSize = getDisplayService().getFontSize(11f).sp
        )
    }
}
