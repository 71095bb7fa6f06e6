/*
 * Writes every Int emitted to this collector into AttendanceGroupScrollCache under one fixed key
 * given at construction.
 */
package cn.valrorio.book.pages.book.attendance.group

import kotlinx.coroutines.flow.FlowCollector

class ScrollPositionCollector(
    private val scrollPositionKey: String
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        AttendanceGroupScrollCache.update(scrollPositionKey, value)
    }
}
