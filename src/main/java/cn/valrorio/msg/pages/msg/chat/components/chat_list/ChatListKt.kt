package cn.valrorio.msg.pages.msg.chat.components.chat_list

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

private const val CHAT_VIDEO_SNAPSHOT_STYLE = "x-oss-process=video/snapshot,t_1000,f_jpg,w_500,h_0,m_fast,ar_auto"
private const val HISTORY_LOAD_DISTANCE_TO_TOP = 100
private const val HISTORY_LOAD_RESET_DISTANCE = 180
private const val OSS_THUMB_STYLE = "x-oss-process=style/suoluetu"
private const val VIDEO_SNAPSHOT_STYLE = "x-oss-process=video/snapshot,t_1000,f_jpg,w_0,h_0,m_fast"
private const val WHOLESALE_DETAILS_ROUTE = "pages/discover/wholesale/details/details"
private val MineBubbleColor = Color(0xFFA9E97A)
private val MineAvatarPressedColor = Color(0xFFE26A6A)
private val TargetAvatarPressedColor = Color(0xFF5C95F1)

// Chat page entry point: reads the chat data from the params (or their "data" map)
// and shows it as a chat list.
@Composable
fun MsgChatComponentsChatListPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Params may wrap everything in a "data" map; without one, the params themselves are read as
    // the data.
    val data = remember(params) { params["data"].asMap() ?: params }
    val msgList = remember(data) { data["msgList"].toChatRows() }
    val target = remember(data) { data["target"].toChatTarget() }
    // User info is read from "userInfo", falling back to "user" when that key is missing or null.
    val userInfo = remember(data) {
        (data["userInfo"] ?: data["user"]).toChatUserInfo()
    }
    val userId = remember(data, userInfo) {
        val fromParam = data["userId"].asLong()
        // A userId of zero or below counts as absent, so the uid from the user info is used
        // instead.
        if (fromParam > 0L) fromParam else userInfo.uid
    }

    // noMore defaults to true when the data lacks it.
    ChatListComponent(
        msgList = msgList,
        target = target,
        userId = userId,
        currentUserPortrait = userInfo.portrait,
        noMore = data["noMore"].asBoolean(true),
        loading = data["loading"].asBoolean(),
        scrollToBottomTick = data["scrollToBottomTick"].asLong(),
        onNavigate = onNavigate
    )
}
