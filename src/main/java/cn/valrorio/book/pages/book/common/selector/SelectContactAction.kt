/*
 * Binds one contact to the page's shared state holders as a no-argument click callback, and invoke
 * passes them to bookCommonSelectorSelectorPageSelectContact with the item as the last argument.
 */
package cn.valrorio.book.pages.book.common.selector

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class SelectContactAction(
	private val item: CommonSelectorContact,
	private val multi: MutableState<Boolean>,
	private val contactList: MutableState<List<CommonSelectorContact>>,
	private val currentId: MutableState<Long>,
	private val realname: MutableState<Boolean>,
	private val event: MutableState<String>,
	private val latestOnBack: State<() -> Unit>,
) : () -> Unit {
	override fun invoke() {
		// ContactItemContent keeps one instance per row through remember, so repeated taps on the
		// same item reuse it.
		bookCommonSelectorSelectorPageSelectContact(
			multi,
			contactList,
			currentId,
			realname,
			event,
			latestOnBack,
			item,
		)
	}
}
