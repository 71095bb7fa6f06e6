/*
 * Mirrors an incoming index into the shared state, skipping pairs flagged isNext and skipping
 * writes when the value already matches.
 */
package cn.valrorio.discover.pages.discover.report_records

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.flow.FlowCollector

internal class CurrentBookIndexCollector(
    private val currentBookIndex: MutableIntState,
) : FlowCollector<Pair<Boolean, Int>> {
    override suspend fun emit(value: Pair<Boolean, Int>) {
        val (isNext, index) = value
        if (isNext || currentBookIndex.intValue == index) return
        currentBookIndex.intValue = index
    }
}
