package cn.valrorio.finance.pages.bookset.manage.subject.subject

/** Maps a list index to the key of the item at that index. */
class SubjectTabItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws if index is outside items, so items must match the list's item count.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
