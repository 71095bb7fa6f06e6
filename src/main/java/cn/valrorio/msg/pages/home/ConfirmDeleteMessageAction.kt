/*
 * Deletes a conversation through the message service and, only on success, removes the entry at
 * the given index from the shared page state; a toast reports either outcome.
 */
package cn.valrorio.msg.pages.home

import cn.valrorio.common.utils.Uni
import cn.valrorio.msg.services.MessageService

class ConfirmDeleteMessageAction(
    private val msg: MessageViewRecord,
    private val messageService: MessageService,
    private val state: MsgPageState,
    private val index: Int
) {
    suspend operator fun invoke() {
        // Prefer the numeric id, then the trimmed text id, then the numeric id as text
        val target = when {
            msg.id > 0L -> msg.id
            msg.idText.trim().isNotEmpty() -> msg.idText.trim()
            else -> msg.id.toString()
        }
        val deleted = messageService.deleteConversation(target)
        if (!deleted) {
            Uni.showFailToast("删除失败")
            return
        }
        // Matches by the list position given at construction, not by record id.
        state.msgRecords = state.msgRecords.filterIndexed { messageIndex, _ -> messageIndex != index }
        Uni.showSuccessToast("删除成功")
    }
}
