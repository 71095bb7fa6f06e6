/*
 * Wraps the page's state holders in a no-argument callback, and each invoke forwards them to
 * bookCommonSelectorSelectorPageOpenKeyboard. It holds the state objects rather than their values,
 * so the callback stays tied to the same holders after their values change.
 */
package cn.valrorio.book.pages.book.common.selector

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class OpenKeyboardAction(
	private val name: MutableState<String>,
	private val showHistory: MutableState<Boolean>,
	private val contactList: MutableState<List<CommonSelectorContact>>,
	private val multi: MutableState<Boolean>,
	private val realname: MutableState<Boolean>,
	private val event: MutableState<String>,
	private val latestOnBack: State<() -> Unit>,
) : () -> Unit {
	override fun invoke() {
		bookCommonSelectorSelectorPageOpenKeyboard(
			name,
			showHistory,
			contactList,
			multi,
			realname,
			event,
			latestOnBack,
		)
	}
}
