/*
 * Builds one contact row of a lazy list from its index: it reads the entry, decides whether the
 * row shows as selected, and hands it to SelectorContactRow with a SelectContactAction as the tap
 * handler. The state holders passed to the constructor are shared with that action as objects, not
 * as copies of their values.
 */
package cn.valrorio.book.pages.book.common.selector

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class ContactItemContent(
	private val items: List<Any?>,
	private val latestOnBack: State<() -> Unit>,
	private val multi: MutableState<Boolean>,
	private val currentId: MutableState<Long>,
	private val realname: MutableState<Boolean>,
	private val contactList: MutableState<List<CommonSelectorContact>>,
	private val event: MutableState<String>,
) {
	@Composable
	operator fun LazyItemScope.invoke(index: Int) {
		// Throws if the entry is not a CommonSelectorContact.
		val item = items[index] as CommonSelectorContact
		// Multi-select uses the item's own flag, single-select compares with the current id
		val selectState = when {
			bookCommonSelectorSelectorPageIsMulti(multi) -> item.selected
			else -> item.userId == bookCommonSelectorSelectorPageCurrentId(currentId)
		}
		// The remembered click action is rebuilt only when latestOnBack or the item changes.
		SelectorContactRow(
			item = item,
			index = index,
			selectState = selectState,
			multiSelect = bookCommonSelectorSelectorPageIsMulti(multi),
			realName = bookCommonSelectorSelectorPageIsRealname(realname),
			onClick = remember(latestOnBack, item) {
				SelectContactAction(
					item,
					multi,
					contactList,
					currentId,
					realname,
					event,
					latestOnBack,
				)
			},
		)
	}
}
