/*
 * Opens the person selector for one person slot within an approval level. The slot is identified
 * by the level index stored here and the person index supplied when invoked. The picked list is
 * written back through LevelPersonsPicked for the same level.
 */
package cn.valrorio.book.pages.book.manage.appr.create

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class LevelPersonPickerOpener(
    private val index: Int,
    private val settingState: MutableState<CreateFlowSetting>,
    private val bookIdState: MutableLongState,
    private val typeState: MutableIntState,
    private val isUpdatedState: MutableState<Boolean>,
    private val pickerSubscriptions: MutableMap<String, String>,
    private val pageStateKey: String,
    private val contactsState: MutableState<List<CreateFlowPerson>>,
    private val listState: LazyListState,
    private val isAddState: MutableState<Boolean>,
    private val onNavigate: (String, Map<String, Any?>) -> Unit,
) : (Int) -> Unit {
    /**
     * Unlike the add action, there is no 100-person check here. The callback key and title also
     * include personIndex, while the level's whole persons list is passed, read from settingState
     * at click time.
     */
    override fun invoke(personIndex: Int) {
        openPersonSelector(
            bookIdState,
            pickerSubscriptions,
            pageStateKey,
            contactsState,
            listState,
            isAddState,
            typeState,
            settingState,
            isUpdatedState,
            onNavigate,
            pickerCallbackKey(settingState, bookIdState, typeState, "level", index, personIndex),
            levelPersonPickerTitle(currentSetting(settingState), index, personIndex),
            levelAt(currentSetting(settingState), index).persons,
            LevelPersonsPicked(index, settingState, isUpdatedState)
        )
    }
}
