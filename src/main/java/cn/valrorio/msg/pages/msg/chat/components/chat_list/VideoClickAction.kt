/*
 * Binds a row and navigation callback into a no-argument click action for handleVideoClick.
 */
package cn.valrorio.msg.pages.msg.chat.components.chat_list

/** 行级动作：打开视频 */
internal class VideoClickAction(
    private val row: ChatRow,
    private val onNavigate: (String, Map<String, Any?>) -> Unit
) : () -> Unit {
    override fun invoke() { handleVideoClick(onNavigate, row) }
}
