/*
 * Binds four state holders into a one-argument predicate. Each call passes the holders themselves,
 * not snapshots of their values, together with the item to subjectsSettingPageLinkedByDefault.
 */
package cn.valrorio.finance.pages.bookset.subjects.setting

import androidx.compose.runtime.MutableState

internal class SubjectsLinkedByDefaultRef(
    private val jieState: MutableState<String>,
    private val bindItemsState: MutableState<List<SettingBindItem>>,
    private val nameState: MutableState<String>,
    private val daiState: MutableState<String>,
) : (SettingSubItem) -> Boolean {
    override fun invoke(item: SettingSubItem): Boolean {
        return subjectsSettingPageLinkedByDefault(jieState, bindItemsState, nameState, daiState, item)
    }
}
