/*
 * Handles a tap on a displacement chip. It works out the new displacement value, stores it in the
 * shared filter, resets the start and end inputs to match, and then asks for the result count to
 * be recomputed.
 */
package cn.valrorio.book.pages.book.common.filter

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * 过滤器逻辑：单个排量范围选择
 */
internal class DisplacementSelected(
    private val filterDelegate: MutableState<CommonFilterState>,
    private val startDisplacementDelegate: MutableState<String>,
    private val endDisplacementDelegate: MutableState<String>,
    private val scope: CoroutineScope,
    private val typeDelegate: MutableState<String>,
    private val saleStatusDelegate: MutableState<String>,
    private val countDelegate: MutableState<String>,
    private val conditionDelegate: MutableState<Map<String, Any?>>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        var target = value
        // This works as a toggle. Tapping "不限" or the chip that is already selected both give
        // "不限", and any other chip becomes the new value.
        if (value == "不限" || readFilter(filterDelegate).displacement == value) target = "不限"
        writeFilter(filterDelegate, readFilter(filterDelegate).copy(
            displacement = target
        ))
        // Receives target rather than the tapped value, so after a deselect the range inputs
        // follow "不限" and not the chip that was tapped.
        initDisplacementRange(startDisplacementDelegate, endDisplacementDelegate, target)
        // Runs after writeFilter so that refreshCount, which is handed filterDelegate, sees the
        // new displacement.
        refreshCount(
            scope,
            typeDelegate,
            filterDelegate,
            saleStatusDelegate,
            countDelegate,
            conditionDelegate
        )
    }
}
