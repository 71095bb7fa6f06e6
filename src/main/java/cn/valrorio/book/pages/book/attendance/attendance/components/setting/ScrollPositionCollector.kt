package cn.valrorio.book.pages.book.attendance.attendance.components.setting

import kotlinx.coroutines.flow.FlowCollector

// Stores every emitted scroll position in the settings scroll cache.
class ScrollPositionCollector(
    private val scrollPositionKey: String
) : FlowCollector<Int> {
    /**
     * Each emitted value overwrites the cached position for this key, so the cache holds only the
     * most recent scroll offset.
     */
    override suspend fun emit(value: Int) {
        AttendanceSettingScrollCache.update(scrollPositionKey, value)
    }
}
