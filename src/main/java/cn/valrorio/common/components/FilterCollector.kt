/*
 * Forwards only values equal to false to the downstream collector, dropping everything else.
 */
package cn.valrorio.common.components

import kotlinx.coroutines.flow.FlowCollector

internal class FilterCollector<T>(private val downstream: FlowCollector<T>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        if (value == false) downstream.emit(value)
    }
}
