package cn.valrorio.msg.pages.msg.chat

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.msg.pages.msg.chat.components.chat_list.ChatRow
import cn.valrorio.msg.pages.msg.chat.components.chat_list.ChatTarget
import cn.valrorio.msg.services.MessageService
import kotlinx.coroutines.CoroutineScope

/**
 * Same capture as the video callback, but the chosen list goes to onImagesChosen instead.
 */
internal class ImagesChosenCallback(
    val scope: CoroutineScope,
    val firstState: MutableState<List<ChatRow>>,
    val routeData: ChatRouteData,
    val secondState: MutableState<ChatTarget>,
    val longState: MutableLongState,
    val thirdState: MutableState<String>,
    val messageService: MessageService) : (List<*>) -> Any? {
    override fun invoke(list: List<*>): Any? {
        // Argument order must match onImagesChosen's parameters, since several share the type
        // MutableState.
        return onImagesChosen(scope, firstState, routeData, secondState, longState, thirdState, messageService, list)
    }
}
