/*
 * Handles a tap on a pay-for choice. A USER choice goes to selectUser along with the coroutine
 * scope and the VIP-validation flag. A BOOK or SHOP choice toggles the shared user and target ids
 * directly, without a coroutine.
 */
package cn.valrorio.payment.components.payfor

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class SelectChoiceAction(
    private val choice: PayForChoice,
    private val options: PayForOptions,
    private val scope: CoroutineScope,
    private val validatingVip: MutableState<Boolean>,
    private val selectedUserId: MutableLongState,
    private val selectedTargetId: MutableLongState
) : () -> Unit {
    override fun invoke() {
        when (choice.type) {
            // selectUser gets the state holders and sets the user selection itself; this branch
            // writes no state here.
            PayForChoiceType.USER -> selectUser(
                options = options,
                scope = scope,
                validatingVip = validatingVip,
                selectedUserId = selectedUserId,
                selectedTargetId = selectedTargetId,
                user = choice.user
            )

            PayForChoiceType.BOOK, PayForChoiceType.SHOP -> {
                // Tapping the already selected choice clears the selection
                if (selectedUserId.longValue == choice.user.userId &&
                    selectedTargetId.longValue == choice.targetId
                ) {
                    // Both ids are reset to 0L together, so tapping a BOOK choice for user 7 with
                    // target 12 twice first selects it and then clears it.
                    selectedUserId.longValue = 0L
                    selectedTargetId.longValue = 0L
                } else {
                    selectedUserId.longValue = choice.user.userId
                    selectedTargetId.longValue = choice.targetId
                }
            }
        }
    }
}
