/*
 * Wraps one clue item and the navigation state it needs into a no-argument function object.
 * Calling it hands those captured values to marketClueOpenChatWithTransition. The two state
 * holders are passed as the same objects the caller owns, so any write the callee makes to them is
 * seen by the caller's composition.
 */
package cn.valrorio.discover.pages.discover.market.market.components.clue

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class ClueChatTransitionAction(
    private val item: ClueItemUi,
    private val actionTransitionRequestId: MutableLongState,
    private val actionNavigationPressedKey: MutableState<String>,
    private val onNavigate: (String, Map<String, Any>?) -> Unit
) : () -> Unit {
    override fun invoke() {
            // Named arguments are used here, so the call does not depend on the order of
            // marketClueOpenChatWithTransition's parameters.
            marketClueOpenChatWithTransition(
                                    actionTransitionRequestId = actionTransitionRequestId,
                                    actionNavigationPressedKey = actionNavigationPressedKey,
                                    onNavigate = onNavigate,
                                    item = item
                            )
    }
}
