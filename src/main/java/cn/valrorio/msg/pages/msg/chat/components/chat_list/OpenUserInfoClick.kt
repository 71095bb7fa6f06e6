/*
 * Avatar click action that chooses between the current user's profile and the chat target's
 * profile.
 */
package cn.valrorio.msg.pages.msg.chat.components.chat_list

/** 行级动作：点头像打开个人资料 */
internal class OpenUserInfoClick(
    private val row: ChatRow,
    private val userId: Long,
    private val onOpenUserInfo: (ChatTarget) -> Unit,
    private val userPortrait: String,
    private val target: ChatTarget
) : () -> Unit {
    override fun invoke() {
        // Chosen by row.isMe(userId), so target is ignored for the user's own rows.
        if (row.isMe(userId)) openMyUinfo(onOpenUserInfo, userId, userPortrait)
        else openTargetUinfo(onOpenUserInfo, target)
    }
}
