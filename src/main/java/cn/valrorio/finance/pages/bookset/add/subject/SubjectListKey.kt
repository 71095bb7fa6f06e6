/*
 * Maps a lazy-list index to a key by applying the key lookup to the item at that index.
 */
package cn.valrorio.finance.pages.bookset.add.subject

class SubjectListKey(
    private val key: (SubjectItem) -> Any,
    private val items: List<SubjectItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
