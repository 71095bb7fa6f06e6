/*
 * Takes the persons chosen when adding to a level and applies them to the level at index through
 * withLevel, with SetAddedLevelPersons as the level transform.
 */
package cn.valrorio.book.pages.book.manage.appr.create

import androidx.compose.runtime.MutableState

internal class LevelPersonsAdded(
    private val index: Int,
    private val settingState: MutableState<CreateFlowSetting>,
    private val isUpdatedState: MutableState<Boolean>,
) : (List<CreateFlowPerson>) -> Unit {
    override fun invoke(persons: List<CreateFlowPerson>) {
        withLevel(settingState, isUpdatedState, index, SetAddedLevelPersons(persons))
    }
}
