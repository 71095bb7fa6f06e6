/*
 * Holds the message page's Compose-observable state: conversation identity, the loaded detail
 * list, loading and paging flags, and navigation bookkeeping. Reassigning any property notifies
 * the readers in composition. The identity is spread over msgId, msgIdText and msgType, and
 * hasRouteId and routeId must read them the same way.
 */
package cn.valrorio.msg.pages.msg.message

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import cn.valrorio.msg.pages.msg.message.item.MessageDetailData

internal class MsgMessagePageState {
    var title by mutableStateOf("消息")
    var msgType by mutableStateOf("")
    var msgId by mutableStateOf(0L)
    var msgIdText by mutableStateOf("")
    var details by mutableStateOf<List<MessageDetailData>>(emptyList())
    var loading by mutableStateOf(false)
    var refreshing by mutableStateOf(false)
    var loadingMore by mutableStateOf(false)
    var isLastPage by mutableStateOf(false)
    var pageIndex by mutableIntStateOf(1)
    var initializedRouteKey by mutableStateOf("")
    var navigationPressedKey by mutableStateOf("")
    var navigationTransitionRequestId by mutableLongStateOf(0L)

    /**
     * True exactly when routeId yields a usable id; a system-type page counts even without a
     * numeric or text id.
     */
    val hasRouteId: Boolean
        get() = msgId > 0L || msgIdText.isNotBlank() || msgType == "系统"

    // Numeric id first, then the trimmed text id; system conversations without an id use 0.
    fun routeId(): Any {
        // For example, msgId 0 with msgIdText " 42 " gives "42". msgId 0 with blank text and type
        // 系统 gives Int 0, and any other blank case gives "". Callers therefore get a Long, a
        // String or an Int.
        return if (msgId > 0L) msgId else msgIdText.trim().ifEmpty { if (msgType == "系统") 0 else "" }
    }
}
