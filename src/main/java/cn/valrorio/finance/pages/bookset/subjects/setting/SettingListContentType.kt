package cn.valrorio.finance.pages.bookset.subjects.setting

// Every row shares the same (null) content type.
class SettingListContentType(
    private val items: List<SettingSubItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The read is kept so an out-of-range index throws here, as it does for the key lookup.
        items[index]
        return null
    }
}
