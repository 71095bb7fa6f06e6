/*
 * Opens the person selector to add approvers to one approval level, with the chosen list written
 * back through LevelPersonsAdded bound to the same level index.
 */
package cn.valrorio.book.pages.book.manage.appr.create

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni

internal class AddPersonAction(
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
) : () -> Unit {
    override fun invoke() {
        val level = levelAt(currentSetting(settingState), index)
        // The level is read fresh from settingState on each click: at 99 persons the selector
        // opens, but at 100 or more a toast says at most 100 approvers may be set and nothing
        // opens.
        if (level.persons.size >= 100) {
            Uni.showToast("最多设置100个审批人")
            return
        }
        // The callback key uses the tag "level" and this level index, and the level's current
        // persons are passed along with the add title.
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
            pickerCallbackKey(settingState, bookIdState, typeState, "level", index),
            addTitle(currentSetting(settingState), index),
            level.persons,
            LevelPersonsAdded(index, settingState, isUpdatedState)
        )
    }
}
