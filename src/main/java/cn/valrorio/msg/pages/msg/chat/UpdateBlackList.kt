/*
 * Adds or removes the chat target on the black list. UpdateBlackList runs UpdateBlackListRequest
 * on the IO dispatcher, then updates isBlackTarget and shows a toast.
 */
package cn.valrorio.msg.pages.msg.chat

import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import cn.valrorio.msg.pages.msg.chat.components.chat_list.ChatTarget
import cn.valrorio.msg.services.MessageService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// next is true to put the target on the black list, false to take it off.
internal class UpdateBlackList(
    private val next: Boolean,
    private val messageService: MessageService,
    private val target: MutableState<ChatTarget>,
    private val isBlackTarget: MutableState<Boolean>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // UpdateBlackListRequest's suspend (CoroutineScope) -> Boolean type fits withContext's
        // block, so the service call runs on Dispatchers.IO and the code below resumes in the
        // caller's context.
        val success = withContext(Dispatchers.IO, UpdateBlackListRequest(next, messageService, target))
        if (success) {
            // The flag takes next only on success, and on failure it keeps its old value.
            isBlackTarget.value = next
            Uni.showSuccessToast(if (next) "\u5df2\u62c9\u9ed1" else "\u5df2\u79fb\u51fa")
        } else {
            Uni.showFailToast("\u64cd\u4f5c\u5931\u8d25")
        }
    }
}

internal class UpdateBlackListRequest(
    private val next: Boolean,
    private val messageService: MessageService,
    private val target: MutableState<ChatTarget>) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        // target.value is read when the request runs, not when it is built.
        return if (next) {
            messageService.addChatBlackList(target.value.userId)
        } else {
            messageService.removeChatBlackList(target.value.userId)
        }
    }
}
