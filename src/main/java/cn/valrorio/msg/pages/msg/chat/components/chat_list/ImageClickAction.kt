/*
 * Binds a row and the full message list into a no-argument action for handleImageClick.
 */
package cn.valrorio.msg.pages.msg.chat.components.chat_list

/** 行级动作：点图片预览 */
internal class ImageClickAction(
    private val row: ChatRow,
    private val msgList: List<ChatRow>
) : () -> Unit {
    override fun invoke() { handleImageClick(msgList, row) }
}
