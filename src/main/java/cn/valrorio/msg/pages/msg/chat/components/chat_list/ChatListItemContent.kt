package cn.valrorio.msg.pages.msg.chat.components.chat_list

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavController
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
    onOpenUserInfo: (ChatUserInfo) -> Unit,
    coroutineScope: CoroutineScope,
    onNavigate: (NavController, String) -> Unit,
    onMenuAction: (NavController, ChatRow) -> Unit,
    playingVoiceId: MutableLongState,
    voicePlayToken: MutableIntState,
    voicePlayJob: MutableState<Job?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val row = items[index]
    if (row.type == "system") {
        // System rows get no click handlers or portraits and always draw their text in white,
        // whatever textColor is.
        SystemMessageRow(contentText = contentText(row, "text"), textColor = Color.White)
    } else {
        val previous = msgList
        val self = isMe(row, userId)
        val target = target
        val userPortrait = userPortrait
        // Reading longValue here subscribes this item to playingVoiceId, so every visible row
        // recomposes when playback moves to another voice.
        val currentPlayingVoiceId = playingVoiceId.longValue
        val cardBackground = cardBackground
        val textColor = textColor
        val subTextColor = subTextColor
        val pressedColor = pressedColor
        // Each action is remembered against exactly the inputs it captures, keeping the handler
        // instance stable across recompositions unless one of those inputs changes.
        val onOpenUserInfoClick = remember(
            row,
            userId,
            onOpenUserInfo,
            userPortrait,
            target
        ) { OpenUserInfoAction(row, userId, onOpenUserInfo, userPortrait, target) }
        // Keyed only on coroutineScope and row, so the three playback states are captured from the
        // first composition; swapping those holders without changing the row leaves the old ones
        // in use.
        val onVoiceClick = remember(
            coroutineScope,
            row
        ) { VoicePlayAction(row, coroutineScope, playingVoiceId, voicePlayToken, voicePlayJob) }
        // Keyed on the whole previous list, so any list change rebuilds this action for every row.
        val onMsgListClick = remember(row, previous) { MsgListAction(row, previous) }
        val onNavigateClick = remember(row, onNavigate) { NavigateAction(row, onNavigate) }
        val onNavigateDetailClick = remember(row, onNavigate) {
            NavigateDetailAction(
                row,
                onNavigate
            )
        }
        val onMenuClick = remember(row, userId, onMenuAction) { MenuAction(row, userId, onMenuAction) }
        UserMessageRow(
            row = row,
            index = index,
            previousRows = previous,
            self = self,
            target = target,
            userPortrait = userPortrait,
            playingVoiceId = currentPlayingVoiceId,
            cardBackground = cardBackground,
            textColor = textColor,
            subTextColor = subTextColor,
            pressedColor = pressedColor,
            onOpenUserInfo = onOpenUserInfoClick,
            onVoiceClick = onVoiceClick,
            onMsgListClick = onMsgListClick,
            onNavigate = onNavigateClick,
            onNavigateDetail = onNavigateDetailClick,
            onMenuClick = onMenuClick
        )
    }
}
