/*
 * Renders the row at an index as a deletable LinkBookCard that passes clicks to onItem.
 */
package cn.valrorio.finance.pages.bookset.manage.linkbook

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class LinkbookItemContent(
	private val items: List<LinkBookItem>,
	private val onItem: Function1<LinkBookItem, Unit>
) {
	@Composable
	operator fun invoke(
		scope: LazyItemScope,
		index: Int
	) {
		// Throws if index is outside items.
		val item = items[index]
		LinkBookCard(
			item = item,
			canDel = true,
			onItem = onItem
		)
	}
}
