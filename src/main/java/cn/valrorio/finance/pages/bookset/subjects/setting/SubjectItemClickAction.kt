/*
 * A no-argument action that reports the bound item and its list index to onItemClick.
 */
package cn.valrorio.finance.pages.bookset.subjects.setting

internal class SubjectItemClickAction(
    private val onItemClick: (SettingSubItem, Int) -> Unit,
    private val item: SettingSubItem,
    private val index: Int,
) : () -> Unit {
    override fun invoke() =
        onItemClick(item, index)
}
