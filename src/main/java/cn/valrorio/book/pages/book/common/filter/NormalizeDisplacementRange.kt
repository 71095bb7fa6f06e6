/*
 * Runs when the typed displacement range should be corrected. It reads the start and end inputs,
 * passes them through normalizeRange and writes both results back. It then hands the corrected
 * inputs to updateDisplacementFromInput, which receives the filter, scope and count holders needed
 * to update the filter and the count.
 */
package cn.valrorio.book.pages.book.common.filter

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * 过滤器逻辑：排量范围校正
 */
internal class NormalizeDisplacementRange(
    private val startDisplacementDelegate: MutableState<String>,
    private val endDisplacementDelegate: MutableState<String>,
    private val filterDelegate: MutableState<CommonFilterState>,
    private val scope: CoroutineScope,
    private val typeDelegate: MutableState<String>,
    private val saleStatusDelegate: MutableState<String>,
    private val countDelegate: MutableState<String>,
    private val conditionDelegate: MutableState<Map<String, Any?>>,
) : () -> Unit {
    override fun invoke() {
        val startDisplacement = readStartDisplacement(startDisplacementDelegate)
        val endDisplacement = readEndDisplacement(endDisplacementDelegate)
        // normalizeRange returns a pair. The first value goes to the start field and the second to
        // the end field.
        val pair = normalizeRange(startDisplacement, endDisplacement)
        writeStartDisplacement(startDisplacementDelegate, pair.first)
        writeEndDisplacement(endDisplacementDelegate, pair.second)
        // Called after both writes so that it reads the corrected start and end from the holders
        // rather than the raw input.
        updateDisplacementFromInput(
            filterDelegate,
            startDisplacementDelegate,
            endDisplacementDelegate,
            scope,
            typeDelegate,
            saleStatusDelegate,
            countDelegate,
            conditionDelegate
        )
    }
}
