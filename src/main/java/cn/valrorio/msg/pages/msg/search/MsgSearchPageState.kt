/*
 * Holds the message search page's UI state as Compose-observable properties, so any composable
 * reading a field recomposes when that field is reassigned. The class has no logic of its own, so
 * callers must keep the fields consistent with each other.
 */
package cn.valrorio.msg.pages.msg.search

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class MsgSearchPageState {
    var records by mutableStateOf<List<SearchMessageRecord>>(emptyList())
    var searchText by mutableStateOf("")
    var submittedText by mutableStateOf("")
    var loading by mutableStateOf(false)
    var refreshing by mutableStateOf(false)
    var loadingMore by mutableStateOf(false)
    var isLastPage by mutableStateOf(true)
    /**
     * Page counting starts at 1, while loadBaseIndex starts at 0.
     */
    var pageIndex by mutableIntStateOf(1)
    var loadBaseIndex by mutableIntStateOf(0)
    var navigationPressedKey by mutableStateOf("")
    var navigationTransitionRequestId by mutableLongStateOf(0L)
}
