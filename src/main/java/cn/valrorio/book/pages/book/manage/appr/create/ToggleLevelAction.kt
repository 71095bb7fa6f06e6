/*
 * Wraps toggleLevel as a click handler for the level at index. The index is stored first but
 * passed last, after the type, setting, contacts and updated-flag states.
 */
package cn.valrorio.book.pages.book.manage.appr.create

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ToggleLevelAction(
    private val index: Int,
    private val typeState: MutableIntState,
    private val settingState: MutableState<CreateFlowSetting>,
    private val contactsState: MutableState<List<CreateFlowPerson>>,
    private val isUpdatedState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        toggleLevel(typeState, settingState, contactsState, isUpdatedState, index)
    }
}
