/*
 * Takes the persons picked for a slot in a level and applies them to the level at index through
 * withLevel, with SetLevelPersons as the transform.
 */
package cn.valrorio.book.pages.book.manage.appr.create

import androidx.compose.runtime.MutableState

internal class LevelPersonsPicked(
    private val index: Int,
    private val settingState: MutableState<CreateFlowSetting>,
    private val isUpdatedState: MutableState<Boolean>,
) : (List<CreateFlowPerson>) -> Unit {
    override fun invoke(persons: List<CreateFlowPerson>) {
        withLevel(settingState, isUpdatedState, index, SetLevelPersons(persons))
    }
}
