/*
 * Loads a page of chat history when invoked as a suspend function, by forwarding every captured
 * state holder to loadHistory.
 */
package cn.valrorio.msg.pages.msg.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.msg.pages.msg.chat.components.chat_list.ChatRow
import cn.valrorio.msg.pages.msg.chat.components.chat_list.ChatTarget
import cn.valrorio.msg.services.MessageService
import kotlinx.coroutines.CoroutineScope

/**
 * The loading, no-more and page fields are state holders, not values, so loadHistory reads them at
 * call time and any writes reach other readers.
 */
internal class LoadHistoryPage(
    private val routeData: ChatRouteData,
    private val target: MutableState<ChatTarget>,
    private val historyLoading: MutableState<Boolean>,
    private val historyNoMore: MutableState<Boolean>,
    private val historyPage: MutableIntState,
    private val messageService: MessageService,
    private val msgList: MutableState<List<ChatRow>>,
    private val scrollToBottomTick: MutableLongState) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The trailing false is the same for every call made through this class.
        loadHistory(routeData, target, historyLoading, historyNoMore, historyPage, messageService, msgList,
            scrollToBottomTick, false)
    }
}
