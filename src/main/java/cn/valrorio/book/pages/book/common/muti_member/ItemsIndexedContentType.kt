package cn.valrorio.book.pages.book.common.muti_member

class ItemsIndexedContentType(
    private val items: List<MutiMemberContact>,
) : (Int) -> Any? {
    // Default content type: the item is only looked up, no type is given.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
