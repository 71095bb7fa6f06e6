/*
 * Adapts a list callback to onVideosChosen by holding the chat's scope, message list, route data,
 * target, scroll tick, panel and message service, and forwarding them with each chosen list.
 */
package cn.valrorio.msg.pages.msg.chat

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.msg.pages.msg.chat.components.chat_list.ChatRow
import cn.valrorio.msg.pages.msg.chat.components.chat_list.ChatTarget
import cn.valrorio.msg.services.MessageService
import kotlinx.coroutines.CoroutineScope

internal class VideosChosenCallback(
    val scope: CoroutineScope,
    val msgList: MutableState<List<ChatRow>>,
    val routeData: ChatRouteData,
    val target: MutableState<ChatTarget>,
    val scrollToBottomTick: MutableLongState,
    val panel: MutableState<String>,
    val messageService: MessageService) : (List<*>) -> Any? {
    override fun invoke(list: List<*>): Any? {
        // The list is untyped (List<*>), so element checks are left to onVideosChosen, and its
        // result is returned unchanged.
        return onVideosChosen(scope, msgList, routeData, target, scrollToBottomTick, panel, messageService, list)
    }
}
