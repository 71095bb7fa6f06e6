/*
 * Builds an event callback that passes each tab payload, along with the page state, scope, logger
 * and reminder flag, to onTab.
 */
package cn.valrorio.book.pages.home

import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

fun onTabListener(
	state: BookPageState,
	scope: CoroutineScope,
	logger: Logger,
	reminderChecking: MutableState<Boolean>
): (Any?) -> Unit = { payload ->

	onTab(state, scope, logger, reminderChecking, payload)
}
