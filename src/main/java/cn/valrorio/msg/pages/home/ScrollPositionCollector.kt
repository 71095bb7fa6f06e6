/*
 * Collects (index, offset) pairs, storing each one in page state and in MessageListPositionCache
 * for the user.
 */
package cn.valrorio.msg.pages.home

import kotlinx.coroutines.flow.FlowCollector

private class ScrollPositionCollector(
    private val state: MsgPageState,
    private val userId: Long
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        // For example, the pair (5, 120) sets scrollIndex to 5 and scrollOffset to 120.
        val (index, offset) = value
        state.scrollIndex = index
        state.scrollOffset = offset
        MessageListPositionCache.update(userId, index, offset)
    }
}
