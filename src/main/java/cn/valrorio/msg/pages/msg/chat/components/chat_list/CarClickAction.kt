/*
 * Binds a row and navigation callback into a no-argument click action for handleCarClick.
 */
package cn.valrorio.msg.pages.msg.chat.components.chat_list

/** 行级动作：打开车辆详情 */
internal class CarClickAction(
    private val row: ChatRow,
    private val onNavigate: (String, Map<String, Any?>) -> Unit
) : () -> Unit {
    override fun invoke() { handleCarClick(onNavigate, row) }
}
