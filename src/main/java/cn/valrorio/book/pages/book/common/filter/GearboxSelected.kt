/*
 * Handles a tap on a gearbox option. It writes the toggled choice into the shared filter and then
 * refreshes the count with the same holders that the displacement handler uses.
 */
package cn.valrorio.book.pages.book.common.filter

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * 过滤器逻辑：变速箱选择
 */
internal class GearboxSelected(
    private val filterDelegate: MutableState<CommonFilterState>,
    private val scope: CoroutineScope,
    private val typeDelegate: MutableState<String>,
    private val saleStatusDelegate: MutableState<String>,
    private val countDelegate: MutableState<String>,
    private val conditionDelegate: MutableState<Map<String, Any?>>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // The already-selected test uses normalizeGearbox, the same rule as GearboxMatches. So
        // tapping the option shown as selected clears it back to "不限", and any other option
        // replaces it.
        writeFilter(filterDelegate, readFilter(filterDelegate).copy(
            gearbox = if (value == "不限" || normalizeGearbox(readFilter(filterDelegate).gearbox) == value) "不限" else value
        ))
        // Called only after the write, so the recount runs against the new gearbox value.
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
