/*
 * Holds the message page's mutable state as Compose snapshot state, so composables that read these
 * fields recompose when they change. The list, paging and loading flags, unread count, scroll
 * position and navigation highlight live here and are shared by the page's actions, such as the
 * delete action replacing msgRecords.
 */
package cn.valrorio.msg.pages.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class MsgPageState {
    /**
     * Replaced as a whole rather than mutated in place, since assigning a new list is what
     * triggers recomposition.
     */
    var msgRecords by mutableStateOf<List<MessageViewRecord>>(emptyList())
    var loading by mutableStateOf(false)
    var refreshing by mutableStateOf(false)
    var loadingMore by mutableStateOf(false)
    var isLastPage by mutableStateOf(false)
    var pageNum by mutableIntStateOf(1)
    var unreadCount by mutableIntStateOf(0)
    var initialized by mutableStateOf(false)
    var loadBaseIndex by mutableIntStateOf(0)
    var navigationPressedKey by mutableStateOf("")
    var navigationTransitionRequestId by mutableLongStateOf(0L)
    var scrollIndex by mutableIntStateOf(0)
    var scrollOffset by mutableIntStateOf(0)
    // Bumped on each reload so that pages requested before it are dropped; not observed.
    var reloadGeneration = 0
}
