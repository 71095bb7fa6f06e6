/*
 * Decides from the first visible index and offset whether to load older messages, firing once per
 * scroll back to the top.
 */
package cn.valrorio.msg.pages.msg.chat.components.chat_list

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** 历史加载判定（协程内调用） */
internal suspend fun historyLoadCheck(
    pair: Pair<Int, Int>,
    loading: Boolean,
    noMore: Boolean,
    msgList: List<ChatRow>,
    onLoadMore: () -> Unit,
    historyLoadEnabled: MutableState<Boolean>,
    historyLoadTriggerArmed: MutableState<Boolean>,
    topHistoryLoadingVisible: MutableState<Boolean>
) {
    val (firstIndex, firstOffset) = pair
    if (!historyLoadEnabled.value || loading || noMore || msgList.isEmpty()) return
    // Moving past the first item or above offset 180 re-arms the trigger, while offsets 101 to 180
    // do nothing.
    if (firstIndex > 0 || firstOffset > 180) { historyLoadTriggerArmed.value = true; return }
    if (firstOffset > 100) return
    if (!historyLoadTriggerArmed.value) return
    // Disarmed first, so later checks stay idle until the list scrolls away again.
    historyLoadTriggerArmed.value = false
    topHistoryLoadingVisible.value = true
    delay(80)
    onLoadMore()
}
