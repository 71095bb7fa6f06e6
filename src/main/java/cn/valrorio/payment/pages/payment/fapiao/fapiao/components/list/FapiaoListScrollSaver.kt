/*
 * Writes each emitted pair of first visible index and scroll offset into FapiaoListScrollCache
 * under scrollStateKey.
 */
package cn.valrorio.payment.pages.payment.fapiao.fapiao.components.list

import kotlinx.coroutines.flow.FlowCollector

internal class FapiaoListScrollSaver(
    private val scrollStateKey: String,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        FapiaoListScrollCache.update(scrollStateKey, value.first, value.second)
    }
}
