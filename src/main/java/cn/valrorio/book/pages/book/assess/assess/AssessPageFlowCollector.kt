/*
 * Writes each collected pair of ints into AssessListPositionCache, keyed by the book id fixed at
 * construction.
 */
package cn.valrorio.book.pages.book.assess.assess

import kotlinx.coroutines.flow.FlowCollector

class AssessPageFlowCollector(
    private val initialBookId: Long
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        AssessListPositionCache.update(initialBookId, value.first, value.second)
    }
}
