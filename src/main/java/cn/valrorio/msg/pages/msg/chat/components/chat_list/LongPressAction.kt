/*
 * Binds a row, the current user id and the menu callback into a no-argument long-press action for
 * handleLongPress.
 */
package cn.valrorio.msg.pages.msg.chat.components.chat_list

/** 行级动作：长按消息操作 */
internal class LongPressAction(
    private val row: ChatRow,
    private val userId: Long,
    private val onMenuAction: (ChatRow, String) -> Unit
) : () -> Unit {
    override fun invoke() {
        handleLongPress(userId, onMenuAction, row)
    }
}
