/*
 * Handles edits to the start displacement field. The typed text goes through onlyDecimal with
 * argument 5 and is stored, and then updateDisplacementFromInput receives both displacement fields
 * with the shared states.
 */
package cn.valrorio.book.pages.book.common.filter

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class StartDisplacementInput(
	private val startDisplacement: MutableState<String>,
	private val filter: MutableState<CommonFilterState>,
	private val endDisplacement: MutableState<String>,
	private val scope: CoroutineScope,
	private val type: MutableState<String>,
	private val saleStatus: MutableState<String>,
	private val count: MutableState<String>,
	private val condition: MutableState<Map<String, Any>>,
) : (String) -> Unit {
	override fun invoke(it: String) {
		writeStartDisplacement(startDisplacement, onlyDecimal(it, 5))
		// This is called after the write, so it sees the filtered start text rather than the raw
		// input.
		updateDisplacementFromInput(filter, startDisplacement, endDisplacement, scope, type, saleStatus, count, condition)
	}
}
