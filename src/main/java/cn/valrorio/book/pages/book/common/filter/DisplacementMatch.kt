/*
 * Reports whether a displacement option equals the filter's current displacement, which marks it
 * as selected.
 */
package cn.valrorio.book.pages.book.common.filter

import androidx.compose.runtime.MutableState

internal class DisplacementMatch(
	private val filter: MutableState<CommonFilterState>,
) : (String) -> Boolean {
	override fun invoke(it: String): Boolean = filter.value.displacement == it
}
