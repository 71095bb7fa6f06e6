/*
 * Draws one row of a lazy list of pay-for choices. It reads the choice at the index and works out
 * from the shared selected-user and selected-target states whether that choice is selected. It
 * then shows a PayForChoiceRow whose tap runs a SelectChoiceAction. That action writes the same
 * states, so a tap makes rows recompose with the new selection.
 */
package cn.valrorio.payment.components.payfor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

private class PayForChoiceItemContent(
    private val items: List<Any>,
    private val currentUserId: Long,
    private val options: PayForOptions,
    private val choices: List<PayForChoice>,
    private val selectedUserId: MutableLongState,
    private val selectedTargetId: MutableLongState,
    private val scope: CoroutineScope,
    private val validatingVip: MutableState<Boolean>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val choice = items[index] as PayForChoice
        // With user 7 and target 0 selected, a USER row for user 7 counts as selected whatever its
        // targetId, but a BOOK row for user 7 with target 12 does not.
        val selected = selectedUserId.longValue == choice.user.userId &&
            (choice.type == PayForChoiceType.USER || selectedTargetId.longValue == choice.targetId)
        // The divider is left off only at the last index of choices, not of items.
        PayForChoiceRow(
            choice = choice,
            selected = selected,
            currentUserId = currentUserId,
            type = options.type,
            showDivider = index < choices.lastIndex,
            onSelect = remember(
                choice,
                selectedUserId,
                selectedTargetId,
                options,
                scope
            ) {
                SelectChoiceAction(
                    choice = choice,
                    options = options,
                    scope = scope,
                    validatingVip = validatingVip,
                    selectedUserId = selectedUserId,
                    selectedTargetId = selectedTargetId
                )
            }
        )
    }
}
