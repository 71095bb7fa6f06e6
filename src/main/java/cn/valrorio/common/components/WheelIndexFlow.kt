package cn.valrorio.common.components

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Clamps every upstream index into the valid range of the item list.
private class WheelIndexFlow(
    private val upstream: Flow<Number>,
    private val items: List<String>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // An empty list gives the range 0..0, so every value becomes 0 rather than coerceIn
        // throwing on an inverted range.
        upstream.collect(FlowCollector { value ->
            collector.emit(value.toInt().coerceIn(0, (items.size - 1).coerceAtLeast(0)))
        })
    }
}
