package cn.valrorio.discover.pages.discover.market.details

import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.UniShowModalResult

/**
 * A null target sends a top-level message, and after sending the chat list is reloaded so the new
 * message shows.
 */
suspend fun openMessageBox(
    result: UniShowModalResult,
    target: MarketSenderUi?,
    detail: MutableState<MarketDetailUi>,
    loadChatList: suspend () -> Unit
) {
    val id = detail.value.id
    val content = result.content
    // 0 means the message is not a reply to a particular user
    val userId = target?.userId ?: 0L

    sendMessage(
        id,
        content,
        userId,
        {
            loadChatList()
        }
    )
}
