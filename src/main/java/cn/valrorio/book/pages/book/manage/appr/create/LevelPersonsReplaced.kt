/*
 * Takes the persons list left after a deletion and hands it to withLevel with SetNextLevelPersons
 * for the level at index.
 */
package cn.valrorio.book.pages.book.manage.appr.create

import androidx.compose.runtime.MutableState

internal class LevelPersonsReplaced(
    private val index: Int,
    private val settingState: MutableState<CreateFlowSetting>,
    private val isUpdatedState: MutableState<Boolean>,
) : (List<CreateFlowPerson>) -> Unit {
    override fun invoke(next: List<CreateFlowPerson>) {
        withLevel(settingState, isUpdatedState, index, SetNextLevelPersons(next))
    }
}
