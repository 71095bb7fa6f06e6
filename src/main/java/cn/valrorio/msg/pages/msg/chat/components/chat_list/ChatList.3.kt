package cn.valrorio.msg.pages.msg.chat.components.chat_list

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.msg.R
import kotlinx.coroutines.CoroutineScope

private fun LazyListScope.chatListItems(list: List<ChatRow>, playingVoiceId: Long, target: ChatTarget, userPortrait: String, cardBackground: Color, textColor: Color, subTextColor: Color, pressedColor: Color, onAction: (ChatRow) -> Unit, scope: CoroutineScope, onSelect: (Int, ChatRow) -> Unit, onRetry: (Int, ChatRow) -> Unit, lastId: MutableLongState, selectedIndex: MutableIntState, expanded: MutableState<Any?>) {
	// Rows are keyed by message so their state follows the message, not the position
	itemsIndexed(list, key = { _, row -> rowKey(row) }) { index, row ->
		val item = row.msg
		when (row.type) {
			ChatRowType.SYSTEM_MESSAGE -> SystemMessageRow(row.text, subTextColor)
			ChatRowType.USER_MESSAGE -> {
				val isMe = row.isMe
				// Every tap on a user message goes to the same onAction(row), so the handler must
				// tell avatar, voice, image, video and car taps apart from the row itself. A long
				// press also sends the row's index in this list.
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

			// A voice row shows as playing only when its chatId equals playingVoiceId, so at most
			// one voice row is marked at a time. Avatar taps on voice rows do nothing.
			ChatRowType.USER_VOICE -> VoiceRow(row, index, list, playingVoiceId == item.chatId, onVoiceClick = { onAction(row) }, onAvatarClick = {})
			// Picture rows get only the message, without index or list, unlike user message and
			// voice rows.
			ChatRowType.USER_PIC -> ImageRow(item, onClick = { onAction(row) })
		}
	}
}

@Composable
private fun SystemMessageRow(text: String, textColor: Color) {
	Row(
		modifier = Modifier
			.fillMaxWidth()
			.padding(top = 20.dp, bottom = 8.dp),
		horizontalArrangement = Arrangement.Center,
		verticalAlignment = Alignment.Top,
	) {
		Text(
			text = text,
			modifier = Modifier
				.clip(RoundedCornerShape(12.dp))
				.background(colorResource(R.color.color_A9A9A9))
				.padding(horizontal = 14.dp, vertical = 4.dp),
			color = textColor,
			fontSize = displayService.getFontSize(10f).sp,
		)
	}
}

@Composable
private fun UserMessageRow(row: ChatRow, index: Int, msgList: List<ChatRow>, isMe: Boolean, target: ChatTarget, userPortrait: String, playingVoiceId: Long, cardBackground: Color, textColor: Color, subTextColor: Color, pressedColor: Color, onAvatarClick: () -> Unit, onVoiceClick: () -> Unit, onImageClick: () -> Unit, onVideoClick: () -> Unit, onCarClick: () -> Unit, onLongPress: () -> Unit) {
	Column(modifier = Modifier
		.fillMaxWidth()
		.padding(horizontal = 15.dp, vertical = 5.dp),
		verticalArrangement = Arrangement.Top,
		horizontalAlignment = Alignment.Start,

		) {
		// showTime needs both the index and the whole list, which is why the row receives msgList
		// as well as its own row.
		if (showTime(index, msgList)) {
			Row(
				modifier = Modifier
					.fillMaxWidth()
					.height(40.dp),
				horizontalArrangement = Arrangement.Center,
				verticalAlignment = Alignment.CenterVertically
			) {
				Text(text = formatTime(row.msg.time), color = subTextColor, fontSize = displayService.getFontSize(12f).sp)
			}
		}

		// maxWidth from BoxWithConstraints is passed down so the message box can size itself
		// against the width actually available. With propagateMinConstraints false, the content
		// may be narrower than the full width.
		BoxWithConstraints(modifier = Modifier.fillMaxWidth(), propagateMinConstraints = false) {
			UserMessageRowBox(
				isMe = isMe,
				target = target,
				onAvatarClick = onAvatarClick,
				row = row,
				playingVoiceId = playingVoiceId,
				cardBackground = cardBackground,
				textColor = textColor,
				onVoiceClick = onVoiceClick,
				onImageClick = onImageClick,
				onVideoClick = onVideoClick,
				onCarClick = onCarClick,
				onLongPress = onLongPress,
				userPortrait = userPortrait,
				maxWidth = maxWidth
			)
		}
	}
}
