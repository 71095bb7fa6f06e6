/*
 * Binds one item to onToggle as a no-argument action for a row's toggle.
 */
package cn.valrorio.finance.pages.bookset.subjects.setting

internal class SubjectToggleAction(
    private val onToggle: (SettingSubItem) -> Unit,
    private val item: SettingSubItem,
) : () -> Unit {
    override fun invoke() {
        onToggle(item)
    }
}
