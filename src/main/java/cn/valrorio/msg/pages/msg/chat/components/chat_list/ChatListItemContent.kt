/*
 * Returns the item lambda for a lazy chat list: it takes items[index] and picks a renderer by the
 * row's type string. A "system" row becomes a plain notice, and any other row becomes a
 * UserMessageRow with the shared colours, chat target, portrait and playing voice id. Each handler
 * is built inside remember and keyed on what it captures, so it survives recomposition and is
 * rebuilt only when a key changes.
 */
package cn.valrorio.msg.pages.msg.chat.components.chat_list

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Item content of the chat list: system rows render as plain notices, all others as user message rows.
internal fun chatListItemContent(
    items: List<ChatRow>,
    msgList: List<ChatRow>,
    userId: Long,
    target: ChatTarget,
    userPortrait: String,
    cardBackground: Color,
    textColor: Color,
    subTextColor: Color,
    pressedColor: Color,
    onOpenUserInfo: (ChatTarget) -> Unit,
    coroutineScope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    onMenuAction: (ChatRow, String) -> Unit,
    playingVoiceId: MutableLongState,
    voicePlayToken: MutableIntState,
    voicePlayJob: MutableState<Job?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val row = items[index]
    if (row.type == "system") {
        // System rows get white text regardless of textColor, and no click or long-press handlers
        // are built for them.
        SystemMessageRow(text = row.contentText("text"), textColor = Color.White)
    } else {
        val previous = msgList
        val self = row.isMe(userId)
        val target = target
        val userPortrait = userPortrait
        // Reading longValue during composition subscribes this item to the state, so a change of
        // playing voice recomposes it.
        val currentPlayingVoiceId = playingVoiceId.longValue
        val cardBackground = cardBackground
        val textColor = textColor
        val subTextColor = subTextColor
        val pressedColor = pressedColor
        val onOpenUserInfoClick = remember(
            row,
            userId,
            onOpenUserInfo,
            userPortrait,
            target
        ) { OpenUserInfoClick(row, userId, onOpenUserInfo, userPortrait, target) }
        // Only coroutineScope and row are keys; the three voice state holders are passed as
        // objects, so changes to their values don't rebuild the action.
        val onVoiceClick = remember(
            coroutineScope,
            row
        ) { VoiceClickAction(row, coroutineScope, playingVoiceId, voicePlayToken, voicePlayJob) }
        // remember compares keys with equals, so an equal but newly created msgList keeps the
        // cached action.
        val onMsgListClick = remember(row, previous) { ImageClickAction(row, previous) }
        val onNavigateClick = remember(row, onNavigate) { VideoClickAction(row, onNavigate) }
        val onNavigateDetailClick = remember(row, onNavigate) {
            CarClickAction(
                row,
                onNavigate
            )
        }
        val onMenuClick = remember(row, userId, onMenuAction) { LongPressAction(row, userId, onMenuAction) }
        UserMessageRow(
            row = row,
            index = index,
            msgList = previous,
            isMe = self,
            target = target,
            userPortrait = userPortrait,
            playingVoiceId = currentPlayingVoiceId,
            cardBackground = cardBackground,
            textColor = textColor,
            subTextColor = subTextColor,
            pressedColor = pressedColor,
            onAvatarClick = onOpenUserInfoClick,
            onVoiceClick = onVoiceClick,
            onImageClick = onMsgListClick,
            onVideoClick = onNavigateClick,
            onCarClick = onNavigateDetailClick,
            onLongPress = onMenuClick
        )
    }
}
