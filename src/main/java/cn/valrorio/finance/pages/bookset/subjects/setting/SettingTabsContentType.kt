package cn.valrorio.finance.pages.bookset.subjects.setting

// Every tab shares the same (null) content type.
class SettingTabsContentType(
    private val items: List<SettingTabItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The read is kept so an out-of-range index throws here, as it does for the key lookup.
        items[index]
        return null
    }
}
