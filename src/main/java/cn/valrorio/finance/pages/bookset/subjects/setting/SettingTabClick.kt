/*
 * Binds a tab index to onTabClick so the click handler takes no arguments.
 */
package cn.valrorio.finance.pages.bookset.subjects.setting

private class SettingTabClick(
    private val onTabClick: (Int) -> Unit,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        onTabClick(index)
    }
}
