/*
 * Renders the row at an index as a read-only LinkBookCard whose clicks do nothing.
 */
package cn.valrorio.finance.pages.bookset.manage.linkbook

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class LinkbookItemReadOnlyContent(
	private val items: List<LinkBookItem>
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
			canDel = false,
			onItem = remember { ManageLinkbookContentItemLambda }
		)
	}
}
