package cn.valrorio.discover.pages.home

import kotlinx.coroutines.flow.FlowCollector

// Mirrors each scroll offset into the page state and the per-user cache.
internal class ScrollValueCollector(
    private val state: DiscoverPageState,
    private val userId: Long
) : FlowCollector<Int> {
    /**
     * Every emitted offset overwrites the cached one, so the cache always holds the latest value
     * seen for this user.
     */
    override suspend fun emit(value: Int) {
        state.scrollValue = value
        DiscoverScrollPositionCache.update(userId, value)
    }
}
