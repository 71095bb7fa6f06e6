/*
 * Deletes the conversation identified by the page state's route id when invoked as a suspend
 * function of a coroutine scope. If the service reports success it shows a success toast and then
 * calls onBack; otherwise it only shows a failure toast.
 */
package cn.valrorio.msg.pages.msg.message

import cn.valrorio.common.utils.Uni
import cn.valrorio.msg.services.MessageService

import kotlinx.coroutines.CoroutineScope

internal class ConfirmDeleteConversation(
    private val messageService: MessageService,
    private val state: MsgMessagePageState,
    private val onBack: () -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val success = messageService.deleteConversation(state.routeId())
        if (success) {
            Uni.showSuccessToast("删除成功")
            onBack()
        } else {
            Uni.showFailToast("删除失败")
        }
    }
}
