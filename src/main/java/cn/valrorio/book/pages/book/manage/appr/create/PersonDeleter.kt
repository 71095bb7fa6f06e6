/*
 * Deletes one person from a level. It reads the level's current persons and passes them, the
 * person index and a LevelPersonsReplaced callback to deletePerson.
 */
package cn.valrorio.book.pages.book.manage.appr.create

import androidx.compose.runtime.MutableState

internal class PersonDeleter(
    private val index: Int,
    private val settingState: MutableState<CreateFlowSetting>,
    private val isUpdatedState: MutableState<Boolean>,
) : (Int) -> Unit {
    override fun invoke(personIndex: Int) {
        val persons = levelAt(currentSetting(settingState), index).persons
        deletePerson(
            isUpdatedState,
            persons,
            personIndex,
            LevelPersonsReplaced(index, settingState, isUpdatedState)
        )
    }
}
